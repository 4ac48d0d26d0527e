/*
 * Tracks one client connection. On construction and on close it schedules a tuple onto the system
 * container's connections stream, carrying the connection id, a connect flag and the current time.
 * Each enqueue call checks permission the first time a stream path is seen on this connection,
 * passes the buffer to the Enqueuer, and then adds to the tuple and packet counters. When the
 * enqueue deadman property is on, the current enqueuer, thread and start and completed counts are
 * recorded around the enqueue call. Closing removes the handle from the node and marks it closed.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.AuthenticationException;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** The default implementation of a <code>ConnectionHandle</code>. 
 * @hidden 
 */

public class ConnectionHandleImpl
  implements Serializable, ConnectionHandle
{
  private final ByteString connectionId;
  private final ContainerManager cm;
  private volatile boolean closed = false;
  private final StreamBaseNode node;
  /**
   * Both counters change only at the end of enqueue, after the enqueuer returns without throwing,
   * so a failed call is not counted.
   */
  private long tuplesEnqueued;
  private long enqueuePackets;
  /**
   * Incremented only while ENABLE_ENQUEUE_DEADMAN is on; a start count one above the completed
   * count means an enqueue is running or threw before finishing.
   */
  private AtomicLong startEnqueueCount = new AtomicLong();
  private AtomicLong completedEnqueueCount = new AtomicLong();
  private AtomicReference<Enqueuer> currentEnqueuer = new AtomicReference<Enqueuer>();
  private AtomicReference<Thread> currentEnqueueThread = new AtomicReference<Thread>();

  @Override
  public long getStartEnqueueCount()
  {
    return startEnqueueCount.get();
  }

  @Override
  public long getCompletedEnqueueCount()
  {
    return completedEnqueueCount.get();
  }

  @Override
  public Enqueuer getCurrentEnqueuer()
  {
    return currentEnqueuer.get();
  }

  @Override
  public Thread getCurrentEnqueueThread()
  {
    return currentEnqueueThread.get();
  }

  /**
   * Used as a set: each key is a stream path already authorized for this connection, and its value
   * is the same path.
   */
  private ConcurrentHashMap<Path, Path> enqueuedStreams = new ConcurrentHashMap<Path, Path>();
  private Status status = Status.OK;
  
  // This is the basic auth info that we're using to auth for enqueue tuples for this connection
  private final String[] basicAuth;

  public ConnectionHandleImpl(StreamBaseNode node, ContainerManager cm, ByteString connectionId, final String[] basicAuth)
  {
    this.cm = cm;
    this.connectionId = connectionId;
    this.node = node;
    this.basicAuth = basicAuth;
    // The connect tuple is scheduled before the handle is returned; a StreamBaseException here is
    // only logged, so construction still completes.
    enqueueConnectionTuple(true);
    Msg.debug2("new connectionHandle: {0}", connectionId);
  }

  @Override
  public ByteString getConnectionId()
  {
    return connectionId;
  }

  @Override
  public void close(Status status)
  {
    this.status = status;
    try {
      Msg.debug2("closed connectionHandle: {0}", connectionId);
      enqueueConnectionTuple(false);
    }
    finally {
      // Inside finally, so the node drops the handle and closed becomes true even if scheduling
      // the disconnect tuple throws an unchecked exception.
      if (node != null) {
        node.removeConnectionHandle(connectionId);
      }
      closed = true;
    }
  }

  private void enqueueConnectionTuple(boolean connect)
  {
    try {
      Container systemContainer = cm.getSystemContainer();
      StreamInfo info = systemContainer.getModule().getMetaData().getStream(SystemApp.CONNECTIONS_STREAM, CaptureTransformStrategy.FLATTEN);
      Enqueuer enqueuer = info.getEnqueuer();
      Tuple t = info.getProps().getSchema().createTuple();
      t.setString("connectionid", connectionId.toString());
      t.setBoolean("connect", connect);
      t.setTimestamp("time", Timestamp.now());
      enqueuer.scheduleTuple(t);
    }
    catch (StreamBaseException e) {
      // A failure is logged at debug level during container manager shutdown or for a disconnect
      // tuple, and as a warning for a connect tuple while running.
      Msg.debugOrWarn(cm.isShutdown() || !connect, "Exception while creating connections Tuple for connection: {0}: {1}", connectionId, e);
    }
  }

  @Override
  public boolean isClosed()
  {
    return closed;
  }
  
  /**
   * Returns the number of tuples enqueued via this connection
   */
  @Override
  public long getTuplesEnqueued()
  {
    return tuplesEnqueued;
  }

  public static ByteString newConnectionId()
  {
    // A fresh id of 16 random bytes per connection.
    return ByteString.random(16);
  }

  @Override
  public long getEnqueuePackets()
  {
    return enqueuePackets;
  }

  /* (non-Javadoc)
   * @see com.melnodor.sb.sbd.ConnectionHandle#getEnqueuedStreams()
   */
  @Override
  public Set<Path> getEnqueuedStreams()
  {
    // The key set is a view of the map, so streams added later also appear in it.
    return enqueuedStreams.keySet();
  }

  @Override
  public Status getStatus()
  {
    return status;
  }

  @Override
  public void enqueue(InetAddress remoteAddress, Enqueuer enqueuer, ChannelBuffer buffer, final int numTuples)
    throws StreamBaseException
  {
    // Permission is checked only on the first enqueue to each stream
    if (!enqueuedStreams.containsKey(enqueuer.getPath())) {
      // we just identified the stream so authorize it!
      if (!Util.isEmpty(basicAuth) &&
          !node.getAuthService().hasPermission(remoteAddress, basicAuth[0], basicAuth[1], XmlRpcCommands.ENQUEUE,
                                               Arrays.asList(enqueuer.getPath().toString())) ) {
        // Thrown only when auth info is present and the service refuses; the path is then not
        // recorded, so the next enqueue to it is checked again.
        throw new AuthenticationException(XmlRpcCommands.ENQUEUE, basicAuth[0]); 
      }
      // putIfAbsent keeps one entry when two calls reach a new path at once; both of those calls
      // run the check.
      enqueuedStreams.putIfAbsent(enqueuer.getPath(), enqueuer.getPath());
    }

    if (CompilerProperties.getInstance().SBD.ENABLE_ENQUEUE_DEADMAN)
    {
      currentEnqueuer.set(enqueuer);
      currentEnqueueThread.set(Thread.currentThread());
      startEnqueueCount.incrementAndGet();
    }
      // If this throws, the completed count and both tuple counters stay as they were.
      enqueuer.enqueue(buffer, numTuples);

    if (CompilerProperties.getInstance().SBD.ENABLE_ENQUEUE_DEADMAN)
    {
      completedEnqueueCount.incrementAndGet();
    }
    tuplesEnqueued += numTuples;
    ++enqueuePackets;
  }
}
