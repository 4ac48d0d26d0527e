/*
 * Reports renames of members of a named list through listMemberRenamed. One shared listener
 * watches every member's name attribute. A map from each name attribute to its list lets that
 * listener find which list and member were renamed. Members are registered as they are added or
 * when the listener attaches to a list, and unregistered on removal or detach.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.HashMap;
import java.util.Map;

public abstract class NamedListRenameListener extends BaseIrHierarchicalListener {
	/**
	 * Keyed by the name attribute object. Only attributes registered through addNameListener
	 * resolve to a list.
	 */
	private final Map<AttrString, NamedListIr<?>> nameAttrsToLists = new HashMap<AttrString, NamedListIr<?>>();
	private final IrListener nameListener = new BaseIrListener() {

		@Override
		public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
			NamedListIr<?> list = nameAttrsToLists.get(changed);
			NamedIrObj member = list.getByName(LocatedString.unwrap((LocatedString) newValue));
			// The list may already index the member under its new name, or still under the old
			// one. The new name is tried first and accepted only if the found member owns this
			// same attribute object. Otherwise the old name is used. Renaming "x" to "y" thus
			// finds the member through "y" once re-indexed, or through "x" if not.
			if (member == null || member.name() != changed) {
				member = list.getByName(LocatedString.unwrap((LocatedString) oldValue));
				// Checked only when Java assertions are enabled.
				assert member != null && member.name() == changed;
			}
			listMemberRenamed(list, member, newValue, oldValue);
		}
	};

	public abstract void listMemberRenamed(NamedListIr<?> list, IrObj member,
			LocatedItem newValue, LocatedItem oldValue);

	@Override
	public final void irChildRemoved(IrObj parent, IrObj removed) {
		removeNameListener((NamedIrObj) removed);
	}

	@Override
	public final void irChildAdded(IrObj parent, IrObj added) {
		addNameListener((NamedListIr<?>) parent, (NamedIrObj) added);
	}

	/**
	 * Changes on the list object itself are ignored; only member renames are reported.
	 */
	@Override
	public final void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
	}

	/**
	 * The map entry is made before the listener is attached, so the first rename event can already
	 * find the list.
	 */
	private void addNameListener(NamedListIr<?> list, NamedIrObj child) {
		nameAttrsToLists.put(child.name(), list);
		child.name().addListener(nameListener);
	}

	private void removeNameListener(NamedIrObj child) {
		nameAttrsToLists.remove(child.name());
		child.name().removeListener(nameListener);
	}

	/**
	 * Run on the first attach to a list and after a set, via the base class. It registers every
	 * current member.
	 */
	@Override
	public void addSubListeners(IrObj root) {
		NamedListIr<? extends NamedIrObj> list = (NamedListIr<? extends NamedIrObj>) root;
		for (NamedIrObj child : list) {
			addNameListener(list, child);
		}
	}

	/**
	 * Run before a set, via the base class, to unregister members that are about to be replaced.
	 */
	@Override
	public void removeSubListeners(IrObj list) {
		for (NamedIrObj child : (NamedListIr<NamedIrObj>) list) {
			removeNameListener(child);
		}
	}
}
