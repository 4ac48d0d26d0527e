package com.melnodor.sb.adapter.morningstar.ipfeed;

import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_CONTROL_CODE;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * The control command packets are used when the control code from the packet header is COMMAND.
 * <br>
 * The command packets allows the client program to operate the API by processing a command.
 *
 */
public class IPFeedControlCommandPacket extends IPFeedControlPacket{

	/**
	 * Only the 2-byte control code has a fixed size; the command that follows varies in length.
	 */
	public final static int PACKET_SIZE = 0x2; //Packet Size = 2;

	/** The command that is sent as part as the packet data.**/
	private String command = null;
	
	/**
	 * Constructor for the control command packet.
	 */
	public IPFeedControlCommandPacket(){
		super(TCPIP_CONTROL_CODE.COMMAND);
	}
	
	/**
	 * Get the command for the packet.
	 *
	 * @return the command
	 */
	public String getCommand() {
		return command;
	}
	/**
	 * Set the command for the packet.
	 *
	 * @param command the command to set
	 */
	public void setCommand(String command) {
		this.command = command;
	}
	
	/** 
	 * Get the size of the command.
	 * 
	 * @return int The command size.
	 */
	public int getCommandSize(){
		// The +1 is for the terminating zero byte; length counts characters, which match bytes
		// only because the encoding is US-ASCII.
		return (command != null) ? command.length() + 1 : 0;
	}
	
	/**
	 * Converts the IPFeedControlCommandPacket  to a bytebuffer.  
	 * @return ByteBuffer The byte buffer representation.
	 */
	@Override
	public ByteBuffer convertToByteBuffer(){
		// getSize() must already equal 10 + getCommandSize(), as the factory sets it; a smaller
		// size makes the puts below throw BufferOverflowException.
		ByteBuffer buffer = ByteBuffer.allocate(getSize());
	    buffer.order(BYTE_ORDER);
	    
	    //Enter header into the buffer.
	    ByteBuffer hdrbuffer = getHeader().convertToByteBuffer();
	    buffer.put(hdrbuffer);
	    
	    //Get the control code into the buffer.
	    buffer.putShort(getControlCode().value());
	    
	    //Convert the command string into a byte buffer. 
	    if(getCommandSize() > 0){
	    	// Characters outside ASCII are encoded as a one-byte replacement, so the byte count
	    	// still equals the character count.
	    	buffer.put(Charset.forName("US-ASCII").encode(getCommand()));
	    	buffer.put((byte)0); //Null terminate the string.
	    }
	    
	    // flip sets position 0 so the buffer can be read from the start.
	    buffer.flip();
	    return buffer;
	}

}
