/*
 * Declares five fixed record schemas as static constants, each built once when the class loads
 * from an ordered list of named, typed fields. Code that reads or writes fields by position
 * depends on this order, so inserting or reordering fields shifts every later index.
 */
package sb._system_;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

public final class Schemas_1572996319829_32 {
	public static final class Schemas0 {
		/**
		 * Eight fields: inputPort is the only int, and time, the last field, is a timestamp.
		 */
		public static final Schema _47_F_C33_C8_B58_B573_F1_F6_B3_F_E2_C624_E_A70_ = new Schema(null, null, new Field[] { new Field("description", null, CompleteDataType
				.forString()), new Field("originalTuple", null, CompleteDataType.forString()), new Field("operatorName", null,
				CompleteDataType.forString()), new Field("inputPort", null, CompleteDataType.forInt()), new Field("nodeName", null,
				CompleteDataType.forString()), new Field("type", null, CompleteDataType.forString()), new Field("action", null,
				CompleteDataType.forString()), new Field("time", null, CompleteDataType.forTimestamp()) });

		/**
		 * Five fields: a string subsystem, an int id, then three strings param0 to param2.
		 */
		public static final Schema _3_B_E234224_A_E_A5438_D41_D_C_A1_A_E5_C8_A935_ = new Schema(null, null, new Field[] { new Field("subsystem", null, CompleteDataType
				.forString()), new Field("id", null, CompleteDataType.forInt()), new Field("param0", null, CompleteDataType.forString()),
				new Field("param1", null, CompleteDataType.forString()),
				new Field("param2", null, CompleteDataType.forString()) });

		/**
		 * Three fields pairing a connection id with a boolean connect flag and a timestamp.
		 */
		public static final Schema __A6_A_E_A2_F0_B59357_E3_C04_C33831_B17_D04_D_ = new Schema(null, null, new Field[] { new Field("connectionid", null,
				CompleteDataType.forString()), new Field("connect", null, CompleteDataType.forBool()),
				new Field("time", null, CompleteDataType.forTimestamp()) });

		/**
		 * Same leading connectionid as the previous schema, plus two path strings and a boolean
		 * subscribe flag before the timestamp.
		 */
		public static final Schema _078_D99_F663_C_D16_B5_F31565_A6_B_C8131_F8_ = new Schema(null, null, new Field[] { new Field("connectionid", null,
				CompleteDataType.forString()), new Field("path", null, CompleteDataType.forString()), new Field("logicalPath", null,
				CompleteDataType.forString()), new Field("subscribe", null, CompleteDataType.forBool()),
				new Field("time", null, CompleteDataType.forTimestamp()) });

		/**
		 * Mixes ints, a long value and strings, and ends with time, as four of the five schemas
		 * here do.
		 */
		public static final Schema _207_E43_E04_D_B5733_E895_C3_A_B2_D5837_E9_A_ = new Schema(null, null, new Field[] { new Field("cycle", null, CompleteDataType.forInt()),
				new Field("what", null, CompleteDataType.forString()), new Field("name", null, CompleteDataType.forString()),
				new Field("index", null, CompleteDataType.forInt()), new Field("value", null, CompleteDataType.forLong()),
				new Field("status", null, CompleteDataType.forString()), new Field("time", null, CompleteDataType.forTimestamp()) });
	}
}
