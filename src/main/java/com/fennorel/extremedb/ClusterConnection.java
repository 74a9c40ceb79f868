/*
 * Exposes cluster operations on a connection by forwarding each public call to a private native
 * method, together with the handle id held by the Connection superclass. The scatter and gather
 * overloads first turn Java classes into the database's class numbers. The attach method also
 * hands over the database object and its config value.
 */
package com.fennorel.extremedb;

public class ClusterConnection extends Connection {

  public ClusterConnection(Database mdb) 
  {
    super(mdb);
  }

  public void listen()
  {
    listen(id);
  }

  public void barrier()
  {
    barrier(id);
  }

  public void detach()
  {
    detach(id);
  }

  public void stop()
  {
    stop(id);
  }

  public Database.ClusterInfo getInfo() 
  {
    return getInfo(id);
  }

  public void setWindowParams(Database.ClusterWindow windowParams) 
  {
    setWindowParams(id, windowParams);
  }

  public Database.ClusterWindow getWindowParams() 
  {
    return getWindowParams(id);
  }

  public Database.ClusterNodeInfo[] getActiveNodes() 
  {
    return getActiveNodes(id);
  }

  /**
   * Builds one class number per entry of src, in the same order, from the database's class
   * descriptors; for example, two classes yield a two-element array. A null src stays null, and
   * nodes is passed through unchanged.
   */
  public boolean scatter(Class[] src, int[] nodes) 
  {
    int[] cno = null;
    if (src != null) { 
        cno = new int[src.length];
        for (int cc = 0; cc < src.length; cc++) { 
            cno[cc] = db.getClassDescriptor(src[cc]).classNo;
        }
    }
    return scatter(id, cno, nodes);
  }

  /**
   * The convenience forms of scatter and gather pass null for the classes, the nodes, or both.
   */
  public boolean scatter() {
      return scatter(null, null);
  }

  public boolean scatter(Class[] src) {
      return scatter(src, null);
  }

  /**
   * Converts src into class numbers exactly as scatter does before making the native call.
   */
  public boolean gather(Class[] src, int[] nodes) 
  {
    int[] cno = null;
    if (src != null) { 
        cno = new int[src.length];
        for (int cc = 0; cc < src.length; cc++) { 
            cno[cc] = db.getClassDescriptor(src[cc]).classNo;
        }
    }
    return gather(id, cno, nodes);
  }

  public boolean gather() {
      return gather(null, null);
  }

  public boolean gather(Class[] src) {
      return gather(src, null);
  }

  /**
   * Passes the owning database object and its config field alongside the parameters.
   */
  public void attach(Database.ClusterParams clusterParams) {
      attach(id, clusterParams, db, db.config);
  }

  private native void listen(long id);
  private native void barrier(long id);
  private native void detach(long id);
  private native void stop(long id);
  private native Database.ClusterInfo getInfo(long id);
  private native void setWindowParams(long id, Database.ClusterWindow params);
  private native Database.ClusterWindow getWindowParams(long id);
  private native Database.ClusterNodeInfo[] getActiveNodes(long id);
  private native boolean scatter(long id, int[] src, int[] nodeIds);
  private native boolean gather(long id, int[] src, int[] nodeIds);  
  private native void attach(long id, Database.ClusterParams params, Database db, int config);
}
