package com.melnodor.sb.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A general-purpose string-to-string dictionary whose elements and keys are LocatedString's. If you 
 * have a plain String and you want to find a value in a LocatedStringMap, we first find the LocatedString 
 * key that was most recently put with that string, using a low-cost lookup in a HashMap, and then look up 
 * that key in the map.
 * 
 * This class is itself a LocatedItem, whose location covers all keys and values in the map.
 *
 */
public class LocatedStringMap implements Map<LocatedString, LocatedString>, LocatedItem {
    
    /**
     * The delegate holds the real mappings. Size, iteration, equality, hashing and value lookups
     * all go to it.
     */
    private Map<LocatedString, LocatedString> delegate;
    
    /**
     * Maps each plain string to the LocatedString key most recently put with that text. When two
     * keys share the same text, only the later one can be reached by a String lookup.
     */
    private LinkedHashMap<String, LocatedString> stringToKey;

    /**
     * Constructor.
     */
    public LocatedStringMap() {
        // A LinkedHashMap keeps iteration in insertion order. The false argument only selects the
        // private constructor.
        this(new LinkedHashMap<LocatedString, LocatedString>(), false);
    }
    
    /**
     * Private constructor that doesn't copy anything, but plugs in a particular kind of Map.
     * The boolean parameter is used only to disambiguate it from the constructor that 
     * inserts all the mappings from another Map.
     * 
     * @param mapToUse
     */
    private LocatedStringMap(Map<LocatedString, LocatedString> mapToUse, boolean otherFieldToDifferentiate) {
        delegate = mapToUse;
        // The index starts empty even if mapToUse already holds entries. Those entries cannot be
        // found by a String lookup until they are put again.
        stringToKey = new LinkedHashMap<String, LocatedString>();
    }

    /**
     * Make a LocatedStringMap that uses a particular kind of Map as its internal engine.
     * 
     * @param core
     * @return
     */
    public static LocatedStringMap getInstanceWithParticularKindOfMap(Map<LocatedString, LocatedString> core) {
        // core is stored as-is, not copied. Changes made to core directly bypass the string index.
        return new LocatedStringMap(core, false);
    }
    
    /**
     * Copy constructor.
     *  
     * @param other
     */
    public LocatedStringMap(LocatedStringMap other) {
        // The copy always uses a LinkedHashMap, whatever kind of map other uses. Both maps are
        // copied, so later puts on either map do not affect the other. Keys and values are shared.
        delegate= new LinkedHashMap<LocatedString, LocatedString>(other.delegate);
        stringToKey= new LinkedHashMap<String, LocatedString>(other.stringToKey);
    }
    
    /**
     * Construct a LocatedStringMap that contains all the mappings from another Map<LocatedString, LocatedString>.
     * 
     * @param other
     */
    public LocatedStringMap(Map<LocatedString, LocatedString> other) {
        this();
        // putAll goes through put, so each key is also recorded in the string index.
        putAll(other);
    }
    
    /**
     * Compares the specified object with this map for equality. Returns true if the other Object is a Map
     * and if other.equals delegate
     * 
     * @param other
     * @return
     */
    public boolean equals(Object other){
        if (!(other instanceof Map)){
            return false;
        }else{
            Map m = (Map) other;
            // Equality depends only on the delegate's entries, so the string index is ignored. A
            // plain Map with the same entries compares equal.
            return m.equals(delegate);
        }
    }

    /**
     * Returns the hash code value for this map. The hash code of a map is defined to 
     * be the sum of the hash codes of each entry in the map's entrySet view. This ensures that m1.equals(m2)
     * implies that m1.hashCode()==m2.hashCode() for any two maps m1 and m2, as required by the general contract 
     * of Object.hashCode.
     */
    public int hashCode() {
        return(delegate.hashCode());
    }
    
    /**
     * Convenience to create a LocatedStringMap that is a copy of another, except that it 
     * uses keys and values that are not LocatedStrings, but are instead strings with no location.
     * @param other
     * @return
     */
    public static LocatedStringMap fromStringStringMap(Map<String, String> other) {
        LocatedStringMap ret= new LocatedStringMap();
        for (String key : other.keySet()) {
            ret.put(LocatedString.wrap(key), LocatedString.wrap(other.get(key)));
        }
        return ret;
    }

    /**
     * Convenience to create a LocatedStringMap that is a copy of another, except that it 
     * uses keys that are not LocatedStrings, but are instead strings with no location.
     * @param other
     * @return
     */
    public static LocatedStringMap fromStringLocatedStringMap(Map<String, LocatedString> other) {
        LocatedStringMap ret= new LocatedStringMap();
        for (String key : other.keySet()) {
            ret.put(LocatedString.wrap(key), other.get(key));
        }
        return ret;
    }
    
    /* (non-Javadoc)
     * @see java.util.Map#clear()
     */
    public void clear() {
        // Both maps are cleared together so that no String lookup can find a key that is gone.
        delegate.clear(); stringToKey.clear();
    }

    // (non-Javadoc)
    // @see java.util.Map#containsKey(java.lang.Object)
    // In order to implement this correctly, we need to know whether the object is just a String vs a LocatedString.
    public boolean containsKey(Object key) {
        // A String is answered from the index, because the delegate is keyed by LocatedString.
        if (key instanceof String) {
            return stringToKey.containsKey(key);
        }
        return delegate.containsKey(key);
    }


    /* (non-Javadoc)
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    public boolean containsValue(Object value) {
        return delegate.containsValue(value);
    }


    /* (non-Javadoc)
     * @see java.util.Map#entrySet()
     */
    public Set<java.util.Map.Entry<LocatedString, LocatedString>> entrySet() {
        // This is the delegate's own view. Removing through it does not update the string index;
        // the same holds for keySet and values.
        return delegate.entrySet();
    }

    /**
     * Return the value for the particular key. This is the overriding method that lets you
     * dispatch on the Java type of the key: a String key is first mapped to its LocatedString key.
     */
    public LocatedString get(Object key) {
        if (key instanceof String) {
            // Returns null for unknown text instead of calling delegate.get with a null key.
            if (!stringToKey.containsKey(key)) {
                return null;
            }
            // Uses only the most recently put key for this text. Earlier keys with the same text
            // are reachable only through their LocatedString.
            return delegate.get(stringToKey.get(key));
        }
        return delegate.get(key);
    }


    /* (non-Javadoc)
     * @see java.util.Map#isEmpty()
     */
    public boolean isEmpty() {
        return delegate.isEmpty();
    }


    /**
     * Return keySet of delegate
     */
    public Set<LocatedString> keySet() {
        return delegate.keySet();
    }

    /** 
     * Put the mapping into the map, and record the key as the LocatedString key for its string value,
     * replacing any key previously recorded for the same string.
     * 
     */
    public LocatedString put(LocatedString key, LocatedString value) {
        LocatedString ret= delegate.put(key, value);
        // The delegate is updated first, then the index. The index entry replaces any earlier key
        // with the same text.
        stringToKey.put(key.getString(), key);
        return (ret);
    }

    /* (non-Javadoc)
     * @see java.util.Map#putAll(java.util.Map)
     */
    public void putAll(Map<? extends LocatedString, ? extends LocatedString> t) {
        for (java.util.Map.Entry<? extends LocatedString, ? extends LocatedString> entry : t.entrySet()) {
            // Each entry goes through put so that the string index stays in step.
            put(entry.getKey(), entry.getValue());
        }
    }


    /**
     * Write this map into the destination map by converting the LocatedStrings in this map 
     * to plain old Strings and writing them into the given map.
     * 
     * @param destination
     */
    public void populate(final Map<String, String> destination) {
        for (java.util.Map.Entry<LocatedString, LocatedString> entry : delegate.entrySet()) {
            // destination is added to, not cleared first. Entries already in it with the same key
            // are overwritten.
            destination.put(entry.getKey().toString(), entry.getValue().toString());
        }
    }

    /**
     * Remove value for the key. This is the overriding method that lets you dispatch on the Java type of the key.
     * If you pass a String, we check whether we have a LocatedString entry with exactly that String; if so,
     * then we remove it and return the value that corresponds, else we return null.
     * 
     * If you pass a LocatedString, we try to remove that directly; if that fails, we return null
     */
    public LocatedString remove(Object key) {
        if (key instanceof LocatedString) {
            LocatedString ret= delegate.remove(key);
            if (ret == null) {
                return (ret);
            }
            // The two-argument remove drops the index entry only if it still points at this exact
            // key. Removing an older key with the same text therefore keeps the newer key
            // reachable.
            stringToKey.remove(((LocatedString) key).getString(), key);
            return (ret);
        } else if (key instanceof String) {
            // The index entry is removed first, and its recorded key is then used to remove the
            // real mapping.
            LocatedString locatedKey= stringToKey.remove(key);
            if (locatedKey == null) {
                return (null);
            } else {
                return (delegate.remove(locatedKey));
            }
        }
        // Keys of any other type are never stored, so there is nothing to remove.
        return (null);
    }

    /* (non-Javadoc)
     * @see java.util.Map#size()
     */
    public int size() {
        return delegate.size();
    }

    
    /* (non-Javadoc)
     * @see java.util.Map#values()
     */
    public Collection<LocatedString> values() {
        return delegate.values();
    }
    
    /**
     * For a given unlocated String, get the corresponding LocatedString key of the map.
     * @param um  an unlocated String
     * @return the most recently put LocatedString key of the map such that (key.getString().equals(um)),
     *          or null if there isn't one
     */
    public LocatedString getLocatedKey(String um) {
        return (stringToKey.get(um));
    }

    /** 
     * Create a Map<String, String> that contains the 
     * absolute values of all the entries (key-value pairs) of this map.
     * @return
     */
    public Map<String, String> createStringStringMap() {
        Map<String, String> ret= new HashMap<String, String>();
        for (LocatedString key: keySet()) {
            // Keys with equal text collapse into one entry, and the one iterated last wins. The
            // result is a HashMap, so the order is not kept.
            ret.put(key.getString(), get(key).getString());
        }
        return ret;
    }

    /** 
     * Create a Map<String, LocatedString> that contains the 
     * absolute values of all the entries (key-value pairs) of this map.
     * @return
     */
    public Map<String, LocatedString> createStringLocatedStringMap() {
        Map<String, LocatedString> ret= new HashMap<String, LocatedString>();
        for (LocatedString key: keySet()) {
            ret.put(key.getString(), get(key));
        }
        return ret;
    }

    /**
     * Convenience to return the delegate map's string representation.
     * @return the delegate map's string representation
     */
    public String toString() {
        return(delegate.toString());
    }
    
    /**
     * Return a Location that is the superset of the locations of all keys and values in this map.
     */
    public Location getLocation() {
        // Example: keys at two places and a value at a third give one location spanning all three.
        return (Location.superSet(
                Location.superSet(delegate.keySet()), 
                Location.superSet(delegate.values())));
    }
    
}
