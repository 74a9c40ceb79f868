/*
 * Demonstrates the library on one persistent class, Part, whose Database becomes a table "Part"
 * with NOT NULL columns id, name and weight, a nullable note, and a unique index on name. The
 * first part inserts, queries and hits both constraints through a SqlLocalConnection. The second
 * part replicates db into a second database, with the replica attaching on its own thread while
 * the master attaches it. The third part joins db to a two-node cluster. Each stage releases its
 * connections before the database under them is closed.
 */
import com.fennorel.extremedb.*;

/**
 * Walks the library's jobs on one small persistent class. Run after the build with
 * java -Djava.library.path=target -cp target/classes examples/Example.java
 */
public class Example {
    @Persistent
    @Index(name = "byName", keys = {@Key("name")}, unique = true)
    static class Part {
        long id;
        String name;
        double weight;
        @Nullable
        String note;
    }

    public static void main(String[] args) throws Exception {
        Database db = new Database(0, Part.class);
        SqlLocalConnection con = new SqlLocalConnection(db);
        String[] names = {"bolt", "nut", "washer"};
        for (int i = 0; i < names.length; i++) {
            // Ids run 1 to 3 and weights are 2.5, 5.0 and 7.5, and only "nut" (i == 1) gets a null
            // note.
            con.executeStatement("insert into Part values (?, ?, ?, ?)", i + 1, names[i], 2.5 * (i + 1), i == 1 ? null : "steel");
        }
        // Only ids 2 (5.0) and 3 (7.5) pass weight > 3.0.
        SqlResultSet rs = con.executeQuery("select id, name, weight, note from Part where weight > ? order by id", 3.0);
        for (SqlTuple row : rs) {
            System.out.println(row.getInt(0) + " " + row.get(1) + " weighs " + row.getReal("weight") + ", note " + row.get("note"));
        }
        // Closing detaches the result set from con, which would otherwise keep it until
        // disconnect.
        rs.close();
        try {
            // "bolt" is already taken, so the unique byName index rejects this row.
            con.executeStatement("insert into Part values (?, ?, ?, ?)", 4, "bolt", 1.0, null);
        } catch (SqlException e) {
            System.out.println("unique key: " + e.getMessage());
        }
        try {
            // Leaving out name, a non-Nullable and so NOT NULL column, makes the insert fail.
            con.executeStatement("insert into Part (id, weight) values (?, ?)", 5, 1.0);
        } catch (SqlException e) {
            System.out.println("not null: " + e.getMessage());
        }

        // Replication: a second database over the same class follows this one as its replica.
        Database replicaDb = new Database(0, Part.class);
        MasterConnection master = new MasterConnection(db);
        master.setReplicationMode(new MasterConnection.Parameters());
        ReplicaConnection replica = new ReplicaConnection(replicaDb);
        ReplicaConnection.Parameters params = new ReplicaConnection.Parameters();
        params.iterator = new TransIterator.JsonConverter(System.out, false, false);
        params.notifyCallback = (code, param) -> System.out.println("replica: " + code);
        // attachMaster and the master's attachReplica each wait up to 5000 ms for the other at the
        // same address, so one side runs on its own thread.
        Thread attach = new Thread(() -> replica.attachMaster("localhost:20000", params, 5000));
        attach.start();
        boolean attached = master.attachReplica("localhost:20000", 5000);
        attach.join();
        System.out.println("attached: " + attached);
        // Id 4 is still free because the earlier insert with id 4 was rejected.
        con.executeStatement("insert into Part values (?, ?, ?, ?)", 4, "screw \"M4\"", 1.5, null);
        SqlLocalConnection replicaCon = new SqlLocalConnection(replicaDb);
        for (SqlTuple row : replicaCon.executeQuery("select id, name from Part where id > ?", 2)) {
            System.out.println("replica has " + row.get(0) + " " + row.get("name"));
        }
        // Replica addresses are looked up by position from 0, while replica info is looked up by
        // node id from 1.
        MasterConnection.ReplicaAddress address = master.getReplicaAddress(0);
        Database.HAChannelInfo info = master.getReplicaInfo(1);
        System.out.println(master.getNumberOfReplicas() + " replica at " + address.ip + " port " + address.port
                           + ", node " + info.nodeId + ", " + info.sentTransactions + " transaction(s) sent");
        master.detachReplica(info.nodeId);
        // The replica's connections are released before replicaDb is closed.
        replicaCon.disconnect();
        replica.disconnect();
        master.close();
        replicaDb.close();

        // Cluster: this database as node 0 of a cluster of two.
        ClusterConnection node = new ClusterConnection(db);
        Database.ClusterParams cluster = new Database.ClusterParams();
        // nodeId keeps its default of 0, so this node is the first of the two addresses.
        cluster.addresses = new String[] {"localhost:30000", "localhost:30001"};
        node.attach(cluster);
        System.out.println("node " + node.getInfo().nodeId + " of " + node.getInfo().nNodes);
        for (Database.ClusterNodeInfo n : node.getActiveNodes()) {
            System.out.println("node " + n.nodeId + " at " + n.address);
        }
        System.out.println("scatter: " + node.scatter(new Class[] {Part.class}) + ", gather from node 1: "
                           + node.gather(new Class[] {Part.class}, new int[] {1}));
        node.detach();
        node.disconnect();
        con.disconnect();
        db.close();
    }
}
