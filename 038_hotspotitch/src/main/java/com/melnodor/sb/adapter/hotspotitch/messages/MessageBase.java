/*
 * Base for the adapter's messages. Each instance owns a byte buffer that subclasses fill with
 * fixed-width ASCII fields through the write overloads, then read back with getBytes. Static
 * helpers check incoming fields and throw Exception with a descriptive text. parse sends a raw
 * string to the message class chosen by its first character. dump and compare support the classes'
 * test mains, and parsers share an Index cursor that advances over consecutive fields.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

import com.melnodor.sb.adapter.hotspotitch.AdapterConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public abstract class MessageBase implements AdapterConstants {
	// Types
	public static class Index {
		/**
		 * Position of the next unread character.
		 */
		private int value;

		public Index(int value) {
			this.value = value;
		}

		public int get() {
			return value;
		}

		/**
		 * Returns the new position, so substring(index.get(), index.add(n)) reads n characters and
		 * advances in one step.
		 */
		public int add(int value) {
			this.value += value;
			return this.value;
		}
	}

	public enum Pad {
		Left, 
		Right
	}

	public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat timeWithoutMSFormatter = new SimpleDateFormat("HHmmss");
	public static final SimpleDateFormat timeWithMSFormatter = new SimpleDateFormat("HHmmssSSS");

	// Instance fields

	private ByteArrayOutputStream	baos;

	// Methods

	public abstract byte getType();

	public MessageBase() {
		baos = new ByteArrayOutputStream();
	}

	/**
	 * Drops all buffered bytes so a message can be rewritten from scratch.
	 */
	public void clear() {
		baos.reset();
	}

	public byte[] getBytes() throws IOException {
		return baos.toByteArray();
	}

	public void write(byte c) {
		baos.write(c);
	}

	public void write(int i, int maxLength) throws IOException {
		// Numbers are right-aligned with leading spaces: write(5, 4) gives three spaces, then 5.
		write(Integer.toString(i), maxLength, Pad.Left);
	}

	public void write(long l) throws IOException {
		String s = Long.toString(l);
		// Fixed width of 10 characters, left-padded.
		write(s, 10, Pad.Left);
	}

	public void write(char c) {
		baos.write(c);
	}

	public void write(String s) throws IOException {
		// Encodes with the platform default charset and adds no padding, so the caller must supply
		// the exact width.
		baos.write(s.getBytes());
	}

	public void write(byte b, int maxLength, Pad pad) throws IOException {
		write(new byte[] { b }, maxLength, pad);
	}

	public void write(String s, int maxLength, Pad pad) throws IOException {
		write(s.getBytes(), maxLength, pad);
	}

	public void writeAmount(double d, int maxLength, Pad pad) throws IOException {
		// The cast drops the fractional part: 1500000.75 is written as 1500000.
		write((long) d, maxLength, pad);
	}

	public void write(long l, int maxLength, Pad pad) throws IOException {
		String s = Long.toString(l);
		write(s.getBytes(), maxLength, pad);
	}

	public void write(byte[] bytes) throws IOException {
		baos.write(bytes);
	}

	public void write(byte[] bytes, int maxLength, Pad pad) throws IOException {
		// Negative when the value is longer than maxLength. pad then writes nothing, so the value
		// is written whole and the field grows past its width.
		int padLength = maxLength - bytes.length;

		if (pad == Pad.Left) {
			pad(padLength);
		}

		baos.write(bytes);

		if (pad == Pad.Right) {
			pad(padLength);
		}
	}

	private void pad(int length) {
		for (int i = 0; i < length; i++) {
			baos.write(' ');
		}
	}

	public String dump() throws IOException {
		return dump(getBytes());
	}

	public static String dump(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		
		StringBuilder sb1 = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Each row holds 16 bytes and starts with a 4-digit hex offset. The previous row's
			// text column is appended before the line break.
			if (i % 16 == 0) {
				if (i > 0) {
					sb.append("   " + sb1.toString());
					sb1.setLength(0);
					sb.append("\n");
				}

				String o = "000" + Integer.toHexString(i);
				sb.append(o.substring(o.length() - 4).toUpperCase());
				sb.append("    ");
			}

			// A negative byte widens to an int such as ffffff80, and keeping the last two digits
			// gives 80. Likewise, 5 becomes 05.
			String t = "0" + Integer.toHexString((int) bytes[i]);
			t = t.substring(t.length() - 2).toUpperCase();
			sb.append(t + " ");

			char c = (char) bytes[i];
			// Control characters and bytes above 0x7F show as '.' so the text column stays on one line.
			sb1.append(Character.isISOControl(c) || c > 0x7F ? '.' : c);
		}
		
		// Fills the last row's missing hex columns with three spaces each so its text lines up.
		// With 20 bytes, 12 blanks are added; none are added when the length is a multiple of 16.
		for (int i = 0; i < (16 - bytes.length % 16) % 16; i++) {
			sb.append("   ");
		}
		sb.append("   " + sb1.toString() + "\n");

		return sb.toString();
	}
	
	// Utility methods

	public static void validateLength(String message, int expectedLength, String messageName) throws Exception {
		int len = message.length();
		if (len != expectedLength) {
			throw new Exception(String.format("Invalid %s message length. Expected: %d, actual: %d", messageName, expectedLength, len));
		}
	}

	public static void validateMessageType(String message, byte expectedMessageType, String messageName) throws Exception {
		char actualMessageType = message.charAt(0);
		if (actualMessageType != expectedMessageType) {
			throw new Exception(String.format("Invalid %s message type. Expected: '%s', actual: '%s'", messageName, (char) expectedMessageType, actualMessageType));
		}
	}

	public static String validateCurrencyPair(String currencyPair) throws Exception {
		// The ALL keyword skips the format checks.
		if (currencyPair.equals("ALL")) {
			return currencyPair;
		}
		
		// A pair must look like EUR/USD: 7 characters, a slash at position 3, no lowercase
		// letters, and two different codes, so USD/USD is rejected.
		if (currencyPair.length() != 7) {
			throw new Exception(String.format("Invalid currency pair (must be of length '%d'): '%s: ", 7, currencyPair));
		}
		
		if (currencyPair.charAt(3) != '/') {
			throw new Exception(String.format("Invalid currency pair (must be of the form CC1/CC2): '%s'", currencyPair));
		}
		
		if ( ! currencyPair.equals(currencyPair.toUpperCase())) {
			throw new Exception(String.format("Invalid currency pair (one or more lower case letters found): '%s'", currencyPair));
		}
		
		if (currencyPair.substring(0, 3).equals(currencyPair.substring(4))) {
			throw new Exception(String.format("Invalid currency pair (the two currencies must be different): '%s'", currencyPair));
		}
		
		return currencyPair;
	}
	
	public static void validateBuySellIndicator(char buySellIndicator, String messageName) throws Exception {
		if (buySellIndicator != 'B' && buySellIndicator != 'S') {
			throw new Exception(String.format("Invalid buy/sell indicator in %s message: '%s'", messageName, buySellIndicator));
		}
	}
	
	public static void validatePrice(String price, String messageName) throws Exception {
		try {
			Double.parseDouble(price.trim());
		} catch (NumberFormatException e) {
			throw new Exception(String.format("Invalid price in %s message: '%s': %s", messageName, price, e.getMessage()));
		}
	}
	
	/**
	 * Returns the parsed value, whereas validatePrice only checks it.
	 */
	public static double validateAmount(String amountString, String messageName) throws Exception {
		try {
			return Double.parseDouble(amountString.trim());
		} catch (NumberFormatException e) {
			throw new Exception(String.format("Invalid amount in %s message: '%s': %s", messageName, amountString, e.getMessage()));
		}
	}
	
	public static MessageBase parse(String s) throws Exception {
		return parse(s, false);
	}
	
	/**
	 * The first character picks the parser. 'S' has several meanings: with isBookProtocolMessage
	 * set it is a market snapshot. Otherwise, a 2-character string is an end of session and
	 * anything longer is a sequenced data packet.
	 */
	public static MessageBase parse(String s, boolean isBookProtocolMessage) throws Exception {
		char messageType = s.charAt(0);
		switch (messageType) {
			case 'A':
				return LoginAccepted.parse(s);
			case 'E':
				return ErrorNotification.parse(s);
			case 'H':
				return ServerHeartbeat.parse(s);
			case 'J':
				return LoginRejected.parse(s);
			case 'M':
				return ModifyOrderMessage.parse(s);
			case 'N':
				return NewOrderMessage.parse(s);
			case 'R':
				return InstrumentDirectory.parse(s);
			case 'S':
				return isBookProtocolMessage ? MarketSnapshotMessage.parse(s) : (s.length() == 2 ? new EndOfSession() : SequencedDataPacket.parse(s));
			case 'T':
				return TickerMessage.parse(s);
			case 'X':
				return CancelOrderMessage.parse(s);
			default:
				throw new Exception(String.format("Unrecognized message from Hotspot server: '%s'", s.substring(0, s.length() - 1)));
		}
	}

	// Validation
	
	public void compare(MessageBase other) throws Exception {
		// Compares the serialized forms byte by byte, throwing on a length difference or at the
		// first differing offset.
		byte[] bytes1 = this.getBytes();
		byte[] bytes2 = other.getBytes();
		
		if (bytes1.length != bytes2.length) {
			throw new Exception("Length mismatch");
		}
		
		for (int i = 0; i < bytes1.length; i++) {
			if (bytes1[i] != bytes2[i]) {
				throw new Exception(String.format("Mismatch at offset %d", i));
			}
		}
	}
	
	// Test
	public static void main(String[] args) {
		// Call main() of the message classes
        
		CancelOrderMessage.main(args);
		ClientHeartbeat.main(args);
		EndOfSession.main(args);
		ErrorNotification.main(args);
		InstrumentDirectory.main(args);
		InstrumentDirectoryRequest.main(args);
		LoginAccepted.main(args);
		LoginRejected.main(args);
		LoginRequest.main(args);
		LogoutRequest.main(args);
		MarketDataSubscribeRequest.main(args);
		MarketDataUnsubscribeRequest.main(args);
		MarketSnapshotMessage.main(args);
		MarketSnapshotRequest.main(args);
		ModifyOrderMessage.main(args);
		NewOrderMessage.main(args);
		ServerHeartbeat.main(args);
		TickerMessage.main(args);
		TickerSubscribeRequest.main(args);
		TickerUnsubscribeRequest.main(args);
	}

	public static void println(String s) {
		System.out.println(s);
	}
	
	public static void println() {
		System.out.println();
	}
}
