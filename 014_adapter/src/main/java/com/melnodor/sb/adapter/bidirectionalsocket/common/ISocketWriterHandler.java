package com.melnodor.sb.adapter.bidirectionalsocket.common;

/**
 * Interface definition defining the methods that write adapters need to implement.
 */
public interface ISocketWriterHandler extends ISocketHandler {

	public abstract String getSharedConnectionsAdapter();

	/**
	 * True makes each client write with its read transformer.
	 */
	public abstract boolean getShareDataTransformer();

	public abstract boolean isCloseConnectionAfterWrite();

}
