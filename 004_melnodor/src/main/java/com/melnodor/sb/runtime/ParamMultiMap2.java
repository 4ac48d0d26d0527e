package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Object to hold user-specified multi-maps with keys shared across the
 * entire multi-map.
 */
public final class ParamMultiMap2 {
	private final LocatedString [] names;
	private final Map<String,LocatedString> [] values;

    @SuppressWarnings("unchecked")
	ParamMultiMap2(LocatedString [] names_, Map<String,LocatedString> [] values_) {
		// The arrays are kept, not copied, and must have the same length. The value maps are the
		// same objects that toMap and values() hand out.
		names = names_;
		values = values_;
		if (names.length != values.length)
			throw new IllegalArgumentException(Msg.format("names and values are different lengths"));
	}

	/** Get the name of the Nth parameter in this list. */
	public LocatedString getKey(int i) {
		return names[i];
	}

	/**
	 * Check whether all value maps in this multimap contain the given key.
	 */
	public boolean hasTag(String key) {
		// With no entries this returns true for any key.
		for (int i = 0; i < size(); i++)
			if (!hasTag(i, key))
				return false;
		return true;
	}

	/** Check whether the Nth parameter in this list has the given tag. */
	public boolean hasTag(int i, String key) {
		return values[i].containsKey(key);
	}

	/** Get the value of the given tag for the Nth parameter in this list. */
	public LocatedString getValue(int i, String key) {
		LocatedString ret = values[i].get(key);
		if (ret == null)
			throw new IllegalArgumentException(Msg.format("No tag {0} in the multimap", key));
		return ret;
	}

	/** Get the value of the given tag for the Nth parameter in this list. */
	public LocatedString getValue(int i, String key, String dfl) {
		LocatedString ret = values[i].get(key);
		if (ret == null)
			return LocatedString.wrap(dfl);
		return ret;
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public List<LocatedString> keys() {
		return Arrays.asList(names);
	}

	public int size() {
		return names.length;
	}
	
	public Map<LocatedString,Map<String,LocatedString>> toMap() {
		Map<LocatedString,Map<String,LocatedString>> map = new LinkedHashMap<LocatedString,Map<String,LocatedString>>();
		for (int i = 0; i < names.length; i++)
			map.put(names[i], values[i]);
		return map;
	}

	public List<Map<String,LocatedString>> values() {
		return Arrays.asList(values);
	}

	/**
	 * Convert a tag from a multi-map to a ParamMap2.
	 */
	public ParamMap2 getMap(String tagName) {
		// Every entry must carry tagName, or getValue throws part-way through. Call
		// hasTag(tagName) first for optional tags. The auxes of the result are null.
		LocatedString [] tagValues = new LocatedString[size()];
		for (int i = 0; i < size(); i++)
			tagValues[i] = getValue(i, tagName);
		return new ParamMap2(tagName, names, tagValues, null);
	}

}
