/*
 * Defines the numeric codes used on the feed as enums, each holding an int that value() narrows to
 * a short for the little-endian packet buffers built by the packet classes. Three of the enums map
 * a raw number back to a constant through a switch over private constants that mirror the
 * constructor arguments, and any number not listed falls back to the undefined constant.
 */
package com.melnodor.sb.adapter.morningstar.ipfeed;

public interface IPFeedTypes {

	/**
	 * Written as a short directly after the eight-byte header in control packets, for example
	 * FUNCTION as 2.
	 */
	public enum TCPIP_CONTROL_CODE {

		// TCPIP_CONTROL_CODE enum
		UNDEF(0), COMMAND(1), FUNCTION(2), ADMIN(3), REPLY(4);

		// Private integer values for the CONTROL_CODE enum.
		private static final int TCPIP_CONTROL_UNDEF_VALUE = 0;
		private static final int TCPIP_CONTROL_COMMAND_VALUE = 1;
		private static final int TCPIP_CONTROL_FUNCTION_VALUE = 2;
		private static final int TCPIP_CONTROL_ADMIN_VALUE = 3;
		private static final int TCPIP_CONTROL_REPLY_VALUE = 4;

		// The integer value corresponding to the control enum value.
		private int value = 0;

		private TCPIP_CONTROL_CODE(int value) {
			this.value = value;
		}

		/**
		 * The narrowing through Integer.shortValue keeps every value unchanged because all codes
		 * fit in 16 bits.
		 */
		public short value() {
			return Integer.valueOf(value).shortValue();
		}

		/**
		 * Overloads the implicit valueOf(String) with a numeric lookup; for example 4 returns
		 * REPLY and 7 returns UNDEF.
		 */
		public static TCPIP_CONTROL_CODE valueOf(int value) {
			switch (value) {
			case TCPIP_CONTROL_UNDEF_VALUE:
				return UNDEF;
			case TCPIP_CONTROL_COMMAND_VALUE:
				return COMMAND;
			case TCPIP_CONTROL_FUNCTION_VALUE:
				return FUNCTION;
			case TCPIP_CONTROL_ADMIN_VALUE:
				return ADMIN;
			case TCPIP_CONTROL_REPLY_VALUE:
				return REPLY;
			default:
				return UNDEF;
			}
		}
	}

	/**
	 * Undefined is 1 here rather than 0, so a zero read back for this code is not Undef but falls
	 * to the default branch; function packets write this code after the control code.
	 */
	public enum TCPIP_FUNC_CODE {

		// TCPIP_FUNC_CODE enum
		Undef(1), TApiInitialize(2), TApiShutDown(3), TApiGetVersion(4), TApiSetMarketFlag(
				5), TApiSetNewsFlag(6), TApiSetMessageFlag(7), TApiSetSecurityFlag(
				8), TApiSetFieldFlag(9);

		// Private integer values for the FUNC_CODE enum.
		private static final int TCPIP_FUNC_Undef_VALUE = 1;
		private static final int TCPIP_FUNC_TApiInitialize_VALUE = 2;
		private static final int TCPIP_FUNC_TApiShutDown_VALUE = 3;
		private static final int TCPIP_FUNC_TApiGetVersion_VALUE = 4;
		private static final int TCPIP_FUNC_TApiSetMarketFlag_VALUE = 5;
		private static final int TCPIP_FUNC_TApiSetNewsFlag_VALUE = 6;
		private static final int TCPIP_FUNC_TApiSetMessageFlag_VALUE = 7;
		private static final int TCPIP_FUNC_TApiSetSecurityFlag_VALUE = 8;
		private static final int TCPIP_FUNC_TApiSetFieldFlag_VALUE = 9;

		// The integer value corresponding to the function enum value.
		private int value = 1;

		private TCPIP_FUNC_CODE(int value) {
			this.value = value;
		}

		public short value() {
			return Integer.valueOf(value).shortValue();
		}

		/**
		 * This lookup is an instance method, so it is called on an existing constant; inputs such
		 * as 0 or 10 return Undef.
		 */
		public TCPIP_FUNC_CODE valueOf(short value) {
			// The int case constants are compile-time values within short range, which a switch on
			// a short requires.
			switch (value) {
			case TCPIP_FUNC_Undef_VALUE:
				return Undef;
			case TCPIP_FUNC_TApiInitialize_VALUE:
				return TApiInitialize;
			case TCPIP_FUNC_TApiShutDown_VALUE:
				return TApiShutDown;
			case TCPIP_FUNC_TApiGetVersion_VALUE:
				return TApiGetVersion;
			case TCPIP_FUNC_TApiSetMarketFlag_VALUE:
				return TApiSetMarketFlag;
			case TCPIP_FUNC_TApiSetNewsFlag_VALUE:
				return TApiSetNewsFlag;
			case TCPIP_FUNC_TApiSetMessageFlag_VALUE:
				return TApiSetMessageFlag;
			case TCPIP_FUNC_TApiSetSecurityFlag_VALUE:
				return TApiSetSecurityFlag;
			case TCPIP_FUNC_TApiSetFieldFlag_VALUE:
				return TApiSetFieldFlag;
			default:
				return Undef;
			}
		}

	}

	/**
	 * Has no reverse lookup, so only the constant-to-number direction through value() is
	 * available.
	 */
	public enum TCPIP_CTADMIN_CODE {
		FracToDouble(1), NoFracToDouble(2);
		private static final int TCPIP_CTADMIN_FracToDouble_VALUE = 1;
		private static final int TCPIP_CTADMIN_NoFracToDouble_VALUE = 2;
		private int value = 2;

		private TCPIP_CTADMIN_CODE(int value) {
			this.value = value;
		}

		public short value() {
			return Integer.valueOf(value).shortValue();
		}
	}

	/**
	 * Written as the second short of the packet header; control packets set CONTROL, which is 3.
	 */
	public enum TCPIP_PACKET_TYPE {
		UNDEF(0), DATA(1), KEEPALIVE(2), CONTROL(3), BLOCK(4);

		private static final int TCPIP_PACKET_TYPE_UNDEF_VALUE = 0x0000;
		private static final int TCPIP_PACKET_TYPE_DATA_VALUE = 0x0001;
		private static final int TCPIP_PACKET_TYPE_KEEPALIVE_VALUE = 0x0002;
		private static final int TCPIP_PACKET_TYPE_CONTROL_VALUE = 0x0003;
		private static final int TCPIP_PACKET_TYPE_BLOCK_VALUE = 0x0004;
		private int value = 0;

		private TCPIP_PACKET_TYPE(int value) {
			this.value = value;
		}

		public short /* uint16_t */value() {
			return Integer.valueOf(value).shortValue();
		}

		/**
		 * For example 2 returns KEEPALIVE, while any value above 4 or below 0 returns UNDEF.
		 */
		public static TCPIP_PACKET_TYPE valueOf(int value) {
			switch (value) {
			case TCPIP_PACKET_TYPE_UNDEF_VALUE:
				return UNDEF;
			case TCPIP_PACKET_TYPE_DATA_VALUE:
				return DATA;
			case TCPIP_PACKET_TYPE_KEEPALIVE_VALUE:
				return KEEPALIVE;
			case TCPIP_PACKET_TYPE_CONTROL_VALUE:
				return CONTROL;
			case TCPIP_PACKET_TYPE_BLOCK_VALUE:
				return BLOCK;
			default:
				return UNDEF;
			}
		}
	}

}
