/*
 * Wraps a native row handle from a result set and reads its columns by index or by name. Name
 * lookups get the column number from the owning result set and then use the index accessors.
 */
package com.fennorel.extremedb;

public class SqlTuple {
    private SqlResultSet    rs;
    private long            id;

    public int      size()                      { return size(id); }
    public Object   get(int iColumn)            { return get(id, iColumn); }
    /**
     * Integer columns come back as long and real columns as double.
     */
    public long     getInt(int iColumn)         { return getInt(id, iColumn); }
    public double   getReal(int iColumn)        { return getReal(id, iColumn); }

    /**
     * The result set maps the name to an index, which then follows the index path.
     */
    public Object   get(String colName)         { return get(rs.getColumnNo(colName)); }
    public long     getInt(String colName)      { return getInt(rs.getColumnNo(colName)); }
    public double   getReal(String colName)         { return getReal(rs.getColumnNo(colName)); }

    private native int      size(long id);
    private native Object   get(long id, int iColumn);
    private native long     getInt(long id, int iColumn);
    private native double   getReal(long id, int iColumn);

    SqlTuple(SqlResultSet rs, long id) {
        this.rs = rs;
        this.id = id;
    }
}
