package com.melnodor.sb.ir;

import com.melnodor.sb.google.common.base.Function;
import com.melnodor.sb.google.common.collect.Lists;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * List that has named IR objects.
 * @see #getByName(CharSequence)
 */
public class NamedListIr<T extends NamedIrObj> extends ListIrObjs<T> {
	/**
	 * Stays null until createNameMap() runs. This class fills it only there, so later adds,
	 * removes or renames are not reflected in map lookups.
	 */
	private Map<LocatedString,T> nameMap;

	public NamedListIr(ListDesc<T> tListDesc, LocatedItem location) {
		super(tListDesc, location);
	}
	
	@Override
	public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
		visitor.acceptNamedList(this);
	}
	
	@Override
	public void doSet(List<T> value) {
		// After the clear, size() is the end of an empty list, so the new values are appended in
		// their given order.
		doClear();
		doAddAll(size(), value);
	}

	/**
	 * create a map for use by getByName()
	 */
	public void createNameMap() {
		nameMap = getNameMap();
	}
	
	/**
	 * @param name the string to match
	 * @return null, if name doesn't match any item's name; otherwise the matching item
	 */
	public T getByName(CharSequence name) {
		// With a map, lookup uses LocatedString equality. Without one, it scans every member using
		// case-sensitive comparison.
		if (nameMap != null) {
			LocatedString lookup;
			if (name instanceof LocatedString) {
				lookup = (LocatedString) name;
			} else {
				if (name == null) {
					return null;
				}
				// A plain string is wrapped with this list's location so it can be used as a map
				// key.
				lookup = LocatedString.wrap(name.toString(), getLocation());
			}
			return nameMap.get(lookup);
		}
		for (T member : this) {
			if (Util.equalsWithCase(name, member.name().getLocated())) {
				return member;
			}
		}
		return null;
	}
	
	/**
	 * Rename item to newName
	 * @param item must be a member of the list
	 */
	public void rename(T item, String newName) {
		// Only the item's name changes. Membership is not checked, and an existing name map is not
		// updated.
		item.name().set((Loc) LocatedString.wrap(newName, getLocation()));
	}
	
	/**
	 * @param name the string to match
	 * @return true, if name matches the name of an item in the list,
	 * otherwise false
	 */
	public boolean contains(LocatedString name) {
		return getByName(name) != null;
	}
	
	/**
	 * @param name the string to match
	 * @return true, if name matches the name of an item in the list,
	 * otherwise false
	 */
	public boolean contains(String name) {
		return getByName(name) != null;
	}
	
	/**
	 * Remove item named name
	 * @return removed item or null, if name is not a name of an item in the set
	 */
	public T remove(String name) {
		// Lookup goes through getByName. With duplicate names, a map lookup finds the last such
		// item, while a scan finds the first.
		T item = getByName(name);
		if (item != null) {
			super.removeItem(item);
		}
		return item;
	}

	/**
	 * @return a hash map from the name to the item for all list members
	 */
	public LinkedHashMap<LocatedString,T> getNameMap() {
		LinkedHashMap<LocatedString, T> ret = new LinkedHashMap<LocatedString, T>();
		for (T obj : this) {
			// A later item with the same name replaces the earlier one. The key keeps the first
			// item's position.
			ret.put(obj.name().getLocated(), obj);
		}
		return ret;
	}
	
	// Transform is lazy: the returned list is a view of this list.
	public List<LocatedString> getNamesLocated() {
		return Lists.transform(this, NAMED_IR_TO_LOCATED_NAME);
	}
	
	public List<String> getNames() {
		// Also a lazy view, recomputed from the current members on each access.
		return Lists.transform(this, NAMED_IR_TO_NAME);
	}
	
	public void sort() {
		// Plain name order. Collections.sort is stable, so items with equal names keep their
		// relative order.
		Collections.sort(this, new Comparator<T>(){
			@Override
			public int compare(T lhs, T rhs) {
				return Util.compare(lhs.getName(), rhs.getName());
			}
		});
	}
	
	/**
	 * Stateless, so one instance is shared by all lists.
	 */
	private static final Function<NamedIrObj, LocatedString> NAMED_IR_TO_LOCATED_NAME =
		new Function<NamedIrObj, LocatedString>() {
			@Override
			public LocatedString apply(NamedIrObj member) {
				return member.name().getLocated();
			}
		};
		
	private static final Function<NamedIrObj, String> NAMED_IR_TO_NAME =
		new Function<NamedIrObj, String>() {
			@Override
			public String apply(NamedIrObj member) {
				return member.name().get();
			}
		};
}
