/*
 * Tests a ClusterConnection over a one-class database joined to a cluster of two local addresses.
 * One test covers attaching, node info, window settings and class scatter and gather. The other
 * covers the errors raised before attach, for an out-of-range node id, an unknown node or class,
 * and after detach.
 */
package com.fennorel.extremedb;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ClusterTest {
    @Persistent
    static class Item {
        long id;
    }

    /**
     * Instance fields give each test method its own database and node.
     */
    final ClusterConnection node = new ClusterConnection(new Database(0, Item.class));
    final Database.ClusterParams params = new Database.ClusterParams();

    ClusterTest() {
        params.addresses = new String[] {"localhost:30000", "localhost:30001"};
    }

    @Test
    void attachesNodeAndSpreadsClasses() {
        node.attach(params);
        node.listen();
        node.barrier();
        // The default nodeId 0 is the first of the two addresses.
        assertEquals("0 of 2", node.getInfo().nodeId + " of " + node.getInfo().nNodes);
        Database.ClusterNodeInfo other = node.getActiveNodes()[1];
        assertEquals("1 localhost:30001", other.nodeId + " " + other.address);
        node.setWindowParams(new Database.ClusterWindow(4096, 10, 50));
        Database.ClusterWindow w = node.getWindowParams();
        assertEquals("4096 10 50", w.maxBytes + " " + w.maxTransactions + " " + w.timeout);
        assertTrue(node.scatter(new Class[] {Item.class}, new int[] {1}));
        assertTrue(node.gather(new Class[] {Item.class}, new int[] {1}));
        assertTrue(node.scatter());
        node.stop();
        node.detach();
    }

    @Test
    void refusesCallsOutsideTheCluster() {
        DatabaseError e = assertThrows(DatabaseError.class, node::getInfo);
        assertEquals(2, e.errorCode);
        assertTrue(e.getMessage().endsWith(" 2: the node is not attached to a cluster"));
        // Node ids are positions 0 and 1 in addresses, so 2 is refused.
        params.nodeId = 2;
        assertThrows(DatabaseError.class, () -> node.attach(params));
        params.nodeId = 1;
        node.attach(params);
        // No node 2 exists, so gather reports false instead of throwing.
        assertFalse(node.gather(null, new int[] {2}));
        // String is not a class the database was opened with.
        assertThrows(IllegalArgumentException.class, () -> node.scatter(new Class[] {String.class}));
        node.detach();
        assertThrows(DatabaseError.class, node::barrier);
    }
}
