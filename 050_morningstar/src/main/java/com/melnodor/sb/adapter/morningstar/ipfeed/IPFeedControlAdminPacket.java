package com.melnodor.sb.adapter.morningstar.ipfeed;

import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_CONTROL_CODE;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_CTADMIN_CODE;

import java.nio.ByteBuffer;

/**
 * A control admin packet is used for a number of IP Feed API administrative tasks.<br>
 * <br>
 * The TCPIP_CTADMIN_CODE is specifies the specific administrative task for the packet.
 *
 */
public class IPFeedControlAdminPacket extends IPFeedControlPacket{
	
	/**
	 * The 4 bytes after the 8-byte header are the control code and the admin code, 12 in all.
	 */
	public final static int PACKET_SIZE = 0x4; //Packet Size = 4;

	/** The control type i.e. TCPIP_CTADMIN_CODE used for the packet.*/
    private TCPIP_CTADMIN_CODE controlType = null;
	
	/**
	 * Constructor for an Admin Control packet.
	 */
	public IPFeedControlAdminPacket() {
		super(TCPIP_CONTROL_CODE.ADMIN);
	}
	
	/**
	 * Get the value of the control type.
	 *
	 * @return the controlType
	 */
	public TCPIP_CTADMIN_CODE getControlType() {
		return controlType;
	}

	/**
	 * Set the value of the control type.
	 *
	 * @param controlType the controlType to set.
	 */
	public void setControlType(TCPIP_CTADMIN_CODE controlType) {
		this.controlType = controlType;
	}
	
	/**
	 * Converts the IPFeedControlAdminPacket  to a bytebuffer.
	 *  
	 * @return ByteBuffer The byte buffer representation.
	 */
	@Override
	public ByteBuffer convertToByteBuffer(){		

		// The size is reset to 12 on every call, so a size set earlier cannot disagree with the
		// bytes written.
		setSize(12);		
		getHeader().setSize(getSize());
		
	    ByteBuffer buffer = ByteBuffer.allocate(getSize());
	    buffer.order(BYTE_ORDER);
	    
	    //Enter header into the buffer.
	    ByteBuffer headerBuffer = getHeader().convertToByteBuffer();
	    buffer.put(headerBuffer);
	    
	    //Enter the control code into the buffer.
	    buffer.putShort(getControlCode().value());
	    
	    //Enter the control type into the buffer.
	    buffer.putShort(getControlType().value());

	    // flip sets position 0 and limit 12 so the buffer can be read from the start.
	    buffer.flip();
	    return buffer;
	}

}
