/*
 * Keeps a caller-supplied map from names to list members in step with renames. Each member added
 * to the list gets a listener on its name attribute, and removal takes it away again. The map is
 * held by reference, so the caller's own map is the one updated.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.Map;

public abstract class NameMapUpdatingListListener extends ShallowListListener {
	private final Map<String, ? extends NamedIrObj> namesToObjects;
	private final IrListener nameListener = new BaseIrListener() {
		@Override
		public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
			// The old value of the name attribute gives the key under which the member is still
			// filed.
			updateName(namesToObjects, LocatedString.unwrap((LocatedString) oldValue));
		}
		
		private <T extends NamedIrObj> void updateName(Map<String, T> namesToObjects, String oldName) {
			// The entry is re-keyed under the member's current name. Renaming "a" to "b" removes
			// "a" and puts "b" for the same object. If nothing was filed under the old name,
			// nothing changes. An existing entry under the new name is replaced.
			T namedObj = namesToObjects.remove(oldName);
			if (namedObj != null) {
				String newName = namedObj.getName();
				// A member whose new name is null stays out of the map until a later rename gives
				// it a name.
				if (newName != null) {
					namesToObjects.put(newName, namedObj);
				}
			}
		}
	};

	public NameMapUpdatingListListener(Map<String, ? extends NamedIrObj> namesToObjects) {
		this.namesToObjects = namesToObjects;
	}
	
	/**
	 * Every list member must be a NamedIrObj, or this cast fails.
	 */
	@Override
	protected void addChildListener(ListIrObjs<?> root, IrObj child) {
		super.addChildListener(root, child);
		((NamedIrObj) child).name().addListener(nameListener);
	}

	@Override
	protected void removeChildListener(IrObj child) {
		super.removeChildListener(child);
		((NamedIrObj) child).name().removeListener(nameListener);
	}
}
