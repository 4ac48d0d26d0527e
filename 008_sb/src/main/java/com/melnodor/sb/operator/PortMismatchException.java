package com.melnodor.sb.operator;

import com.melnodor.sb.util.LocatedItem;

import java.text.MessageFormat;

/**
 * {@code PortMismatchException} subclasses {@code TypecheckException} and is
 * thrown when:
 * <ul>
 * <li>the number of input ports requested is different than the number of input
 * streams connected (plus 1, since StreamBase adds a port when creating an
 * operator).
 * <li>the number of output ports requested is different than the number of
 * output streams connected. Note: you can have less output streams than output
 * ports since StreamBase will never add an output port.
 * </ul>
 * {@code PortMismatchException} objects are not thrown for a disconnected
 * operator and checks to cover the same error are not be added until the next
 * {@link Operator#typecheck} call is made.
 *
 *
 * @see Operator#typecheck(TypeChecker)
 */
public class PortMismatchException extends TypecheckException {

	private int _desiredPortCount;
	/**
	 * Holds whatever byte was passed; it is not checked against TYPE_INPUT or TYPE_OUTPUT.
	 */
	private byte _type;

	public static final byte TYPE_INPUT = 1;
	public static final byte TYPE_OUTPUT = 2;

	/**
	 * Constructs a {@code PortMismatchException} with the specified detail
	 * message and the {@link LocatedItem} responsible for the typecheck
	 * exception.
	 * @param locatedItem the {@code LocatedItem} that threw the exception
	 * @param componentName the name of the operator raising this exception
	 * @param portType the type of port that presented an error
	 * @param oldPortCount the previous port count
	 * @param desiredPortCount the desired port count
	 * 
	 * @see LocatedItem
	 */
	public PortMismatchException(LocatedItem locatedItem, CharSequence componentName, byte portType, int oldPortCount, int desiredPortCount) {
		// Any portType other than TYPE_INPUT is labelled "output". For example, ("Map1",
		// TYPE_INPUT, 2, 3) gives "Map1: wrong number of input ports, was 2 now 3". MessageFormat
		// groups large counts, so 1000 prints as "1,000".
		super(locatedItem, MessageFormat.format("{0}: wrong number of {1} ports, was {2} now {3}", componentName, (portType == TYPE_INPUT) ? "input" : "output", oldPortCount, desiredPortCount));
		_type = portType;
		// oldPortCount appears only in the message and is not kept.
		_desiredPortCount = desiredPortCount;
	}

	/**
	 * @return the desired port count
	 */
	public int getDesiredPortCount() {
		return _desiredPortCount;
	}

	/**
	 * @return the port type for this exception
	 * @see #TYPE_INPUT
	 * @see #TYPE_OUTPUT
	 */
	public byte getPortMismatchType() {
		return _type;
	}
}
