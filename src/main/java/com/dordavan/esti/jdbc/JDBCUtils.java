package com.dordavan.esti.jdbc;

import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.util.DBRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class JDBCUtils {

  private final static Logger s_logger = Logger.getLogger(JDBCUtils.class);

  // precompiled patterns for wildcards
  private final static Pattern s_underScorePattern = Pattern.compile("_");

  private final static Pattern s_percentPattern = Pattern.compile("%");

  // database wildcards
  public final static char DB_MULTI_CHAR_WILDCARD = '%';

  public final static char DB_SINGLE_CHAR_WILDCARD = '_';

  public final static String DB_MULTI_CHAR_WILDCARD_STRING = "%";

  public final static String DB_SINGLE_CHAR_WILDCARD_STRING = "_";

  public final static String DB_ESCAPGED_MULTI_CHAR_WILDCARD_STRING = "\\\\%";

  public final static String DB_ESCAPED_SINGLE_CHAR_WILDCARD_STRING = "\\\\_";

  // user interface wildcards
  public final static char UI_MULTI_CHAR_WILDCARD = '*';

  public final static char UI_SINGLE_CHAR_WILDCARD = '?';

  private JDBCUtils() {
  }

  /*
   * This static is used to take a select sql string and a list of parameters, set those params into a
   * PreparedStatement, run the query and return an array of DBRecords.
   */
  public static DBRecord[] getRecordMaps(Connection conn, String sql, List params) throws ESTIException {
    DBRecord[] records = null;
    PreparedStatement ps = null;

    // Parameters bind in list order to the 1-based placeholders, and a null list binds none. All
    // rows are converted before the statement is closed, because closing a JDBC statement also
    // closes its ResultSet.
    try {
      ps = conn.prepareStatement(sql);

      if( s_logger.isDebugEnabled() ) {
        s_logger.debug("Final SQL - " + sql);
      }

      // set parameters
      if( params != null ) {
        for( int i = 0; i < params.size(); i++ ) {
          ps.setObject(i + 1, params.get(i));

          if( s_logger.isDebugEnabled() ) {
            s_logger.debug("Parameter " + (i + 1) + " = " + params.get(i));
          }
        }
      }

      // execute query
      ResultSet rs = ps.executeQuery();

      ResultSetToMapArray to_list = new ResultSetToMapArray(rs);

      // convert to DBrecords
      records = to_list.getRecordsAsDBRecords();
    } catch( SQLException e ) {
      s_logger.warn("SQL Exception", e);

      // Only SQLException is wrapped; an ESTIException from record conversion propagates
      // unchanged.
      throw new ESTIServerException("SQL Exception", e);
    } finally {
      if( ps != null ) { // close PreparedStatement to deallocate any corresponding resources
        try {
          // A failure to close is ignored, so it cannot replace the query result or the exception
          // already thrown.
          ps.close();
        } catch( Exception ex ) {
        }
      }
    }

    return records;
  }
  
  /**
   * This method takes in a string and escaped characters passed in with the string
   * and appends a "\" before that character. Must also use "\" itself as a character
   * if needed.
   * @param value String to include the escaped characters.
   * @param checkChars Array of characters to append "\" in front of.
   * @return String with escaped characters appended.
   */
  public static String escapeCharacters(String value, char[] checkChars) {
    // Only the listed characters are prefixed, and a backslash already in value stays as it is
    // unless it is listed. "a%b" with {'%'} gives "a\%b"; an empty string gives "".
    StringBuilder result = new StringBuilder();
    StringCharacterIterator iterator = new StringCharacterIterator(value);
    char character = iterator.current();
    
    //iterate all the characters of the string
    while (character != CharacterIterator.DONE) {
    	boolean found = false;
    	
    	//loop through all the specified special characters
    	for (int i = checkChars.length; i-->0;) {
    		//if character in value matches any of the specified special characters
    		if (character == checkChars[i]) {
    			//append the special character with a '\'
                result.append("\\").append(checkChars[i]);
                
                found = true;
                break;
            }
        }
    	
    	//if the specified character isn't found append it regularly
        if (!found) {
        	result.append(character);
        }
        
        //go to the next character in value
        character = iterator.next();
      }
      return result.toString();
  }
  
/*
 * Takes a string and escapes all the '_' and '%' with a '\', and will replace any
 * user interface wildcards with the proper database wildcards.
 */
public static String fixWildCards(String value){
	
	//escape '_' with '\'
	Matcher matcher = s_underScorePattern.matcher(value);
	// Literal underscores are escaped before '$' and '?' become '_', so the new wildcards stay
	// unescaped: "a_b?" becomes "a\_b_".
	value = matcher.replaceAll("\\\\_");
	
	//replace user interface wildcards with database wildcards
	value = value.replace('$', '_');
	value = value.replace('?', '_');
	
	//escape '%' with '\'
	matcher = s_percentPattern.matcher(value);
	// Same order for '%': "5%*" becomes "5\%%".
	value = matcher.replaceAll("\\\\%");
	
	//replace user interface wildcards with database wildcards
	value = value.replace('*', '%');
	
	return value;
}

/**
 * Looks only for database wildcards, not '*' or '?'. A null value throws NullPointerException from
 * Pattern.matcher.
 */
public static boolean containsWildCards(String value){
	
	//look for database wildcards '_' and '%'
	Matcher underscore = s_underScorePattern.matcher(value);
	Matcher percent = s_percentPattern.matcher(value);
	
	if(percent.find()){
		return true;
	}
	
	if(underscore.find()){
		return true;
	}
	
	return false;

}

  public final static boolean isWithUserInterfaceWildCards(String value) {
    if( value == null ) {
      return false;
    }

    if( value.length() == 0 ) {
      return false;
    }

    if( value.indexOf(JDBCUtils.UI_MULTI_CHAR_WILDCARD) >= 0 ) {
      return true;
    }

    if( value.indexOf(JDBCUtils.UI_SINGLE_CHAR_WILDCARD) >= 0 ) {
      return true;
    }

    return false;
  }

  public final static boolean isWithWildCards(String value) {
    if( value == null ) {
      return false;
    }

    if( value.length() == 0 ) {
      return false;
    }

    if( value.indexOf(JDBCUtils.UI_MULTI_CHAR_WILDCARD) >= 0 ) {
      return true;
    }

    if( value.indexOf(JDBCUtils.UI_SINGLE_CHAR_WILDCARD) >= 0 ) {
      return true;
    }

    if( value.indexOf(JDBCUtils.DB_MULTI_CHAR_WILDCARD) >= 0 ) {
      return true;
    }

    if( value.indexOf(JDBCUtils.DB_SINGLE_CHAR_WILDCARD) >= 0 ) {
      return true;
    }

    return false;
  }

  /**
   * Null or empty input gives "", and '$' is not mapped here, unlike in fixWildCards. Escaping
   * runs before the user interface characters are mapped, so "50%_*?" gives "50\%\_%_".
   */
  public static String replaceWildCards(String value) {
    if( value == null ) {
      return "";
    }

    if( value.length() == 0 ) {
      return "";
    }

    // escape all the underscore character and the percent characters
    return value.replaceAll(DB_MULTI_CHAR_WILDCARD_STRING, DB_ESCAPGED_MULTI_CHAR_WILDCARD_STRING)
        .replaceAll(DB_SINGLE_CHAR_WILDCARD_STRING, DB_ESCAPED_SINGLE_CHAR_WILDCARD_STRING).replace(
            UI_MULTI_CHAR_WILDCARD, DB_MULTI_CHAR_WILDCARD).replace(UI_SINGLE_CHAR_WILDCARD, DB_SINGLE_CHAR_WILDCARD);
  }

  /**
   * Needs a scrollable ResultSet; on a forward-only one, last() throws and -1 is returned. The
   * cursor is left before the first row, and an empty set gives 0.
   */
  public final static int getResultSetSize(ResultSet rs) {
    int size = -1;

    if( rs == null )
      return size;

    try {
      rs.last();
      size = rs.getRow();
      rs.beforeFirst();
    } catch( SQLException SQLex ) {
      // can not get size
    }

    return size;
  }

}
