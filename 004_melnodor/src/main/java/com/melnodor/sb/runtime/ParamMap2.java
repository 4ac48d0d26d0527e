package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for a list of parameter name-value pairs, with optional aux values.
 * Names, values and auxes are held in parallel arrays.
 */
public final class ParamMap2 {
	private final LocatedString [] names;
	private final LocatedString [] values;
	private final LocatedString [] auxes;
	private final String valueName;

	public ParamMap2(String valueName_, LocatedString [] names_, LocatedString [] values_, LocatedString [] auxes_) {
		// The arrays are kept, not copied, so later changes by the caller show through.
		names = names_;
		values = values_;
		auxes = auxes_;
		valueName = valueName_;
		// Only names and values must match in length. The auxes array is not checked and may be
		// null, as getMap in ParamMultiMap2 passes.
		if (names.length != values.length)
			throw new IllegalArgumentException(Msg.format("names and values are different lengths"));
	}

	/** Get the name of the Nth parameter in this list. */
	public LocatedString getKey(int i) {
		return names[i];
	}

	/** Get the value of the Nth parameter in this list. */
	public LocatedString getValue(int i) {
		return values[i];
	}

	public LocatedString getAux(int i) {
		return auxes[i];
	}

	public String getValueName() { 
		return valueName;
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
	
	public Map<LocatedString,LocatedString> toMap() {
		Map<LocatedString,LocatedString> map = new LinkedHashMap<LocatedString,LocatedString>();
		// A repeated name keeps its first position but takes the later value, so the map can be
		// smaller than size().
		for (int i = 0; i < names.length; i++)
			map.put(names[i], values[i]);
		return map;
	}

	public List<LocatedString> values() {
		return Arrays.asList(values);
	}

	public List<LocatedString> auxes() {
		return Arrays.asList(auxes);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(valueName);
		result.append("[");
		for (int i = 0; i < names.length; i++) {
			if (i > 0)
				result.append(",");
			result.append(names[i]);
			result.append("->");
			result.append(values[i]);
		}
		result.append("]");
		return result.toString();
	}
}
