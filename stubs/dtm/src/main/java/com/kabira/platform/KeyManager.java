// Stand-in for the host platform's KeyManager: creates key queries over a managed class or a
// dynamic type, and gives access to an object's key values.
package com.kabira.platform;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class KeyManager<T> {
	static {
		// the node comes up before a subclass reads its facts
		SharedMemory.nodeName();
	}

	public KeyManager() {
	}

	public KeyQuery<T> createKeyQuery(Class<T> type, String keyName) {
		return new KeyQuery<>(KeyIndex.forClass(type, keyName));
	}

	/** A query on a key of the dynamic type {@code typeName} (see TypeDescriptor). */
	public KeyQuery<T> createKeyQuery(String typeName, String keyName) {
		return new KeyQuery<>(KeyIndex.forType(typeName, keyName));
	}

	/** The values of an object's key, in key field order, as bytes. */
	public static byte[] getKeyData(Object object, String keyName) {
		KeyIndex key = object instanceof ManagedObject ? KeyIndex.forType(((ManagedObject) object).type, keyName)
				: KeyIndex.forClass(object.getClass(), keyName);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			for (Object v : key.values(object)) {
				if (v == null) {
					out.writeByte(0);
				} else if (v instanceof byte[]) {
					out.write((byte[]) v);
				} else if (v instanceof Double || v instanceof Float) {
					out.writeDouble(((Number) v).doubleValue());
				} else if (v instanceof Number) {
					out.writeLong(((Number) v).longValue());
				} else if (v instanceof Boolean) {
					out.writeBoolean((Boolean) v);
				} else {
					out.writeUTF(v.toString());
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Brings the indexes of an object up to date after mutable key fields changed: the object is
	 * (still) in its extent and its unique keys are checked.
	 */
	public static void updateIndexes(Object object) {
		SharedMemory.register(object);
		KeyIndex.checkUnique(object);
	}
}
