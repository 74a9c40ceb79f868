/*
 * Drives the master side of replication over a native connection handle, and each public method
 * forwards to a private native method with the id inherited from Connection. Replication behaviour
 * is described by a Parameters object whose defaults come from native code and whose modeFlags
 * combine the MCO_HAMODE bit values. Replicas are addressed by node id or by index. Both
 * disconnect and close release the native buffer after the base disconnect.
 */
package com.fennorel.extremedb;

public class MasterConnection extends Connection {

  /**
   * Each mode value is a distinct power of two, so modes combine with bitwise OR; for example,
   * ASYNCH | HOTSYNCH gives 4 + 32 = 36 in modeFlags.
   */
  static final public int MCO_HAMODE_MULTIPROCESS_COMMIT     = 2;
  static final public int MCO_HAMODE_ASYNCH                  = 4;
  static final public int MCO_HAMODE_MCAST                   = 8;
  static final public int MCO_HAMODE_MCAST_RELIABLE          = 16; // reliable multicast
  static final public int MCO_HAMODE_HOTSYNCH                = 32; // allow addition and syncrhonization of replica of already working master
  static final public int MCO_HAMODE_STATEFUL_REPLICATION    = 64;
  static final public int MCO_HAMODE_BINEVOLUTION            = 128;

  /**
   * Callback that receives a node id and an integer code.
   */
  public interface ErrorHandler 
  {
      public void handler(int nodeId, int code);
  }

  /**
   * Settings object passed to setReplicationMode; native code fills a new instance with defaults,
   * and callers may then overwrite any public field.
   */
  public static class Parameters { 
      public int commitTimeout;
      public int initialTimeout;
      public int  synchTimeout;
      public int detachTimeout;
      public int modeFlags;
      public int maxReplicas;
      public int transLogLength;
      public Database.Device asyncBuf;
      public ErrorHandler errorHandler;
      public int mcastPort;
      public String mcastAddr;
      public int hotsyncMsgObjects;
      public int hotsyncMsgSize;
      public int hotsyncDelay;
      public int quorum;
      public Database.SSLParameters sslParameters;
      public int compressionLevel;

      /**
       * sslParameters is cleared before the native fill and asyncBuf after it, so asyncBuf always
       * ends null whatever initParameters writes, while sslParameters keeps any value
       * initParameters stores.
       */
      public Parameters() {
		  sslParameters = null;
          initParameters(this);
          asyncBuf = null;
      }

      /**
       * Runs the default constructor first, so only modeFlags differs from the native defaults.
       */
      public Parameters(int mode) {
          this();
          modeFlags = mode;
      }   
  }  
  
  /**
   * Native buffer value handed to releaseResources when the connection disconnects.
   */
  long buf;

  public MasterConnection(Database mdb) 
  {
    super(mdb);
  }


  public void setReplicationMode(Parameters repParams) 
  {
    setReplicationMode(id, repParams);
  }

  public boolean attachReplica(String replicaAddr, int timeoutMsec)
  {
    return attachReplica(id, replicaAddr, timeoutMsec);
  }

  public void detachReplica(int nodeId)
  {
    detachReplica(id, nodeId);
  }

  public int getMode() 
  {
      return getMode(id);
  }

  public void detachAllReplicas()
  {
    detachAllReplicas(id);
  }

/**
 * The base disconnect runs before the buffer is released, and close routes through here, so both
 * paths free it.
 */
public void disconnect()
  {
    super.disconnect();
    releaseResources(buf);
  }

  public void close()
  {
    disconnect();
  }

  public void setTransWindowSize(int transWindow) 
  { 
      setTransWindowSize(id, transWindow);
  }
      
  public void commitWindow() 
  { 
      commitWindow(id);
  }

  public void setQuorum(int quorum)
  { 
      setQuorum(id, quorum);
  }
     
  public int getNumberOfReplicas()
  { 
      return getNumberOfReplicas(id);
  }
  
  public void keepAlive(int timeoutMsec) 
  { 
      keepAlive(id, timeoutMsec);
  }
    
  public void stopReplication() 
  {
      stopReplication(id);
  }

  public boolean asyncSendDataToReplicas()
  {
      return asyncSendDataToReplicas(id);
  }

  public void transCommitSync()
  {
      transCommitSync(id);
  }

  /**
   * Pair of an IP string and a port, returned by getReplicaAddress.
   */
  public static class ReplicaAddress { 
      public String ip;
      public int port;

      public ReplicaAddress(String ip, int port) {
          this.ip = ip;
          this.port = port;
      }
  }

  public ReplicaAddress getReplicaAddress(int index)
  {
      return getReplicaAddress(id, index);
  }

  public void enableFilter(boolean enable)
  {
      enableFilter(id, enable);
  }

  public Database.HAChannelInfo getReplicaInfo(int nodeId)
  {
      return getReplicaInfo(id, nodeId);
  }

  private native boolean attachReplica(long id, String replicaAddr, int timeoutMsec);
  private native void detachReplica(long id, int nodeId);
  private native void detachAllReplicas(long id);
  private native void setReplicationMode(long id, Parameters repParams);
  private native void releaseResources(long buf);
  private native void setTransWindowSize(long id, int transWindow); 
  private native void setQuorum(long id, int quorum); 
  
  private native void commitWindow(long id); 
  private native int  getNumberOfReplicas(long id); 
  private native void keepAlive(long id, int timeoutMsec); 
  private native void stopReplication(long id);    
  private native boolean asyncSendDataToReplicas(long id); 
  private native void transCommitSync(long id);
  private native ReplicaAddress getReplicaAddress(long id, int index);
  private native void enableFilter(long id, boolean enable);
  private static native void initParameters(Parameters repParams);
  private native int getMode(long id);
  private native Database.HAChannelInfo getReplicaInfo(long id, int nodeId);
}
