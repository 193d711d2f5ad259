/*
 * Holds one database row as a field-name list, a parallel type array and value slots, addressed
 * either by position or by name through a name-to-position map. The constructor requires all three
 * inputs non-empty and of equal size, then allocates one empty slot per field. Name-based access
 * goes through getFieldIndex, which turns an unknown name into InvalidInputException. As an
 * APIObject it exposes its types and a copy of its values but refuses to set all values at once.
 */
package com.dordavan.esti.util;

import com.dordavan.esti.ESTIException;
import com.dordavan.esti.InvalidInputException;
import com.dordavan.esti.types.APIDataType;
import com.dordavan.esti.types.APIObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DBRecord implements Serializable, APIObject {
	
	private APIDataType[] m_types;
    private String[] m_fieldList;
    /**
     * Value slots never shrink, so after setFieldList with a shorter list there can be more slots
     * than field names.
     */
    private Object[] m_valueList;
    /**
     * Maps each field name to an Integer position; the constructor checks only the map's size, not
     * its keys or positions.
     */
    private Map m_nameToIndexMap;
    
    public DBRecord( APIDataType types[], String fieldList[], Map namesToIndexMap ) throws ESTIException {
        if( fieldList == null || fieldList.length == 0 )
            throw new InvalidInputException( "Field list cannot be null or empty list" );
        else if( types == null || types.length == 0 )
        	throw new InvalidInputException( "Types cannot be null or empty list" );
        else if( types.length != fieldList.length ) {
        	throw new InvalidInputException( "FieldList and Types size mismatch " + fieldList.length + " " + types.length );
        } else if( namesToIndexMap == null || namesToIndexMap.size() == 0 ) {
            throw new InvalidInputException( "Name to index map cannot be null or empty map" );
        } else if( fieldList.length != namesToIndexMap.size() ) {
            throw new InvalidInputException( "FieldList and name to index map size mismatch " + fieldList.length + " " + namesToIndexMap.size() );
        } else {
        	m_types = types;
            m_fieldList = fieldList;
            m_nameToIndexMap = namesToIndexMap;
            
            m_valueList = new Object[ fieldList.length ];
        }        
    }
    
    public String[] getFieldList() {
        return( m_fieldList );
    }
    
    public void
    setFieldList( String fieldList[] ) {
        m_fieldList = fieldList;
        
        // The index is rebuilt from the new list. Positions are visited in descending order, so
        // for a repeated name the lowest position wins. The value slots keep their values and
        // grow to a longer list's length.
        m_nameToIndexMap = new HashMap( fieldList.length );
        if( fieldList.length > m_valueList.length )
            m_valueList = Arrays.copyOf( m_valueList, fieldList.length );
        
        for( int x=fieldList.length ; x-- > 0 ; ) {
            m_nameToIndexMap.put( fieldList[ x ], new Integer( x ) );
        }
    }
    
    public void setFieldValue( int index, Object value ) throws ESTIException {
        // The bound is the slot count, not the field-list length; a negative index passes this
        // check and fails with ArrayIndexOutOfBoundsException.
        if( index >= m_valueList.length )
            throw new InvalidInputException( "Index " + index + " exceeds field list upper bound of " + m_valueList.length );
        else
            m_valueList[ index ] = value;
    }
    public void setFieldValue( String fieldName, Object value ) throws ESTIException {
        m_valueList[ getFieldIndex( fieldName ) ] = value;
    }
    
    public Object getFieldValue( int index ) throws ESTIException {
        // With three fields, index 3 is rejected and the message reports an upper bound of 2.
        if( index >= m_fieldList.length )
            throw new InvalidInputException( "Index " + index + " exceeds field list upper bound of " + (m_fieldList.length -1 ) );
        
        return( m_valueList[ index ] );
    }
    
    public Object getFieldValue( String fieldName ) throws ESTIException {
        return( m_valueList[ getFieldIndex( fieldName ) ] );
    }
    
    public int getFieldIndex( String name ) throws ESTIException {
        // Map values are cast to Integer, so a map holding any other value type throws
        // ClassCastException here.
        Integer index = (Integer)m_nameToIndexMap.get( name );
        if( index == null )
            throw new InvalidInputException( "Invalid field name - " + name );
        else
            return( index.intValue() );
    }
    
    /**
     * Override toString() for debugging.
     * 
     * @return A formatted string containing the fields/values in the DBRecord instance.
     */
    @Override
    public String toString() {
        StringBuilder strBuffer = new StringBuilder();
        strBuffer.append("DBRecord = {");
        
        for (int i=0; i<m_fieldList.length; i++) {
            if (i != 0)
                strBuffer.append(", ");
            // For fields a and b with values 1 and null this yields "DBRecord = {a=1, b=null}".
            strBuffer.append(m_fieldList[i]+"="+m_valueList[i]);
        }
        
        strBuffer.append("}");
        
        return strBuffer.toString();
    }
    
   /*
    * Methods to meet implementation of APIObject.
    */
	
	@Override
	public APIDataType[] getCompTypes() {
		// Returns the record's own array rather than a copy.
		return m_types;
	}

	@Override
	public Object[] getCompValues() {
		// Only the first fieldList.length slots are copied, so extra slots left by a shorter field
		// list are excluded; the new array shields the record from writes to it, but the value
		// objects are shared.
		Object[] ret_val = new Object [m_fieldList.length];

		for (int x=m_fieldList.length ; x-- > 0 ; ) {
            ret_val[x] = m_valueList[x];
        }
        return( ret_val );
	}

	@Override
	public void setCompValues(Object[] vals) {
		// Always throws, so values can only be set one at a time through setFieldValue.
		throw new IllegalArgumentException("This operation is invalid for this object.");
	}

}
