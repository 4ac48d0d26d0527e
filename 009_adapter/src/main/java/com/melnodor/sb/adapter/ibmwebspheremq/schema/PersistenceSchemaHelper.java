/*
 * Converts an MQ message's persistence code to and from a nested tuple holding the raw code plus
 * three booleans, one each for codes 0, 1 and 2. populateTuple writes into the outer tuple's
 * Persistence field, while populateMessage takes the nested tuple itself.
 */
package com.melnodor.sb.adapter.ibmwebspheremq.schema;

import com.ibm.mq.MQMessage;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

public class PersistenceSchemaHelper {
	public static final String FIELD_NAME_VALUE = "Value";
	public static final String FIELD_NAME_PERSISTENT = "Persistent";
	public static final String FIELD_NAME_NOT_PERSISTENT = "NotPersistent";
	public static final String FIELD_NAME_PERSISTENCE_AS_Q_DEF = "PersistenceAsQDef";

	public static Schema createSchema()
	{
		return new Schema(null, new Field[] {
				new Field(FIELD_NAME_VALUE, CompleteDataType.forInt()),
				new Field(FIELD_NAME_PERSISTENT, CompleteDataType.forBoolean()),
				new Field(FIELD_NAME_NOT_PERSISTENT, CompleteDataType.forBoolean()),
				new Field(FIELD_NAME_PERSISTENCE_AS_Q_DEF, CompleteDataType.forBoolean()),
		});
	}

	public static void setField(Tuple tuple, String fieldName, Object value)
	{
		MetadataSchemaHelper.setField(tuple, fieldName, value);
	}

	public static void populateTuple(MQMessage msg, Tuple tuple) {
		if (tuple.getSchema().hasField(MetadataSchemaHelper.FIELD_NAME_PERSISTENCE)) {
			try {
				Tuple persistenceTuple = tuple.getSchema().getField(MetadataSchemaHelper.FIELD_NAME_PERSISTENCE).getSchema().createTuple();
				int value = msg.persistence;
				setField(persistenceTuple, FIELD_NAME_VALUE, value);
				// For codes 0 to 2 exactly one flag is true: 1 gives Persistent true and the other
				// two false. Any other code leaves all three false.
				setField(persistenceTuple, FIELD_NAME_PERSISTENT, value == 1);
				setField(persistenceTuple, FIELD_NAME_NOT_PERSISTENT, value == 0);
				setField(persistenceTuple, FIELD_NAME_PERSISTENCE_AS_Q_DEF, value == 2);
				// setTuple is called directly because the Persistence field was already confirmed
				// above.
				tuple.setTuple(MetadataSchemaHelper.FIELD_NAME_PERSISTENCE, persistenceTuple);
			} catch (TupleException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean hasValue(Tuple tuple, String name) {
		try {
			return tuple.getSchema().hasField(name) && !tuple.isNull(name);
		} catch (TupleException e) {
		}
		return false;		
	}

	public static void populateMessage(Tuple tuple, MQMessage msg) throws Exception {
		// Value wins over the flags when both are present. Otherwise the first true flag in the
		// order NotPersistent, Persistent, PersistenceAsQDef decides, and with none true msg is
		// left unchanged.
		if (hasValue(tuple, FIELD_NAME_VALUE)) {
			int value = tuple.getInt(FIELD_NAME_VALUE);
			// Only bits 0 and 1 may be set, so 0 to 3 pass, while 4 or any negative number throws.
			if ((value & ~3) != 0) {
				throw new Exception(String.format("Invalid persistence value: %d", value));
			}
			msg.persistence = tuple.getInt(FIELD_NAME_VALUE);
		} else if (hasValue(tuple, FIELD_NAME_NOT_PERSISTENT) && tuple.getBoolean(FIELD_NAME_NOT_PERSISTENT)) {
			msg.persistence = 0;
		} else if (hasValue(tuple, FIELD_NAME_PERSISTENT) && tuple.getBoolean(FIELD_NAME_PERSISTENT)) {
			msg.persistence = 1;
		} else if (hasValue(tuple, FIELD_NAME_PERSISTENCE_AS_Q_DEF) && tuple.getBoolean(FIELD_NAME_PERSISTENCE_AS_Q_DEF)) {
			msg.persistence = 2;
		}
	}
}
