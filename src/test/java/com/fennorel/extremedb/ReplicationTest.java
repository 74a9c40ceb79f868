package com.fennorel.extremedb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReplicationTest {
    @Persistent
    static class Item {
        long id;
        @Nullable
        String name;
    }

    final Database masterDb = new Database(0, Item.class), replicaDb = new Database(0, Item.class);
    final SqlLocalConnection con = new SqlLocalConnection(masterDb);
    final MasterConnection master = new MasterConnection(masterDb);
    final List<String> events = new ArrayList<>();

    ReplicaConnection.Parameters params() {
        ReplicaConnection.Parameters p = new ReplicaConnection.Parameters();
        p.notifyCallback = (code, param) -> events.add(code.name());
        return p;
    }

    ReplicaConnection attach(ReplicaConnection.Parameters p, String address) throws Exception {
        ReplicaConnection replica = new ReplicaConnection(replicaDb);
        Thread t = new Thread(() -> replica.attachMaster(address, p, 5000));
        t.start();
        assertTrue(master.attachReplica(address, 5000));
        t.join();
        return replica;
    }

    @AfterEach
    void close() {
        master.close();
        con.disconnect();
        masterDb.close();
        replicaDb.close();
    }

    @Test
    void replicatesRowsFromMaster() throws Exception {
        master.setReplicationMode(new MasterConnection.Parameters(MasterConnection.MCO_HAMODE_ASYNCH));
        con.executeStatement("insert into Item values (?, ?)", 1, "before");
        attach(params(), "localhost:21001");
        con.executeStatement("insert into Item values (?, ?)", 2, "after");
        List<String> rows = new ArrayList<>();
        new SqlLocalConnection(replicaDb).executeQuery("select * from Item").forEach(t -> rows.add(t.get(0) + " " + t.get(1)));
        assertEquals(List.of("1 before", "2 after"), rows);
        assertEquals(MasterConnection.MCO_HAMODE_ASYNCH, master.getMode());
        assertEquals(1, master.getNumberOfReplicas());
        assertEquals("localhost 21001", master.getReplicaAddress(0).ip + " " + master.getReplicaAddress(0).port);
        assertEquals("localhost:21001 1", master.getReplicaInfo(1).address + " " + master.getReplicaInfo(1).sentTransactions);
        assertThrows(DatabaseError.class, () -> master.getReplicaAddress(1));
        assertThrows(DatabaseError.class, () -> master.getReplicaInfo(2));
        master.detachReplica(1);
        assertEquals(0, master.getNumberOfReplicas());
        assertEquals(List.of("Connected", "DbLoadBegin", "DbLoadOK", "ReplicaStopped"), events);
    }

    @Test
    void convertsReplicatedStatementsToJson() throws Exception {
        master.setReplicationMode(new MasterConnection.Parameters());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReplicaConnection.Parameters p = params();
        p.iterator = new TransIterator.JsonConverter(out);
        ReplicaConnection replica = attach(p, "localhost:21002");
        con.executeStatement("insert into Item values (?, ?)", 1, "say \"hi\"\n");
        con.executeStatement("update Item set name = ? where id < ?", null, 1.5);
        String json = "{\"sql\":\"insert into Item values (?, ?)\",\"params\":[1,\"say \\\"hi\\\"\\u000a\"]}\n"
                      + "{\"sql\":\"update Item set name = ? where id < ?\",\"params\":[null,1.5]}\n";
        assertEquals(json, out.toString());
        master.enableFilter(false);
        con.executeStatement("delete from Item where id = ?", 2);
        master.enableFilter(true);
        replica.enableFilter(false);
        con.executeStatement("delete from Item where id = ?", 3);
        assertEquals(json, out.toString());
        OutputStream broken = OutputStream.nullOutputStream();
        broken.close();
        replica.stopReplication();
        p.iterator = new TransIterator.JsonConverter(broken, true, true);
        ReplicaConnection ignoring = attach(p, "localhost:21002");
        assertEquals(1, con.executeStatement("delete from Item where id = ?", 1));
        ignoring.stopReplication();
        p.iterator = new TransIterator.JsonConverter(broken, true, false);
        attach(p, "localhost:21002");
        DatabaseError e = assertThrows(DatabaseError.class, () -> con.executeStatement("delete from Item"));
        assertEquals("a replica's transaction stream failed", e.errorCodeDescription);
    }

    @Test
    void reportsReplicationFailures() throws Exception {
        ReplicaConnection.Parameters p = params();
        ReplicaConnection lone = new ReplicaConnection(replicaDb);
        assertThrows(DatabaseError.class, () -> lone.attachMaster("localhost:21003", p, 50));
        p.cancelpointAddr = "stop-waiting";
        Thread t = new Thread(() -> assertThrows(DatabaseError.class, () -> lone.attachMaster("localhost:21003", p, 60000)));
        t.start();
        for (int i = 0; i < 500 && t.isAlive(); i++) {
            ReplicaConnection.cancel("stop-waiting", 0);
            t.join(10);
        }
        assertFalse(t.isAlive());
        assertEquals(List.of("ConnectFailed", "ConnectFailed"), events);

        List<Integer> failed = new ArrayList<>();
        MasterConnection.Parameters mp = new MasterConnection.Parameters();
        mp.errorHandler = (nodeId, code) -> failed.add(nodeId);
        master.setReplicationMode(mp);
        assertFalse(master.attachReplica("localhost:21004", 50));
        attach(p, "localhost:21004");
        new SqlLocalConnection(replicaDb).executeStatement("drop table Item");
        con.executeStatement("insert into Item values (?, ?)", 1, "x");
        assertEquals(List.of(1), failed);
        assertEquals(0, master.getNumberOfReplicas());
        assertEquals("ReplicaStopped", events.get(events.size() - 1));
    }
}
