package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;

import java.net.InetAddress;
import java.util.Set;

/**
 * <p>Runtime state of a client connection, identified by its connection ID.</p>
 */

public interface ConnectionHandle
  extends NetworkHandle
{
  @Override
  public ByteString getConnectionId();

  /**
   * @return The number of tuples that have been enqueued over this connection.
   */
  public long getTuplesEnqueued();

  /**
   * @return The number of enqueue() calls on this ConnectionHandle.
   */
  public long getEnqueuePackets();

  /**
   * Both counts advance only while the enqueue deadman property is enabled; start exceeding
   * completed means an enqueue is in progress or ended with an exception.
   */
  public long getStartEnqueueCount();

  public long getCompletedEnqueueCount();

  /**
   * The last enqueuer and thread recorded by a deadman-enabled enqueue; they are not cleared when
   * it finishes.
   */
  public Enqueuer getCurrentEnqueuer();

  public Thread getCurrentEnqueueThread();

  /**
   * @return The streams that have been enqueued on in this connection context.
   */
  public Set<Path> getEnqueuedStreams();

  /**
   * Enqueue a buffer of tuples onto the given Enqueuer.
   * 
   * @param remoteAddress is the address of the client, used for authorization
   * @param enqueuer is the Enqueuer to target 
   * @param buffer is the buffer to enqueue.
   * @param numTuples is the number of tuples in the buffer
   */
  void enqueue(InetAddress remoteAddress, Enqueuer enqueuer, ChannelBuffer buffer, int numTuples)
    throws StreamBaseException;
}
