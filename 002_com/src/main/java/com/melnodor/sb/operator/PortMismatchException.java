package com.melnodor.sb.operator;

/**
 * An Exception for port mismatch. Holds the kind of port and the desired port count.
 *
 */
public class PortMismatchException extends TypecheckException{

	private int _desiredPortCount;
	private byte _type;
	
	public static final byte TYPE_OUTPUT = 2;
	public static final byte TYPE_INPUT = 1; 
	/**
	 * Builds a message such as "op: wrong number of input ports, was 2 now 3". Any type other than
	 * TYPE_INPUT reads as output.
	 */
	public PortMismatchException(String componentName, byte type, int oldPorts, int desiredPorts) {
		super(componentName + ": wrong number of " + 
				(type == TYPE_INPUT ? "input" : "output") + 
				" ports, was " +  oldPorts + 
				" now " + desiredPorts);
		_type = type;
		// Only the desired count is kept; the old count survives only in the message.
		_desiredPortCount = desiredPorts;
	}

	public int getDesiredPortCount()
	{
		return _desiredPortCount;
	}

	public byte getPortMismatchType()
	{
		return _type;
	}

}
