/*
 * Stores an ordered map from LocatedString keys to LocatedString values as an IR node, and keeps a
 * name, which is also its GUID segment, and two prefix strings alongside it. Every java.util.Map
 * operation forwards to one private LinkedHashMap, so iteration follows insertion order until
 * sort() rebuilds it in key order. The String overloads wrap their arguments with this node as
 * location and unwrap the results, while toParamMap and unwrap export copies for other layers.
 * compareTo and equals look only at the entries, never at the name or prefixes.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * NamedValueMap is a Map of NamedValues.
 */
public class NamedValueMapIr extends BaseIr
    implements GuidSegmentProvider, Map<LocatedString, LocatedString>
{
    private final String name;
    /**
     * The prefixes are only stored here and returned by the getters; clone passes them on
     * unchanged.
     */
    private final String keyPrefix;
    private final String valuePrefix;

    /**
     * The LinkedHashMap keeps insertion order, which compareTo, toParamMap and sort all depend on.
     */
    private final Map<LocatedString, LocatedString> map =
        new LinkedHashMap<LocatedString, LocatedString>();

    /**
     * Derives default prefixes from the name: for example, "params" gives "params-field" and
     * "params-value".
     */
    public NamedValueMapIr(LocatedItem loc, String name)
    {
        this(name, name + "-field", name + "-value", loc);
    }

    public NamedValueMapIr(String name, String keyPrefix, String valuePrefix,
                           LocatedItem loc)
    {
        super(loc);
        this.name = name;
        this.keyPrefix = keyPrefix;
        this.valuePrefix = valuePrefix;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor)
        throws T
    {
        visitor.acceptNamedValueMap(this);
    }

    @Override
    public NamedValueMapIr clone(LocatedItem loc)
        throws CloneNotSupportedException
    {
        // The copy gets the new location but shares the same LocatedString key and value objects,
        // since putAll copies references.
        NamedValueMapIr map = new NamedValueMapIr(getName(), getKeyPrefix(), getValuePrefix(), loc);
        map.putAll(this);
        return map;
    }

    @Override
    public String getGuidSegment()
    {
        return name;
    }

    public String getName()
    {
        return name;
    }

    public void put(String key, String value)
    {
        // Both strings are wrapped with this map as their location before they are stored.
        put(LocatedString.wrap(key, this), LocatedString.wrap(value, this));
    }

    public String get(String key)
    {
        return LocatedString.unwrap(map.get(LocatedString.wrap(key, this)));
    }

    public String remove(String key)
    {
        return LocatedString.unwrap(map.remove(LocatedString.wrap(key, this)));
    }

    public boolean containsKey(String key)
    {
        return map.containsKey(LocatedString.wrap(key, this));
    }

    /**
     * Makes a copy of this NVM as a ParamMap, which is used by the runtime layer.
     */
    public ParamMap toParamMap()
    {
        // Both arrays are read from the same LinkedHashMap in the same iteration order, so index i
        // of the key array pairs with index i of the value array.
        return new ParamMap(getName(), keySet().toArray(new LocatedString[size()]),
                            values().toArray(new LocatedString[size()]), null);
    }
    
    public Map<String, String> unwrap()
    {
        // A LinkedHashMap is used so the plain-string copy keeps this map's entry order.
        LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
        for (Map.Entry<LocatedString, LocatedString> entry : entrySet())
            ret.put(LocatedString.unwrap(entry.getKey()), LocatedString.unwrap(entry.getValue()));
        return ret;
    }

    public Map<LocatedString, LocatedString> getValue()
    {
        // Returns this node itself, not a copy, so changes made through the result change this
        // map.
        return this;
    }

    @Override
    protected void setImpl(
        IrObj rhs, LocatedItem loc, DeepOrShallowCopy deepOrShallow)
        throws CloneNotSupportedException 
    {
        set((NamedValueMapIr) rhs);
    }

    public void set(NamedValueMapIr rhs)
    {
        // Clearing first makes this a full replacement, not a merge.
        clear();
        putAll(rhs);
    }

    public void set(Collection<Map.Entry<String, String>> rhs)
    {
        clear();
        // A key that appears twice ends with the later value but keeps the position of its first
        // insertion, because LinkedHashMap does not move re-put keys.
        for (Map.Entry<String, String> e : rhs)
            put(e.getKey(), e.getValue());
    }

    public String getKeyPrefix()
    {
        return keyPrefix;
    }

    public String getValuePrefix()
    {
        return valuePrefix;
    }

    @Override
    public int compareTo(IrObj rhsGeneric)
    {
        // Any other IrObj type ranks before this one.
        if (!(rhsGeneric instanceof NamedValueMapIr))
            return -1; // not the same object type, can't be equal

        int ret = 0;
        NamedValueMapIr rhs = (NamedValueMapIr)rhsGeneric;

        Iterator<LocatedString> iterator1 = this.keySet().iterator();
        Iterator<LocatedString> iterator2 = rhs.keySet().iterator();
        // Walks both maps in iteration order and stops at the first key or value that differs, so
        // the same entries in a different order can compare non-zero; calling sort() first removes
        // that.
        while (iterator1.hasNext() && iterator2.hasNext() && ret == 0)
        {
            LocatedString key1 = iterator1.next();
            LocatedString key2 = iterator2.next();
            ret = key1.compareTo(key2);
            if (ret == 0)
            {
                LocatedString value1 = this.get(key1);
                LocatedString value2 = rhs.get(key2);
                ret = value1.compareTo(value2);
            }
        }

        // Shorter wins on a common prefix: lhs {a=1,b=2} against rhs {a=1} matches on "a", then
        // lhs still has "b", giving 1.
        if (ret == 0)
        {
            if (iterator1.hasNext())
            {
                // lhs has more elements, so it can't be equal to rhs
                ret = 1;
            }
            else if (iterator2.hasNext())
            {
                // rhs has more elements, so it can't be equal to lhs
                ret = -1;
            }
        }

        return ret;
    }

    /**
     * Sorts the map by key to guarantee deterministic ordering.
     */
    public void sort()
    {
        // The entries are copied out because the map is cleared before it is refilled.
        List<Map.Entry<LocatedString, LocatedString>> entries =
            new ArrayList<Map.Entry<LocatedString, LocatedString>>(entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<LocatedString, LocatedString>>() {
            @Override public int compare(Map.Entry<LocatedString, LocatedString> lhs,
                                         Map.Entry<LocatedString, LocatedString> rhs)
            {
                // Ignore position is okay here because any differences in position
                // shouldn't affect sorting when the keys have the same value
                return lhs.getKey().compareTo(rhs.getKey());
            }
        });
        // Clearing and re-putting is what applies the new order, since a LinkedHashMap iterates in
        // insertion order.
        clear();
        for (Map.Entry<LocatedString, LocatedString> entry : entries)
            put(entry.getKey(), entry.getValue());
    }

    // ------------------------------------------------------------
    // Implementation of java.util.Map<LocatedString, LocatedString> 
    // ------------------------------------------------------------

    @Override public int size() { return map.size(); }
    /**
     * Each Map method forwards to the backing LinkedHashMap, so views such as keySet and entrySet
     * are live.
     */
    @Override public boolean isEmpty() { return map.isEmpty(); }
    @Override public boolean containsKey(Object key) { return map.containsKey(key); }
    @Override public boolean containsValue(Object value) { return map.containsValue(value); }
    @Override public LocatedString get(Object key) { return map.get(key); }
    @Override public LocatedString put(LocatedString key, LocatedString value)
    {
        return map.put(key, value);
    }
    @Override public LocatedString remove(Object key) { return map.remove(key); }
    @Override public void putAll(Map<? extends LocatedString, ? extends LocatedString> m)
    {
        map.putAll(m);
    }
    @Override public void clear() { map.clear(); }
    @Override public Set<LocatedString> keySet() { return map.keySet(); }
    @Override public Collection<LocatedString> values() { return map.values(); }
    @Override
    public Set<Map.Entry<LocatedString, LocatedString>> entrySet()
    {
        return map.entrySet();
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Entries are LocatedStrings, not IrObj nodes, so the node reports no children.
        return Collections.emptyList();
    }

    @Override
    public boolean equals(Object rhs)
    {
        if (rhs == this)
            return true;
        // Equality compares only the entry contents with rhs; name and prefixes take no part, and
        // hashCode matches this.
        return map.equals(rhs);
    }

    @Override
    public int hashCode()
    {
        return map.hashCode();
    }
}
