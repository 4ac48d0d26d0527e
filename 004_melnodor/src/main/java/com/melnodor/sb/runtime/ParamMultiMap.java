package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Object to hold user-specified multi-maps with keys shared across the
 * entire multi-map.
 */
public final class ParamMultiMap implements LocatedItem {
	private final LocatedString [] names;
	private final LocatedStringMap [] values;

	public ParamMultiMap(LocatedString [] names_, LocatedStringMap [] values_) {
		// The arrays are kept, not copied, and must have the same length.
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
		// An empty multimap reports true for any key.
		for (int i = 0; i < size(); i++)
			if (!hasTag(i, key))
				return false;
		return true;
	}

	/** Check whether the Nth parameter in this list has the given tag. */
	public boolean hasTag(int i, String key) {
		return values[i].containsKey(LocatedString.wrap(key));
	}

	/** Get the value of the given tag for the Nth parameter in this list. */
	public LocatedString getValue(int i, String key) {
		// A missing tag throws instead of returning null. Use the three-argument form for optional
		// tags.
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
	
	public Map<LocatedString,Map> toMap() {
		Map<LocatedString,Map> map = new LinkedHashMap<LocatedString,Map>();
		for (int i = 0; i < names.length; i++)
			map.put(names[i], values[i]);
		return map;
	}

	public List values() {
		return Arrays.asList(values);
	}

	/**
	 * Convert a tag from a multi-map to a ParamMap.
	 */
	public ParamMap getMap(String tagName) {
		// Every entry must carry tagName, or getValue throws part-way through. Check
		// hasTag(tagName) first if the tag is optional. The result has no auxes.
		LocatedString [] tagValues = new LocatedString[size()];
		for (int i = 0; i < size(); i++)
			tagValues[i] = getValue(i, tagName);
		return new ParamMap(tagName, names, tagValues, null);
	}

    public Location getLocation() {
        // The location spans every name and every value map.
        return Location.superSet(Location.superSet(names), Location.superSet(values));
    }
}
