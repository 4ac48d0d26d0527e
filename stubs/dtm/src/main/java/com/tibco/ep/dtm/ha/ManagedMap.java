// Stand-in for the host platform's ManagedMap: named maps of string keys to string values owned by
// a managed object, each entry a managed object found by (owner, map name, key).
package com.tibco.ep.dtm.ha;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

@Managed
@KeyList(keys = {
		@Key(name = "ByOwnerMapKey", fields = { "owner", "mapName", "key" }, unique = true, ordered = true),
		@Key(name = "ByOwnerMap", fields = { "owner", "mapName" }, unique = false, ordered = true) })
public class ManagedMap {
	private final String owner;
	private final String mapName;
	private final String key;
	private String value;

	private ManagedMap(@KeyField(fieldName = "owner") String owner, @KeyField(fieldName = "mapName") String mapName,
			@KeyField(fieldName = "key") String key, @KeyField(fieldName = "value") String value) {
		this.owner = owner;
		this.mapName = mapName;
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/** The entry of {@code owner}'s map {@code mapName} for {@code key}, created or set to {@code value}. */
	public static ManagedMap getOrCreate(Object owner, String mapName, String key, String value) {
		KeyQuery<ManagedMap> kq = query("ByOwnerMapKey", owner, mapName, key);
		KeyFieldValueList values = new KeyFieldValueList();
		values.add("value", value);
		ManagedMap entry = kq.getOrCreateSingleResult(LockMode.WRITELOCK, values);
		entry.value = value;
		return entry;
	}

	/** The entry, or null. */
	public static ManagedMap get(Object owner, String mapName, String key) {
		return query("ByOwnerMapKey", owner, mapName, key).getSingleResult(LockMode.READLOCK);
	}

	/** All entries of the map, in key order. */
	public static Iterable<ManagedMap> getAll(Object owner, String mapName) {
		return query("ByOwnerMap", owner, mapName, null).getResults(LockMode.READLOCK);
	}

	/** The map as "key=value" pairs separated by commas. */
	public static String getAllAsString(Object owner, String mapName) {
		StringBuilder sb = new StringBuilder();
		for (ManagedMap m : getAll(owner, mapName)) {
			sb.append(sb.length() == 0 ? "" : ", ").append(m.key).append('=').append(m.value);
		}
		return sb.toString();
	}

	/** The map's keys separated by commas. */
	public static String getKeysAsString(Object owner, String mapName) {
		StringBuilder sb = new StringBuilder();
		for (ManagedMap m : getAll(owner, mapName)) {
			sb.append(sb.length() == 0 ? "" : ", ").append(m.key);
		}
		return sb.toString();
	}

	private static KeyQuery<ManagedMap> query(String keyName, Object owner, String mapName, String key) {
		KeyQuery<ManagedMap> kq = new KeyManager<ManagedMap>().createKeyQuery(ManagedMap.class, keyName);
		KeyFieldValueList fields = new KeyFieldValueList();
		fields.add("owner", ManagedObject.objectToReference(owner));
		fields.add("mapName", mapName);
		if (key != null) {
			fields.add("key", key);
		}
		kq.defineQuery(fields);
		return kq;
	}

	@Override
	public String toString() {
		return mapName + "[" + key + "]=" + value;
	}
}
