/*
 * Declares two callbacks, one per traffic direction, each taking a ByteBuffer.
 */
package com.melnodor.sb.adapter.morningstar.api;

import java.nio.ByteBuffer;

public interface IIPFeedPacketCapture
{
	public void CaptureReceivePacket(ByteBuffer packet);
	
	public void CaptureSendPacket(ByteBuffer packet);
}
