/*
 * Keeps an application's local constants as the list itself, and beside it a name-keyed map of
 * every visible constant, the imported wrappers, and two sets that flag imports defined more than
 * once or clashing with a local constant. The list listens to each local constant, so any edit
 * becomes a ConstantEvent with a null constant for ConstantsChangedListeners. When an imported
 * name has no local constant, a ConstantIr built from the wrapper fills its map entry, and
 * removing the local constant puts such an entry back. sort reorders the local list so each
 * constant follows the local constants its expression names.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appwrapper.IConstantWrapper;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * List of constants. It detects constants that are defined both locally and
 * imported. Also, it resolves dependencies between local constants so that one
 * constant can be defined in terms of previously defined constants.
 * 
 */
public class ConstantsIr extends NamedListIr<ConstantIr> implements
		ConstantIr.ConstantChangeListener {

	/**
	 * Event describing a change in the Constants list
	 */
	public class ConstantEvent {

		/**
		 * True when the change came from the imported side; the constant is null for general
		 * change notices sent through fireChanged.
		 */
		private final boolean isImported;
		private final ConstantIr constant;

		public ConstantEvent(ConstantIr c, boolean imported) {
			this.constant = c;
			this.isImported = imported;
		}

		public boolean isImported() {
			return isImported;
		}

		public ConstantIr getConstant() {
			return constant;
		}
	}

	public interface ConstantsChangedListener {

		public void handleConstantEvent(ConstantEvent ce);

	}

	private static final ListDesc<ConstantIr> CONSTANT = ListDesc
			.create(ConstantIr.class);

	private List<ConstantsChangedListener> listeners = new ArrayList<ConstantsChangedListener>();
	/**
	 * Insertion-ordered map from name to constant; put replaces by key, so a local constant added
	 * under an imported name takes over that entry.
	 */
	private Map<String, ConstantIr> allConstants = new LinkedHashMap<String, ConstantIr>();
	private List<IConstantWrapper> importedConstants = new ArrayList<IConstantWrapper>();
	/**
	 * Filled by addImportedConstantNoNotify for wrappers flagged as duplicates; emptied only by
	 * removeAllImportedConstants.
	 */
	private Set<IConstantWrapper> duplicateImports = new HashSet<IConstantWrapper>();
	/**
	 * Rebuilt from scratch by each validate call; nothing else adds to it.
	 */
	private Set<IConstantWrapper> localAndImported = new HashSet<IConstantWrapper>();

	public ConstantsIr() {
		super(CONSTANT, Location.NOWHERE);
	}

	public ConstantsIr(LocatedItem location) {
		super(CONSTANT, location);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melnodor.sb.ir.IrObj#getChildren()
	 */
	@Override
	public List<? extends IrObj> getChildren() {
		// Returns a copy, so callers walking the children are not affected by later changes to the
		// list.
		return new ArrayList<ConstantIr>(getLocalConstants());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melnodor.sb.ir.IrObj#visit(com.melnodor.sb.ir.visitor.IrVisitor)
	 */
	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptConstants(this);
	}

	@Override
	protected void setImpl(IrObj other, LocatedItem location,
			BaseIr.DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
		// Detaches from the current constants before they are dropped, so they stop sending change
		// events to this list.
		for (ConstantIr constant : getLocalConstants()) {
			constant.removeListener(this);
		}
		super.setImpl(other, location, deepOrShallow);
		ConstantsIr constants = (ConstantsIr) other;
		clear();

		// With DEEP each constant is cloned at the given location; otherwise the same objects end
		// up shared by both lists and both listen to them.
		for (ConstantIr constant : constants.getLocalConstants()) {
			if (deepOrShallow == BaseIr.DeepOrShallowCopy.DEEP) {
				constant = IrUtil.clone(constant, location);
			}

			addLocalConstant(constant);
		}

		// importedConstants is emptied but duplicateImports is not; each import is re-added with
		// the source's duplicate flag negated to match the parameter's meaning.
		importedConstants.clear();

		for (IConstantWrapper constant : constants.getImportedConstants()) {
			addImportedConstant(constant, !constants.isDuplicateImport(constant));
		}
	}

	public void addLocalConstant(ConstantIr constant) {
		// The constant joins the list and replaces any map entry of the same name; the list then
		// listens to it and sends an event carrying it with isImported false.
		add(constant);
		addToAll(constant);
		constant.addListener(this);
		fireConstantAdded(constant, false);
	}

	public void constantEdited(ConstantIr oldValue, ConstantIr newValue) {
		// The map entry is removed under the old name before copying and re-added under the
		// possibly new name, so a rename leaves no stale key; oldValue keeps its identity and
		// receives newValue's fields.
		allConstants.remove(oldValue.getName());
		oldValue.setValue(newValue);
		allConstants.put(oldValue.getName(), oldValue);
		fireConstantAdded(oldValue, false);
	}

	@Override
	protected void onAdd(ConstantIr item) {
		super.onAdd(item);
		addToAll(item);
	}

	@Override
	protected void onRemove(ConstantIr item) {
		super.onRemove(item);
		removeFromAll(item);
	}

	private void addToAll(ConstantIr constant) {
		allConstants.put(constant.getName(), constant);
	}

	private void removeFromAll(ConstantIr constant) {
		allConstants.remove(constant.getName());
	}

	public void addImportedConstant(IConstantWrapper constant,
			boolean isNotDuplicateImport) {
		addImportedConstantNoNotify(constant, isNotDuplicateImport);
		fireChanged(true);
	}

	public void addImportedConstantNoNotify(IConstantWrapper constant,
			boolean isNotDuplicateImport) {
		importedConstants.add(constant);
		// A local constant of the same name keeps its map entry; otherwise a new ConstantIr with
		// an empty description is built from the wrapper's name and expression.
		if (!contains(constant.getName())) {
			addToAll(new ConstantIr(constant.getName(), constant
					.getExpression(), ""));
		}
		// The parameter is negated here: passing false marks this wrapper as a duplicate import.
		if (!isNotDuplicateImport) {
			duplicateImports.add(constant);
		}

	}

	/**
	 * @return the constants from the current app
	 */
	public Collection<ConstantIr> getLocalConstants() {
		// Returns the list itself, not a copy, so changes made through the result change this
		// object.
		return this;
	}

	/**
	 * @return all constants
	 */
	public Collection<ConstantIr> getAllConstants() {
		// The map's live values view, so it reflects later additions and removals.
		return allConstants.values();
	}

	public Set<String> getAllConstantNames() {
		return allConstants.keySet();
	}

	/**
	 * @return the constants from the imported modules
	 */
	public Collection<IConstantWrapper> getImportedConstants() {
		return importedConstants;
	}

	/**
	 * @return returns a name which has not been used for adding copied
	 *         constants
	 */
	public String getNameForCopy(ConstantIr c) {
		String name;
		// If there's no constant of that name, use it; otherwise, add a number
		// to the end till you hit an unused name
		String origName = c.getName() + "Copy";
		name = origName;
		if (contains(name)) {
			int i = 1;
			do {
				name = origName + i;
				i++;
			} while (contains(name));
		}
		return name;
	}

	public ConstantIr getConstant(String constantName) {
		return allConstants.get(constantName);
	}

	public boolean isImportedConstant(ConstantIr c) {

		// Matches by name only, so a local constant that shares a name with any import also counts
		// as imported.
		for (IConstantWrapper constant : importedConstants) {
			if (constant.getName().equals(c.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean contains(String name) {
		// Looks only at the local list; allConstantsContains covers imported names as well.
		return super.getByName(name) != null;
	}

	public boolean allConstantsContains(String name) {
		return allConstants.containsKey(name);
	}

	public boolean isLocalConstant(ConstantIr c) {
		if (c == null) {
			return false;
		}
		return contains(c.getName());
	}

	public void removeLocalConstant(ConstantIr constant) {
		removeItem(constant);
		removeFromAll(constant);
		// If no other local constant keeps the name, each import of that name puts a new
		// ConstantIr into the map, so with several such imports the last one in the list wins.
		if (!contains(constant.getName())) {
			for (IConstantWrapper imported : importedConstants) {
				if (imported.getName().equals(constant.getName())) {
					addToAll(new ConstantIr(imported.getName(), imported
							.getExpression(), ""));
				}
			}
		}
		constant.removeListener(this);
		// Sends a general notice rather than an event carrying the removed constant.
		fireChanged(false);
	}

	public void notifyImportRemoved() {
		fireChanged(true);
	}

	public void removeAllImportedConstants() {
		for (IConstantWrapper constant : importedConstants) {
			String name = constant.getName();
			// Map entries are dropped only for names with no local constant, so local definitions
			// survive; localAndImported is left unchanged.
			if (!contains(name)) {
				allConstants.remove(name);
			}
		}
		importedConstants.clear();
		duplicateImports.clear();
	}

	public void validate() throws StreamBaseException {
		// Every clashing import is recorded before anything is thrown, and the exception thrown
		// names only the last clash found; with no clash the set ends empty and the method returns
		// normally.
		localAndImported.clear();
		StreamBaseException ex = null;
		for (IConstantWrapper constant : importedConstants) {
			String name = constant.getName();
			if (contains(name)) {
				ex = new StreamBaseException(name
						+ " is defined as a local constant and an imported constant");
				localAndImported.add(constant);
			}
		}
		if (ex != null) {
			throw ex;
		}
	}

	public void temporarilyRemoveConstant(String constName) {
		// Takes the name out of the map only; the local list is untouched, and addBackConstant
		// restores the entry under the constant's own name, not under constName.
		if (allConstants.containsKey(constName)) {
			removeFromAll(allConstants.remove(constName));
		}
	}

	public void addBackConstant(String constName, ConstantIr c) {
		addToAll(c);
	}

	/**
	 * @param wrapper
	 * @return true if this wrapper is a multiply defined imported constant or
	 *         conflicts with a local constant
	 */
	public boolean isBadlyImportedConstant(IConstantWrapper wrapper) {
		return duplicateImports.contains(wrapper)
				|| localAndImported.contains(wrapper);
	}

	/**
	 * @param wrapper
	 * @return true if this wrapper is a multiply defined imported constant
	 */
	public boolean isDuplicateImport(IConstantWrapper wrapper) {
		return duplicateImports.contains(wrapper);
	}

	/**
	 * @param wrapper
	 * @return true if this wrapper conflicts with a local constant
	 */
	public boolean isLocalAndImported(IConstantWrapper wrapper) {
		return localAndImported.contains(wrapper);
	}

	public void addListener(ConstantsChangedListener l) {
		listeners.add(l);
	}

	public void removeListener(ConstantsChangedListener l) {
		listeners.remove(l);
	}

	@Override
	public void constantChanged() {
		fireChanged(false);
	}

	/**
	 * A local constant counts as a dependency when its name occurs anywhere in the expression as a
	 * substring, so a constant named A is found in an expression that mentions AB. Recursion
	 * follows each new dependency, the collectedSoFar check ends cycles, and the same collection
	 * is filled and returned.
	 */
	public Collection<ConstantIr> collectLocalDependencies(ConstantIr constant,
			Collection<ConstantIr> collectedSoFar) {
		String expr = constant.getExpr();
		for (ConstantIr localConst : getLocalConstants()) {
			int index = expr.indexOf(localConst.getName());
			if (index >= 0 && !collectedSoFar.contains(localConst)) {
				collectedSoFar.add(localConst);
				collectedSoFar.addAll(collectLocalDependencies(localConst,
						collectedSoFar));
			}
		}
		return collectedSoFar;

	}

	/**
	 * @return sorted list of local constants that are resolved internally
	 */
	public List<ConstantIr> getSortedLocalConstants() {
		// Sorts in place and returns the list itself.
		sort();
		return this;
	}

	@Override
	public void sort() {
		// The parent's ordering is applied first, and the dependency pass below reorders on top of
		// it.
		super.sort();
		// dependency resolution
		List<ConstantIr> orderedConstants = new ArrayList<ConstantIr>();
		List<ConstantIr> constants = new ArrayList<ConstantIr>(this);
		int maxLoop = 0;
		// Each pass places every remaining constant whose local dependencies are already placed,
		// and at most size() passes run, so a cycle cannot loop forever. With A = 1, B = A and C =
		// A + B in that order, a single pass places A, then B, then C, because the inner loop sees
		// constants placed earlier in the same pass.
		while (orderedConstants.size() < this.size() && maxLoop < this.size()) {
			List<ConstantIr> constantsLeft = new ArrayList<ConstantIr>(
					constants);
			for (ConstantIr constant : constantsLeft) {
				boolean toAdd = true;
				Collection<ConstantIr> dependencies = new HashSet<ConstantIr>();
				dependencies = collectLocalDependencies(constant, dependencies);
				for (ConstantIr dependent : dependencies) {
					if (!orderedConstants.contains(dependent)) {
						toAdd = false;
						break;
					}
				}
				if (toAdd) {
					if (!orderedConstants.contains(constant)) {
						orderedConstants.add(constant);
					}
					constants.remove(constant);
				}
			}
			maxLoop++;
		}
		// Constants that could not be placed, such as members of a cycle, are appended in their
		// current order.
		orderedConstants.addAll(constants);
		if (!orderedConstants.equals(constants)) {
			doClear();
			doAddAll(0, orderedConstants);
		}
	}

	/**
	 * Follows imported constants by the same substring test, starting from constantName's map
	 * entry; the set both collects results and stops a wrapper from being revisited.
	 */
	public Collection<IConstantWrapper> collectImportedDependencies(
			String constantName) {
		Set<IConstantWrapper> dependencies = new HashSet<IConstantWrapper>();
		collectImportedDependencies(constantName, dependencies);
		return dependencies;
	}

	private void collectImportedDependencies(String constantName,
			Set<IConstantWrapper> dependencies) {
		ConstantIr constant = allConstants.get(constantName);
		String expr = constant.getExpr();
		for (IConstantWrapper localConst : getImportedConstants()) {
			int index = expr.indexOf(localConst.getName());
			if (index >= 0 && dependencies.add(localConst)) {
				collectImportedDependencies(localConst.getName(), dependencies);
			}
		}
	}

	/**
	 * Each listener gets its own event object; the listener list is iterated directly, unlike the
	 * copy taken in ConstantIr.
	 */
	private void fireConstantAdded(ConstantIr constant, boolean isImported) {
		for (ConstantsChangedListener listener : listeners) {
			listener.handleConstantEvent(new ConstantEvent(constant, isImported));
		}
	}

	/**
	 * General change notice whose event carries no constant.
	 */
	private void fireChanged(boolean isImported) {
		fireConstantAdded(null, isImported);
	}
}
