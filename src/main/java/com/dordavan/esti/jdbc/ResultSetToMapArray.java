/*
 * Reads the rows of a JDBC ResultSet into maps keyed by column name or into DBRecord objects. The
 * constructor reads the column count, names and SQL types once from the metadata and caches them
 * in arrays indexed from zero, while JDBC columns count from one. Every bulk method moves the
 * shared cursor forward with next(), so a second call continues where the first stopped. The
 * single-row methods read the current row without moving it. The ResultSet is never closed here;
 * closing it stays with the caller.
 */
package com.dordavan.esti.jdbc;

import com.dordavan.esti.ESTIException;
import com.dordavan.esti.types.APIDataType;
import com.dordavan.esti.util.DBRecord;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultSetToMapArray {
    private ResultSet m_rs;
    private ResultSetMetaData m_rsMD;
    private int m_colCount;
    private String[] m_colNames;
    private int[] m_colTypes;

    /**
     * A null result set is rejected with SQLException before any metadata is read.
     */
    public ResultSetToMapArray(ResultSet rs) throws SQLException {
        if (rs == null) {
            throw new SQLException("ResultSet cannot be null.");
        }

        m_rs = rs;
        m_rsMD = m_rs.getMetaData();

        m_colCount = m_rsMD.getColumnCount();
        m_colNames = setColumnNames();
        m_colTypes = setColumnTypes();
    }

    private String[] setColumnNames() throws SQLException {
        String[] tags = new String[m_colCount];

        for (int i = 1; i <= m_colCount; i++) {
            tags[i - 1] = m_rsMD.getColumnName(i);
        }

        return tags;
    }

    private int[] setColumnTypes() throws SQLException {
        int[] types = new int[m_colCount];

        for (int i = 1; i <= m_colCount; i++) {
            types[i - 1] = m_rsMD.getColumnType(i);
        }

        return types;
    }

    /**
     * Returns the cached array itself, so changing its entries changes the keys used by later
     * conversions.
     */
    public String[] getColumnNames() {
        return m_colNames;
    }

    public int[] getColumnTypes() {
        return m_colTypes;
    }

    // get all fields of the current record as string
    private Map getFieldsAsStrings() throws SQLException {
        // Later columns overwrite earlier ones that share a name, since all go into one HashMap.
        Map record_map = new HashMap();

        for (int i = 1; i <= m_colCount; i++) {
            String col_value = m_rs.getString(i);

            // wasNull must follow the getString of the same column; a SQL NULL is stored as a null
            // value, so the key is still present.
            if (m_rs.wasNull()) {
                col_value = null;
                record_map.put(m_colNames[i - 1], col_value);
            }
            /*
             * Convert long binary data to a String using the platform default charset
             */
            else if (m_colTypes[i - 1] == Types.LONGVARBINARY) {
                col_value = new String((byte[]) m_rs.getObject(i));
                record_map.put(m_colNames[i - 1], col_value);
            } else {
                record_map.put(m_colNames[i - 1], col_value);
            }
        }

        return record_map;
    }

    // get all fields of the current record
    private Map getFieldsAsObjects() throws SQLException {
        Map record_map = new HashMap();

        for (int i = 1; i <= m_colCount; i++) {
            // Values keep the driver's own Java types; nothing is converted or checked for null.
            record_map.put(m_colNames[i - 1], m_rs.getObject(i));
        }

        return record_map;
    }

    private DBRecord getFieldsAsDBRecords(APIDataType[] types, String[] fieldList) throws SQLException, ESTIException {
        Map namesToIndex = new HashMap(fieldList.length);

        // Filled from the last field to the first, so if two columns share a name the lower index
        // ends up in the map; e.g. columns A, B, A map A to 0.
        for (int i = fieldList.length; i-- > 0;) {
            namesToIndex.put(fieldList[i], new Integer(i));
        }

        DBRecord record = new DBRecord(types, fieldList, namesToIndex);

        for (int i = 1; i <= m_colCount; i++) {
            String col_value = m_rs.getString(i);

            if (m_rs.wasNull()) {
                col_value = null;
            }
            /*
             * Convert long binary data to a String using the platform default charset
             */
            else if (m_colTypes[i - 1] == Types.LONGVARBINARY) {
                col_value = new String((byte[]) m_rs.getObject(i));
            }

            // Values are set by position, so every column lands in the record even when names
            // repeat.
            record.setFieldValue(i - 1, col_value);
        }

        return record;
    }

    // get the current record's fields
    public Map getRecordStrings() throws SQLException {
        // Reads the current row only; next() must have returned true first.
        return getFieldsAsStrings();
    }

    public Map getRecordObjects() throws SQLException {
        return getFieldsAsObjects();
    }

    // convert all records to array of records
    public Map[] getRecordsAsStrings() throws SQLException {
        ArrayList list = new ArrayList();

        while (m_rs.next())
            list.add(getFieldsAsStrings());

        Map[] returnVal = new Map[list.size()];

        // toArray fills the sized array, which comes out empty when the cursor has no rows left.
        returnVal = (Map[]) list.toArray(returnVal);

        return returnVal;
    }

    public List getRecordListofStrings() throws SQLException {
        ArrayList list = new ArrayList();

        while (m_rs.next())
            list.add(getFieldsAsStrings());

        return list;
    }

    public Map[] getRecordsAsObjects() throws SQLException {
        ArrayList list = new ArrayList();

        while (m_rs.next())
            list.add(getFieldsAsObjects());

        Map[] returnVal = new Map[list.size()];

        returnVal = (Map[]) list.toArray(returnVal);

        return returnVal;
    }

    public DBRecord[] getRecordsAsDBRecords() throws SQLException, ESTIException {
        ArrayList list = new ArrayList();

        // Every field is declared as a String type, matching the string values
        // getFieldsAsDBRecords stores.
        APIDataType[] types = new APIDataType[m_colNames.length];
        String[] fieldList = new String[m_colNames.length];

        for (int i = 1; i <= m_colCount; i++) {
            types[i - 1] = new APIDataType(m_colNames[i - 1], String.class);
            fieldList[i - 1] = m_colNames[i - 1];
        }

        while (m_rs.next()) {
            list.add(getFieldsAsDBRecords(types, fieldList));
        }

        DBRecord[] returnVal = new DBRecord[list.size()];

        returnVal = (DBRecord[]) list.toArray(returnVal);

        return returnVal;
    }

    // numRows specifies the number of records converted
    public Map[] getRecordsAsStrings(int numRows) throws SQLException {
        // A negative numRows makes the ArrayList constructor throw IllegalArgumentException.
        ArrayList list = new ArrayList(numRows);

        int i = 0;

        // The count is tested before next(), so no extra row is consumed. With numRows 2 and five
        // rows, rows one and two are read, then 2 < 2 fails and row three stays for the next call.
        // A numRows of 0 gives an empty array.
        while (((i++) < numRows) && m_rs.next()) {
            list.add(getFieldsAsStrings());
        }

        Map[] returnVal = new Map[list.size()];

        returnVal = (Map[]) list.toArray(returnVal);

        return returnVal;
    }

    public DBRecord[] getRecordsAsDBRecords(int numRows) throws ESTIException, SQLException {
        ArrayList list = new ArrayList(numRows);

        APIDataType[] types = new APIDataType[m_colNames.length];
        String[] fieldList = new String[m_colNames.length];

        for (int i = 1; i <= m_colCount; i++) {
            types[i - 1] = new APIDataType(m_colNames[i - 1], String.class);
            fieldList[i - 1] = m_colNames[i - 1];
        }

        int i = 0;

        while (((i++) < numRows) && m_rs.next()) {
            list.add(getFieldsAsDBRecords(types, fieldList));
        }

        DBRecord[] returnVal = new DBRecord[list.size()];

        returnVal = (DBRecord[]) list.toArray(returnVal);

        return returnVal;
    }

    public Map[] getRecordsAsObjects(int numRows) throws SQLException {
        ArrayList list = new ArrayList(numRows);

        int i = 0;

        while (((i++) < numRows) && m_rs.next()) {
            list.add(getFieldsAsObjects());
        }

        Map[] returnVal = new Map[list.size()];

        returnVal = (Map[]) list.toArray(returnVal);

        return returnVal;
    }

    // next record moves to the next row of data in the current result set
    public boolean next() throws SQLException {
        // Advances the same cursor the bulk methods use, returning false once the rows run out.
        return m_rs.next();
    }
}
