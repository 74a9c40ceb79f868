/*
 * Checks how persistent classes become SQL tables and how statements, queries, cursors and result
 * sets behave. Part maps to five columns: id, name, weight, note and data, with the static and
 * transient fields left out. It also has a unique index on name. Tag's Key makes code unique. The
 * last test reads the private id field of result sets and cursors to confirm that closing zeroes
 * it and that closing twice does nothing.
 */
package com.fennorel.extremedb;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SqlTest {
    @Persistent
    @Index(name = "byName", keys = {@Key("name")}, unique = true)
    static class Part {
        long id;
        String name;
        double weight;
        @Nullable
        String note;
        @Blob
        @Nullable
        byte[] data;
        static int shared;
        transient int cached;
    }

    @Persistent
    @Key("code")
    static class Tag {
        String code;
    }

    /**
     * Reads the private native id by reflection; zero means the object has been closed.
     */
    static long handle(Object o) throws Exception {
        var f = o.getClass().getDeclaredField("id");
        f.setAccessible(true);
        return f.getLong(o);
    }

    @Test
    void queriesMappedClassWithParameters() {
        SqlLocalConnection con = new SqlLocalConnection(new Database(0, Part.class));
        // The float 2.5f is exact, so it reads back as 2.5.
        assertEquals(1, con.executeStatement("insert into Part values (?, ?, ?, ?, ?)", 1, "bolt", 2.5f, null, new byte[] {7}));
        assertEquals(1, con.executeStatement("insert into Part values (?, ?, ?, ?, ?)", 2L, "nut", 0.5, "m8", null));
        // The test expects true to bind as 1, moving ids 1 and 2 to 2 and 3, with 2 rows changed.
        assertEquals(2, con.executeStatement("update Part set id = id + ?", true));
        List<String> seen = new ArrayList<>();
        for (SqlTuple t : con.executeQuery("select * from Part where weight > ? order by id", 0.1)) {
            seen.add(t.getInt("id") + " " + t.get(1) + " " + t.getReal("weight") + " " + t.get("note") + " " + t.size());
        }
        // A size of 5 confirms that shared and cached got no columns.
        assertEquals(List.of("2 bolt 2.5 null 5", "3 nut 0.5 m8 5"), seen);
        SqlTuple bolt = con.executeQuery("select id, weight, data from Part where name = ?", "bolt").iterator().next();
        assertEquals(List.of(2L, 2.5), List.of(bolt.get(0), bolt.get(1)));
        assertArrayEquals(new byte[] {7}, (byte[]) bolt.get("data"));
        // name is not among the selected columns.
        assertThrows(SqlException.class, () -> bolt.get("name"));
        assertEquals("no such column: missing",
                     assertThrows(SqlException.class, () -> con.executeQuery("select missing from Part")).getMessage());
        // Two parameters for one placeholder are rejected.
        assertThrows(SqlException.class, () -> con.executeStatement("insert into Part (id) values (?)", 1, 2));
    }

    @Test
    void mapsAnnotationsToSchema() {
        Database db = new Database(0, Part.class, Tag.class);
        SqlLocalConnection con = new SqlLocalConnection(db);
        con.executeStatement("insert into Part (id, name, weight) values (?, ?, ?)", 1, "a", 1.0);
        // name is NOT NULL because it lacks Nullable.
        assertThrows(SqlException.class, () -> con.executeStatement("insert into Part (id, weight) values (?, ?)", 2, 1.0));
        // "a" repeats a name under the unique byName index.
        assertThrows(SqlException.class, () -> con.executeStatement("insert into Part (id, name, weight) values (?, ?, ?)", 3, "a", 1.0));
        con.executeStatement("insert into Tag values (?)", "x");
        assertThrows(SqlException.class, () -> con.executeStatement("insert into Tag values (?)", "x"));
        // Tag was passed second, so its classNo is 1.
        assertEquals(1, db.getClassDescriptor(Tag.class).classNo);
        assertThrows(IllegalArgumentException.class, () -> db.getClassDescriptor(String.class));
        // String has no Persistent annotation.
        assertThrows(IllegalArgumentException.class, () -> new Database(0, String.class));
    }

    @Test
    void closesCursorsAndResultSetsOnce() throws Exception {
        SqlLocalConnection con = new SqlLocalConnection(new Database(0, Tag.class));
        con.executeStatement("insert into Tag values (?)", "x");
        SqlResultSet rs = con.executeQuery("select * from Tag");
        SqlCursor cursor = rs.iterator();
        cursor.next();
        assertFalse(cursor.hasNext());
        cursor.close();
        cursor.close();
        // Each iterator is a new cursor from the first row, so the closed one does not affect it.
        assertTrue(rs.iterator().hasNext());
        SqlCursor open = rs.iterator();
        // Closing the result set closes the cursor still open, and the second close does nothing.
        rs.close();
        rs.close();
        assertEquals(0, handle(open));
        SqlResultSet left = con.executeQuery("select * from Tag");
        // Disconnect closes the result set still open, and the repeated call does nothing because
        // id is already zero.
        con.disconnect();
        con.disconnect();
        assertEquals(0, handle(left));
    }
}
