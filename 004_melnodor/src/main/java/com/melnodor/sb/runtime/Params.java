package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The raw parameters to an operator.
 * 
 */
@SuppressWarnings("all")
public class Params implements LocatedItem {
	/**
	 * This is a TreeMap, so iteration, toString and getMap follow the LocatedString ordering, not
	 * insertion order.
	 */
	private final LocatedStringMap params = LocatedStringMap.getInstanceWithParticularKindOfMap(new TreeMap<LocatedString,LocatedString>());
	
	private Location loc;
	
	/**
	 * Create empty parameters
	 */
	public Params() {
		this(Location.NOWHERE);
		
	}
	
	public Params(Location loc_) {
		loc = loc_;
	}
	
	/**
	 * Create new parameters from the given parameter Map. All entries of the
	 * Map are added. This will not fail on any duplicate parameters.
	 */
	public Params(Map<LocatedString,LocatedString> paramMap) {
		this.params.putAll(paramMap);
		// The location spans all of the given keys.
		this.loc = Location.superSet(paramMap.keySet());
	}
	
	/**
	 * Create new parameters as a copy of the given parameters. The {@link Location}
	 * associated with the given parameters is used for this instance as well. A copy of 
	 * the parameters will be made.
	 */
	public Params(Params other) {
		setParams(other);
	}
	
	/**
	 * Add all the params with the given tag name from the given Element,
	 * not setting the Location
	 */
	public Params(Element paramContainer_, String tagname) throws StreamBaseException {
		// loc is never assigned here, so getLocation returns null for objects built by this
		// constructor alone.
		addParams(paramContainer_, tagname);
	}
	
	/**
	 * Add all the "param" params from the given Element,
	 * also setting the Location to the Element's location
	 */
	public Params(Element paramContainer_) throws StreamBaseException {
		this(paramContainer_, "param");
		// This is assigned after this(...) returns, because the delegating call must come first.
		// If reading the params throws, no object results.
		this.loc = XmlLocation.forNode(paramContainer_);
	}
	
	public void setParams(Params param) {
		params.clear();				// remove all currently added params, then
		// Clearing first drops params absent from the source. The map itself is copied, but its
		// LocatedString entries are shared.
		params.putAll(param.params);	// add all of the new pairs
		this.loc = param.getLocation();;
	}
	
	/**
	 * Add all "param" params from the given Element and extend the Location
	 * to cover the Element.
	 */
	public void addParams(Element paramContainer_) throws StreamBaseException {
		addParams(paramContainer_, "param");
		// This widens the current location, read through getLocation, so that it includes the
		// element.
		this.loc = Location.superSet(this, XmlLocation.forNode(paramContainer_)); 
	}
	
	public boolean isEmpty() {
		return getMapReference().isEmpty();
	}
	
	public void assertEmpty() throws TypecheckException {
		if (! isEmpty())
			throw new TypecheckException(Location.superSet(getMapReference().keySet()), Msg.format("There was a problem upgrading the operator: found unrecognized parameters {0}", getMapReference().keySet()));
	}
	
	/**
	 * Add all Params from the given Element with tagName,
	 * skipping names that start with "gui:" or "gui."
	 * @param e Element that contains the param tags
	 * @param tagName custom param tag
	 * @throws StreamBaseException when a duplicate param is found
	 */
	public void addParams(Element e, String tagName) throws StreamBaseException {
		// getElementsByTagName matches descendants at any depth, in document order, not only
		// direct children.
		NodeList nl = e.getElementsByTagName(tagName);
		for (int i = 0; i < nl.getLength(); i++) {
			Element pelt = (Element) nl.item(i);
			LocatedString pname = Xml.attributeLoc(pelt, "name");
			LocatedString pvalue = Xml.attributeLoc(pelt, "value", Xml.REQUIRED);
			
			// Skipped names never reach the map, so they are never checked for duplicates.
			if (!pname.getString().startsWith("gui:") &&
					!pname.getString().startsWith("gui.")) {	
				// put returns the earlier value for a repeated name, including one added before
				// this call. By the time the exception is thrown, the later value has already
				// replaced it, and the earlier params from this element stay added.
				if (params.put(pname, pvalue) != null) {
					XmlLocation loc = XmlLocation.forNode(pelt);
					throw new StreamBaseException(loc, Msg.format(Messages.getString("App.DuplicateParameterException"), pname));
				}
			}
		}
	}

	/**
	 * Get a fresh copy of this parameter map.
	 */
	public Map<LocatedString,LocatedString> getMap() {
		// Changes to the returned map do not affect this object, unlike changes through
		// getMapReference.
		return new TreeMap<LocatedString,LocatedString>(params);
	}

	/**
	 * Get a direct reference to the internal params Map.
	 */
	public Map<LocatedString,LocatedString> getMapReference() {
		return params;
	}

	public Set<LocatedString> paramNames() {
		return params.keySet();
	}

	/**
	 * Check if this parameter exists.
	 * @param name the name of the parameter
	 * @return true if the parameter has been set
	 */
	public boolean hasParam(LocatedString name) {
		return params.containsKey(name);
	}
	
	/**
	 * Check if this parameter exists.
	 * @param name the name of the parameter
	 * @return true if the parameter has been set
	 */
	public boolean hasParam(String name) {
		return hasParam(LocatedString.wrap(name));
	}
	
	/** Returns the parameter with the given name. */
	public LocatedString param(String name) {
		return params.get(name);
	}

	/** Remove a parameter from this map. */
	public void removeParam(String name) {
		params.remove(name);
	}

	/** Add a parameter value to the map. */
	public LocatedString addParam(LocatedString name, LocatedString v) {
		return params.put(name, v);
	}

	/** Add a parameter value to the map. */
	public void addParam(String name, LocatedString v) {
		if (v != null)
			params.put(LocatedString.wrap(name, v.getLocation()), v);
		else
			params.put(LocatedString.wrap(name), v);
	}

	/** Add a parameter value to the map. */
	public void addParam(String name, String v, Location loc) {
		addParam(LocatedString.wrap(name, loc), LocatedString.wrap(v, loc));
	}

	/**
	 * <p>
	 * Adds a param given just the string that makes up the name=value pair.
	 * This method doesn't do any checking of either the name or the value, but will throw an 
	 * exception if the parameter is not of the form x=y.
	 * 
	 * @param keyValuePair - a string containing the data in param format x=y
	 * @throws StreamBaseException
	 */
	public void addParam(LocatedString keyValuePair) throws StreamBaseException {
		int sepIndex = keyValuePair.getString().indexOf("=");
		
		// The split is at the first '='. "a=b=c" gives a -> "b=c", and "a=" gives an empty value.
		// "=b" and "ab" are rejected.
		if (sepIndex <= 0) {
			// don't have a separator or the key value is an empty string 
			throw new StreamBaseException(Msg.format("Invalid parameter expected paramName=paramValue, got \"{0}\"", keyValuePair));
		}
		
		LocatedString key = keyValuePair.subSequence(0, sepIndex);
		LocatedString value = keyValuePair.subSequence(sepIndex + 1, keyValuePair.length());
		
		addParam(key, value);
	}
	
	public void addParam(String key, int v, Location loc) {
		addParam(key, String.valueOf(v), loc);
	}

	public void addParam(String key, long v, Location loc) {
		addParam(key, String.valueOf(v), loc);
	}

	public void addParam(String key, double v, Location loc) {
		addParam(key, String.valueOf(v), loc);
	}

	/** Rename a parameter in the map. */
	public void translateParam(LocatedString o, LocatedString n) {
		// The value is read before the old name is removed. Any existing entry under n is
		// overwritten.
		params.put(n, params.get(o));
		params.remove(o);
	}

	/** Rename a parameter in the map. */
	public void translateParam(String o, String n, Location loc) {
		translateParam(LocatedString.wrap(o), LocatedString.wrap(n, loc));
	}

	public void paramListPushFront(LocatedString name, LocatedString v) {
		int counter = 0;
		LocatedString prev = v;

		while (true) {
			// This shifts the list name.N one place up and puts v at its front: at name.0 if
			// present, else at name.1. With name.1=a and name.2=b, pushing v gives name.1=v,
			// name.2=a, name.3=b. Shifting stops at the first gap: with name.1=a and name.3=c, the
			// result is name.1=v, name.2=a, and name.3 is left untouched.
			LocatedString pname = LocatedString.wrap(name + "." + counter, name.getLocation());
			LocatedString tmp = param(pname.getString());
			if (tmp == null) {
				if (counter == 0) {
					++counter;
					continue;
				}
				addParam(pname, prev);
				break;
			}
			addParam(pname, prev);
			prev = tmp;
			++counter;
		}
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("App.Params{");
		boolean first = true;
		for (Map.Entry<LocatedString,LocatedString> e : params.entrySet()) {
			if (!first)
				s.append(", ");
			s.append(Util.quote(e.getKey()));
			s.append("->");
			s.append(Util.quote(e.getValue()));
			first = false;
		}
		s.append('}');
		return s.toString();
	}

	/**
	 * @return number of params in map
	 */
	public int getParamCount() {
		return params.size();
	}

	/**
	 * Remove the remainder of the parameters.
	 */
	public TreeMap<LocatedString,LocatedString> extractRemainder() {
		TreeMap<LocatedString,LocatedString> ret = new TreeMap<LocatedString,LocatedString>(getMapReference());
		// The copy is made before clearing, so the returned map stays filled while this one is
		// emptied.
		getMapReference().clear();
		return ret;
	}

	/* Each of the specific extract methods clear out the used parameters
	 * from the parameter Map as they're used. Do not mess with this. It's
	 * important. For the extract map methods don't use the key name itself
	 * as the human friendly name; throw something reasonable in there!
	 * A missing index 0 is skipped, so arrays may start at index 1.
	 */

	public ParamMultiMap extractMultiMap(String keyName, String [] requiredValues,
										 String [] optionalValues, int flags) throws TypecheckException {
		List<LocatedString> keys = new ArrayList<LocatedString>();
		List<LocatedStringMap> values = new ArrayList<LocatedStringMap>();

		int i = 0;
		while (true) {
			// Each used entry is removed here and in the loops below. The scan stops at the first
			// missing index after 0, so entries past a gap stay in the map for assertEmpty to
			// report, such as key.5 when key.4 is absent.
			LocatedString key = getMapReference().remove(keyName + "." + i);
			if (key == null) {
				if (i == 0) {
					i++;
					continue;
				}
				// With no entries at all, the flags decide through nothingWasProvided. If it
				// returns, an empty multimap is returned.
				if (keys.isEmpty())
					nothingWasProvided(flags, keyName);
				return new ParamMultiMap(keys.toArray(new LocatedString[0]),
									 values.toArray(new LocatedStringMap[0]));
			}

			LocatedStringMap valueMap = new LocatedStringMap();
			for (int j = 0; j < requiredValues.length; j++) {
				// A missing required value throws, but the key and any values already removed for
				// this and earlier indices stay removed.
				LocatedString value = getMapReference().remove(requiredValues[j] + "." + i);
				if (value == null)
					throw new TypecheckException(key, Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}", keyName, new Integer(i), requiredValues[j]));
				valueMap.put(LocatedString.wrap(requiredValues[j], value.getLocation()), value);
			}
			for (int j = 0; j < optionalValues.length; j++) {
				LocatedString value = getMapReference().remove(optionalValues[j] + "." + i);
				if (value != null)
					valueMap.put(LocatedString.wrap(optionalValues[j], value.getLocation()), value);
			}

			keys.add(key);
			values.add(valueMap);
			i++;
		}
	}


	/**
	 * Extract parallel key, value and aux arrays (keyName.i, valueName.i,
	 * auxName.i) into a ParamMap.
	 */
	public ParamMap extractTriMap(String keyName, String valueName, String auxName, int flags) throws TypecheckException {
		ArrayList<LocatedString> keys = new ArrayList<LocatedString>();
		ArrayList<LocatedString> values = new ArrayList<LocatedString>();
		ArrayList<LocatedString> auxes = new ArrayList<LocatedString>();

		int i = 0;
		while (true) {
			LocatedString key = getMapReference().remove(keyName + "." + i);
			if (key == null) {
				if (i == 0) {
					i++;
					continue;
				}
				if (keys.isEmpty())
					nothingWasProvided(flags, keyName);
				return new ParamMap(valueName, keys.toArray(new LocatedString[0]),
									 values.toArray(new LocatedString[0]),
									 auxes.toArray(new LocatedString[0]));
			}

			LocatedString value = getMapReference().remove(valueName + "." + i);
			if (value == null)
				throw new TypecheckException(key, Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}", keyName, new Integer(i), valueName));

			LocatedString aux = getMapReference().remove(auxName + "." + i);
			// Unlike a missing value, a missing aux is reported over the combined span of the key
			// and the value.
			if (aux == null)
				throw new TypecheckException(Location.superSet(key, value), Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}", keyName, new Integer(i), auxName));

			keys.add(key);
			values.add(value);
			auxes.add(aux);
			i++;
		}
	}

	public LocatedString extractString(String name, int flags) throws TypecheckException {
		LocatedString value = getMapReference().remove(name);
		if (value == null) {
			nothingWasProvided(flags, name);
			return null;
		}
		return value;
	}


	/**
	 * Extract the contents of an array of maps, where
	 * the map bodies are actually expressions that have names
	 * similar to the expression-name tag.
	 */
	public ParamMap extractExprMapArray(String name, int flags, String desc) throws TypecheckException {
		ArrayList<LocatedString> keys = new ArrayList<LocatedString>();
		ArrayList<LocatedString> values = new ArrayList<LocatedString>();

		for (int i=0; ; ++i) {
			// Keys come from name-name.i. With expr.1=price and no expr-name.1, a value that is a
			// valid identifier becomes its own key, giving price->price.
			String valueName = name + "." + i, keyName = name + "-name." + i;
			LocatedString value = getMapReference().remove(valueName);
			if (value == null) {
				if (i == 0)
					continue;
				if (keys.isEmpty())
					nothingWasProvided(flags, name, desc);
				return new ParamMap(name, keys.toArray(new LocatedString[0]),
						values.toArray(new LocatedString[0]), null);
			}

			LocatedString key = getMapReference().remove(keyName);
			if (key == null) {
				if (!Util.isValidIdentifier(value))
					throw new TypecheckException(value, Msg.format("Parameter {0} lacks corresponding {1}", valueName, keyName));
				key = value;
			}

			keys.add(key);
			values.add(value);
		}
	}


	/**
	 * Extract the contents of an array of name-value pairs from keyName.i
	 * and valueName.i.
	 */
	public ParamMap extractMap(String keyName, String valueName, int flags, String desc) throws TypecheckException {
		ArrayList<LocatedString> keys = new ArrayList<LocatedString>();
		ArrayList<LocatedString> values = new ArrayList<LocatedString>();

		for (int i = 0; ; i++) {
			LocatedString key = getMapReference().remove(keyName + "." + i);
			if (key == null) {
				if (i == 0)
					continue;
				if (keys.isEmpty())
					nothingWasProvided(flags, keyName, desc);
				return new ParamMap(valueName,
									keys.toArray(new LocatedString[0]),
									values.toArray(new LocatedString[0]), null);
			}

			LocatedString value = getMapReference().remove(valueName + "." + i);
			if (value == null)
				throw new TypecheckException(key, Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}", keyName, new Integer(i), valueName));

			keys.add(key);
			values.add(value);
		}
	}

	/**
	 * Remove the given parameter and lookup its value in the given enum
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<T>> Loc<T> extractEnum(String name, Class<T> enumType, T def, int flags) throws TypecheckException {
		LocatedString value = getMapReference().remove(name);

		// A value that Util.isEmpty accepts counts as absent, and its entry has already been
		// removed. A null def gives null.
		if (Util.isEmpty(value)) {
			nothingWasProvided(flags, name);
			return def == null ? null : Loc.wrap(def, Location.NOWHERE);
		}

		T ret = Util.extractEnum(enumType, value);
		if (ret != null) {
			return Loc.wrap(ret, value);
		}

		throw new TypecheckException(value, Msg.format("Parameter {0} has unexpected value {1}", name, value));
	}

	/**
	 * Extract the contents of an array of strings, where the keys are
	 * sequential integers.  For example, name.0, name.1, name.2, etc.
	 * The keys of the returned ParamMap are the indices.
	 */
	public ParamMap extractArray(String name, int flags, String desc) throws TypecheckException {
		List<LocatedString> keys = new ArrayList<LocatedString>();
		List<LocatedString> values = new ArrayList<LocatedString>();

		for (int i = 0; ; i++) {
			LocatedString value = getMapReference().remove(name + "." + i);
			if (value == null) {
				if (i == 0)
					continue;
				if (keys.isEmpty())
					nothingWasProvided(flags, name, desc);
				return new ParamMap(name, keys.toArray(new LocatedString[0]), values.toArray(new LocatedString[0]), null);
			}
			// Keys are the index strings, "1", "2" and so on when .0 is absent, each located at
			// its value.
			keys.add(LocatedString.wrap(("" + i).intern(), value.getLocation()));
			values.add(value);
		}
	}


	/**
	 * Remove the given parameter and parse the value as an integer. If no
	 * value is found, an exception is thrown if REQUIRED is set in flags,
	 * otherwise the default value (0 if null) is used.
	 */
	public Loc<Integer> extractInt(String name, Integer default_, int flags) throws TypecheckException {
		if (default_ == null)
			default_ = 0;
		LocatedString value = getMapReference().remove(name);
		return Util.extractInt(value, default_, name, flags, this);
	}

	/**
	 * Remove the given parameter and parse the value as a boolean. If no
	 * value is found, false is used.
	 */
	public Loc<Boolean> extractBoolean(String name, int flags) throws TypecheckException {
		return extractBoolean(name, Boolean.FALSE, flags);
	}

	/**
	 * Remove the given parameter and parse the value as a boolean. If no
	 * value is found, the default value is used.
	 */
	public Loc<Boolean> extractBoolean(String name, Boolean dflt, int flags) throws TypecheckException {
		LocatedString value = getMapReference().remove(LocatedString.wrap(name));
		if (value == null) {
			nothingWasProvided(flags, name);
			// The default is placed at this object's location, which is null for objects built by
			// the Element-and-tag constructor.
			return Loc.wrap(dflt, getLocation());
		}

		// "true" and "false" are matched ignoring case
		if (value.equalsIgnoreCase("false")) {
			return Loc.wrap(Boolean.FALSE, value);
		} else if (value.equalsIgnoreCase("true")) {
			return Loc.wrap(Boolean.TRUE, value);
		}

		// Any other text, such as "yes" or "1", throws.
		throw new TypecheckException(value, Msg.format("Invalid value {0} for Boolean parameter {1}", value, name));
	}

	/**
	 * Remove a pair of left-right parameters from the parameter map.
	 */
	public ParamLeftRight extractLeftRight(LocatedString name, int flags) throws TypecheckException {
		LocatedString left = getMapReference().remove("left-" + name);
		LocatedString right = getMapReference().remove("right-" + name);
		// Both sides are removed even if one is missing. When nothingWasProvided returns,
		// ParamLeftRight receives the null side.
		if (left == null || right == null)
			nothingWasProvided(flags, name.getString());

		return new ParamLeftRight(name, left, right);
	}

	/**
	 * A parameter was not found.  If REQUIRED, throw an error.
	 */
	public void nothingWasProvided(int flags, String name) throws TypecheckException {
		Util.nothingWasProvided(flags, name, null, this);
	}

	public void nothingWasProvided(int flags, String name, String desc) throws TypecheckException {
		Util.nothingWasProvided(flags, name, desc, this);
	}
	
	/**
	 * @see com.melnodor.sb.util.LocatedItem#getLocation()
	 */
	public Location getLocation() {
		return loc;
	}
}
