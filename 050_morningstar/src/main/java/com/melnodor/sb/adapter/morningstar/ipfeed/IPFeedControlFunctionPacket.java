package com.melnodor.sb.adapter.morningstar.ipfeed;

import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_CONTROL_CODE;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_FUNC_CODE;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class IPFeedControlFunctionPacket extends IPFeedControlPacket {

	/**
	 * 2 bytes for the control code (uint16 = short) plus 2 bytes for the
	 * TCPIP_FUNC_CODE value (uint16 = short).
	 */
	public static final int PACKET_SIZE = 4;

	/**
	 * Undef goes on the wire as 1, not 0.
	 */
	private TCPIP_FUNC_CODE functionCode = TCPIP_FUNC_CODE.Undef;
	private IPFeedPacket parameters = null;

	/**
	 * Creates a function control packet for the given function code.
	 */
	public IPFeedControlFunctionPacket(TCPIP_FUNC_CODE functionCode) {
		super(TCPIP_CONTROL_CODE.FUNCTION);
		setFunctionCode(functionCode);
	}

	/**
	 * @return the functionCode
	 */
	public TCPIP_FUNC_CODE getFunctionCode() {
		return functionCode;
	}

	/**
	 * @param functionCode
	 *            the functionCode to set
	 */
	public void setFunctionCode(TCPIP_FUNC_CODE functionCode) {
		this.functionCode = functionCode;
	}

	/**
	 * @return the parameters
	 */
	public IPFeedPacket getParameters() {
		return parameters;
	}

	/**
	 * @param parameters
	 *            the parameters to set
	 */
	public void setParameters(IPFeedPacket parameters) {
		this.parameters = parameters;
	}

	@Override
	public ByteBuffer convertToByteBuffer() {
		// 12 bytes are the 8-byte header plus the 2-byte control code and the 2-byte function
		// code. With TApiInitialize parameters the size is 12 + 52 = 64, and with set-flag
		// parameters it is 12 + 8 = 20. The size must be set before the header copies it and
		// before the buffer is allocated.
		setSize(12 + (parameters != null ? parameters.getSize() : 0));
		// The header writes this size minus PACKET_PADDING, so 64 goes out as 62.
		getHeader().setSize(getSize());
		ByteBuffer buffer = ByteBuffer.allocate(this.getSize());
		buffer.order(BYTE_ORDER);

		// Header
		ByteBuffer headerBuffer = getHeader().convertToByteBuffer();
		// The field order here is the wire order: header, then control code, then function code,
		// then parameters.
		buffer.put(headerBuffer);
		// Control code and function code
		buffer.putShort(this.getControlCode().value());
		buffer.putShort(this.getFunctionCode().value());

		if (parameters != null) {
			ByteBuffer paramBuffer = parameters.convertToByteBuffer();
			// The parameter buffer must come back flipped, because put copies only its remaining
			// bytes. Without parameters the packet is the 12 fixed bytes.
			buffer.put(paramBuffer);
		}
		// Flipping lets the caller read from position 0 up to the bytes written.
		buffer.flip();
		return buffer;
	}

	/**
	 * Parameters for the flag-setting functions: flagId then flagValue, each a 32-bit
	 * little-endian int, 8 bytes in all.
	 */
	public static class IPFeedControlFunction_TApiSetFlagParams extends
			IPFeedPacket {
		/**
		 * Two 32 bit int parameters.
		 */
		public static final int PACKET_SIZE = 8;
		/**
		 * intParam [32 bits]
		 */
		private int flagId = 0;

		/**
		 * intParam [32 bits]
		 */
		private int flagValue = 0;

		public IPFeedControlFunction_TApiSetFlagParams() {
			setSize(PACKET_SIZE);
		}

		/**
		 * @return the flagId
		 */
		public int getFlagId() {
			return flagId;
		}

		/**
		 * @param flagId
		 *            the flagId to set
		 */
		public void setFlagId(int flagId) {
			this.flagId = flagId;
		}

		/**
		 * @return the flagValue
		 */
		public int getFlagValue() {
			return flagValue;
		}

		/**
		 * @param flagValue
		 *            the flagValue to set
		 */
		public void setFlagValue(int flagValue) {
			this.flagValue = flagValue;
		}

		@Override
		public ByteBuffer convertToByteBuffer() {
			ByteBuffer buffer = ByteBuffer.allocate(getSize());
			buffer.order(BYTE_ORDER);
			buffer.putInt(flagId);
			buffer.putInt(flagValue);
			buffer.flip();
			return buffer;
		}

	}

	public static class IPFeedControlFunction_TApiInitializeParams extends
			IPFeedPacket {

		/**
		 * Size of
		 * {@link IPFeedControlFunction_TApiInitializeParams#maxSize} 4 bytes.
		 * Size of
		 * {@link IPFeedControlFunction_TApiInitializeParams#useBroadcastApi}
		 * 4 bytes. Size of
		 * {@link IPFeedControlFunction_TApiInitializeParams#useCompression} 4
		 * bytes. Size of {@link IPFeedControlFunction_TApiInitializeParams#account}
		 * 20 single byte ASCII chars = 20. Size of
		 * {@link IPFeedControlFunction_TApiInitializeParams#password} 20 single
		 * byte ASCII chars = 20.
		 * 
		 * 52 total.
		 * */
		public static final int PACKET_SIZE = 52;

		/**
		 * The number of chars in
		 * {@link IPFeedControlFunction_TApiInitializeParams#account}.
		 */
		public static final int USER_SIZE = 20;
		/**
		 * The number of chars in
		 * {@link IPFeedControlFunction_TApiInitializeParams#password}.
		 */
		public static final int PASS_SIZE = 20;
		private int maxSize = 0;
		private int useBroadcastApi = 0;
		private int useCompression = 0;
		private char account[] = new char[USER_SIZE];
		private char password[] = new char[PASS_SIZE];

		public IPFeedControlFunction_TApiInitializeParams() {
			setSize(PACKET_SIZE);
		}

		/**
		 * @return the maxSize
		 */
		public int getMaxSize() {
			return maxSize;
		}

		/**
		 * @param maxSize
		 *            the maxSize to set
		 */
		public void setMaxSize(int maxSize) {
			this.maxSize = maxSize;
		}

		/**
		 * @return the {@link IPFeedControlFunction_TApiInitializeParams#useBroadcastApi}
		 */
		public int getUseBroadcastApi() {
			return useBroadcastApi;
		}

		/**
		 * @param useBroadcastApi
		 *            the useBroadcastApi to set
		 */
		public void setUseBroadcastApi(int useBroadcastApi) {
			this.useBroadcastApi = useBroadcastApi;
		}

		/**
		 * @return the useCompression
		 */
		public int getUseCompression() {
			return useCompression;
		}

		/**
		 * @param useCompression
		 *            the useCompression to set
		 */
		public void setUseCompression(int useCompression) {
			this.useCompression = useCompression;
		}

		/**
		 * This returns the live array, so writes through it change what gets serialized.
		 */
		public char[] getAccount() {
			return account;
		}

		/**
		 * @param account
		 *            The account to set at the given index of the char[].
		 * @param index
		 *            The index that should be used to set the account in the
		 *            char[] instance variable.
		 */
		public void setAccountCharAtIndex(int index, char account) {
			// Index must be 0 to USER_SIZE - 1, or an ArrayIndexOutOfBoundsException is thrown.
			this.account[index] = account;
		}

		public char[] getPassword() {
			return password;
		}

		/**
		 * @param password
		 *            The password to set at the given index of the char[].
		 * @param index
		 *            The index that should be used to set the password in the
		 *            char[] instance variable.
		 */
		public void setPasswordCharAtIndex(int index, char password) {
			// Index must be 0 to PASS_SIZE - 1, or an ArrayIndexOutOfBoundsException is thrown.
			this.password[index] = password;
		}

		@Override
		public ByteBuffer convertToByteBuffer() {
			ByteBuffer buffer = ByteBuffer.allocate(getSize());
			buffer.order(BYTE_ORDER);
			buffer.putInt(maxSize);
			buffer.putInt(useBroadcastApi);
			buffer.putInt(useCompression);
			// Both fields are packed in one buffer so a single encode gives 40 bytes: 12 int bytes
			// + 40 = PACKET_SIZE 52.
			CharBuffer charbuffer = CharBuffer.allocate(USER_SIZE + PASS_SIZE);
			charbuffer.put(account);
			charbuffer.put(password);
			charbuffer.flip();
			// US-ASCII keeps one byte per char, and Charset.encode replaces unmappable chars
			// rather than failing. The 52-byte total therefore holds for any content.
			buffer.put(Charset.forName(STRING_ENCODING).encode(charbuffer));
			buffer.flip();
			return buffer;
		}

	}

}
