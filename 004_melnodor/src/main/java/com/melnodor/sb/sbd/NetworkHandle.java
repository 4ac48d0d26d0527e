package com.melnodor.sb.sbd;

import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Status;

/**
 * Server-side state kept for one client connection, identified by its connection ID.
 */
public interface NetworkHandle
{
  public ByteString getConnectionId();

  /**
   * Releases the handle; the status says why (closed by the client, shut down, or an error).
   */
  public void close(Status status);

  public boolean isClosed();

  public Status getStatus();
}
