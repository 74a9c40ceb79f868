package com.fennorel.extremedb;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SqlTest {
    @Persistent
    @Index(name = "byName", keys = {@Key("name")}, unique = true)
    @Index(name = "byKind", keys = {@Key("kind"), @Key(value = "weight", descending = true)})
    static class Part {
        long id;
        String name;
        int kind;
        double weight;
        @Nullable
        String note;
        @Blob
        @Nullable
        byte[] data;
        static int ignoredStatic;
        transient int ignoredTransient;
    }

    @Persistent
    @Key("code")
    static class Tag {
        String code;
    }

    static class Plain {
        int x;
    }

    static long handle(Object o) throws Exception {
        var f = o.getClass().getDeclaredField("id");
        f.setAccessible(true);
        return f.getLong(o);
    }

    @Test
    void queriesMappedClassWithParameters() {
        Database db = new Database(0, Part.class);
        SqlLocalConnection con = new SqlLocalConnection(db);
        assertEquals(1, con.executeStatement("insert into Part values (?, ?, ?, ?, ?, ?)", 1, "bolt", 1, 2.5, null, new byte[] {7}));
        assertEquals(1, con.executeStatement("insert into Part values (?, ?, ?, ?, ?, ?)", 2L, "nut", (short) 2, 0.5f, "m8", null));
        assertEquals(2, con.executeStatement("update Part set kind = kind + ?", true));
        List<String> seen = new ArrayList<>();
        for (SqlTuple t : con.executeQuery("select * from Part where weight > ? order by id", 0.1)) {
            seen.add(t.getInt("id") + " " + t.get("name") + " " + t.getInt("kind") + " " + t.getReal(3) + " " + t.get("note"));
        }
        assertEquals(List.of("1 bolt 2 2.5 null", "2 nut 3 0.5 m8"), seen);
        SqlTuple first = con.executeQuery("select id, weight, data from Part where name = ?", "bolt").iterator().next();
        assertEquals(3, first.size());
        assertEquals(1L, first.get(0));
        assertEquals(2.5, first.get(1));
        assertArrayEquals(new byte[] {7}, (byte[]) first.get("data"));
        SqlResultSet rs = con.executeQuery("select name from Part");
        assertThrows(SqlException.class, () -> rs.getColumnNo("weight"));
        SqlException e = assertThrows(SqlException.class, () -> con.executeQuery("select missing from Part"));
        assertEquals("no such column: missing", e.getMessage());
        assertThrows(SqlException.class, () -> con.executeStatement("insert into Part (id) values (?)", 1, 2));
        con.disconnect();
        db.close();
    }

    @Test
    void mapsAnnotationsToSchema() {
        Database db = new Database(0, Part.class, Tag.class);
        SqlLocalConnection con = new SqlLocalConnection(db);
        assertEquals(1, con.executeStatement("insert into Part (id, name, kind, weight) values (?, ?, ?, ?)", 1, "a", 1, 1.0));
        assertThrows(SqlException.class, () -> con.executeStatement("insert into Part (id, kind, weight) values (?, ?, ?)", 2, 1, 1.0));
        assertThrows(SqlException.class, () -> con.executeStatement("insert into Part (id, name, kind, weight) values (?, ?, ?, ?)", 3, "a", 1, 1.0));
        assertEquals(1, con.executeStatement("insert into Tag values (?)", "x"));
        assertThrows(SqlException.class, () -> con.executeStatement("insert into Tag values (?)", "x"));
        assertEquals(6, con.executeQuery("select * from Part").iterator().next().size());
        assertEquals(List.of("Part_byKind", "Part_byName", "Tag_key"), names(con.executeQuery(
            "select name from sqlite_master where type = ? and name not like ? order by name", "index", "sqlite%")));
        assertEquals(0, db.getClassDescriptor(Part.class).classNo);
        assertEquals(1, db.getClassDescriptor(Tag.class).classNo);
        assertThrows(IllegalArgumentException.class, () -> db.getClassDescriptor(Plain.class));
        assertThrows(IllegalArgumentException.class, () -> new Database(0, Plain.class));
        con.disconnect();
        db.close();
    }

    static List<String> names(SqlResultSet rs) {
        List<String> names = new ArrayList<>();
        rs.forEach(t -> names.add((String) t.get(0)));
        return names;
    }

    @Test
    void closesCursorsAndResultSetsOnce() throws Exception {
        Database db = new Database(0, Tag.class);
        SqlLocalConnection con = new SqlLocalConnection(db);
        con.executeStatement("insert into Tag values (?)", "x");
        SqlResultSet rs = con.executeQuery("select * from Tag");
        SqlCursor cursor = rs.iterator();
        assertTrue(cursor.hasNext());
        cursor.next();
        assertFalse(cursor.hasNext());
        cursor.close();
        cursor.close();
        assertTrue(rs.iterator().hasNext());
        SqlCursor open = rs.iterator();
        rs.close();
        rs.close();
        assertEquals(0, handle(open));
        SqlResultSet left = con.executeQuery("select * from Tag");
        con.disconnect();
        assertEquals(0, handle(left));
        con.disconnect();
        db.close();
    }
}
