package com.melnodor.sb.ir;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.event.IrListener;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List of some intermediate representation children.
 * @param <T> The IR objects in the list.
 */
public abstract class ListIr<T> extends BaseIr implements GuidSegmentProvider, List<T> {

    /**
     * Supplies the name used for getGuidSegment, getParamName and getName, and the item class.
     */
    private final ListDesc<T> desc;
    /**
     * doSet swaps in a new ArrayList, so code outside this class must not keep a reference to this
     * list.
     */
    private List<T> list;

    /**
     * @param desc child/choice info
     * @param location mapping to source code
     */
    public ListIr(ListDesc<T> desc, LocatedItem location){
        super(location);
        this.desc = desc;
        this.list = new ArrayList<T>();
    }

    @Override
    public <Ex extends Exception> void visit(IrVisitor<Ex> visitor) throws Ex {
        visitor.acceptList(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Plain list items are not walked as IR children; ListIrObjs returns the list itself
        // instead.
        return Collections.emptyList();
    }

    public String getGuidSegment() {
        return desc.getName();
    }

    public String getParamName() {
        return desc.getName();
    }


    public String getName() {
        return getParamName();
    }

    public ListDesc<T> getDesc() {
        return desc;
    }

    @Override
    public ListIr<T> clone(LocatedItem location) throws CloneNotSupportedException {
        ListIr<T> ret;
        try {
            ret = (ListIr<T>) Util.newInstanceForClass(getClass(), new Object[]{getDesc(), location});
        } catch (StreamBaseException e1) {
            try {
                ret = (ListIr<T>) Util.newInstanceForClass(getClass(), new Object[]{location});
            } catch (StreamBaseException e) {
                throw new CloneNotSupportedException();
            }
        }

        // Items are then copied in through setImpl, which a subclass may override to copy them
        // deeply.
        ret.setImpl(this, location, BaseIr.DeepOrShallowCopy.DEEP);
        return ret;
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem location,
            DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
        // Location and copy mode are ignored here; the clone holds the same item references as the
        // other list.
        ListIr<T> list = (ListIr<T>) other;
        set(list);
    }


    public final void set(final List<T> value) {
        // Snapshot taken before doSet replaces the backing list, so onSet gets the items that were
        // removed.
        Collection<T> oldValues = new ArrayList<T>(this);
        doSet(value);
        onSet(oldValues);
    }

    /**
     * Reads the other list's backing list directly; doSet copies it, so later edits to either list
     * do not affect the other.
     */
    public final void set(final ListIr<T> list) {
        set(list.list);
    }


    public Class<T> getItemClass() {
        return desc.getItemClass();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ListIr listParam = (ListIr) o;

        // Equal only when class, superclass state, name and items in order all match.
        return Util.equals(getParamName(), listParam.getParamName()) && Util.equals(list, listParam.list);
    }


    @Override
    public String toString() {
        return list.toString();
    }

    public void removeItem(T item) {
        remove(item);
    }

    public void removeAllItems(Collection<T> items) {
        removeAll(items);
    }

    /**
     * Does {@link #doAdd(int, Object) add} the item and calls {@link #onAdd(Object)}.
     */
    public final boolean add(T item) {
        add(size(), item);
        return true;
    }

    /**
     * Does {@link #doAdd(int, Object) add} the item and calls {@link #onAdd(Object)}.
     */
    public final void add(int index, T item) {
        doAdd(index, item);
        onAdd(item);
    }

    /**
     * Does {@link #doAddAll(int, java.util.Collection) add} the items and calls {@link #onAddAll(java.util.Collection)}.
     */
    public final boolean addAll(Collection<? extends T> items) {
        // Always returns true, and listeners fire even when items is empty.
        doAddAll(size(), items);
        onAddAll(items);
        return true;
    }

    public int size() {
        return list.size();
    }

    /**
     * Does {@link #doRemove(T) remove} the item and calls {@link #onRemove(T)}.
     */
    public final boolean remove(Object value) {

        // The cast is unchecked, so no type check happens here.
        @SuppressWarnings("unchecked")
        boolean ret = doRemove((T) value);
        // Listeners are told only when something was actually removed.
        if (ret) {
            onRemove((T) value);
        }
        return ret;
    }

    /**
     * Removes the item at the given index and calls {@link #onRemove(T)}.
     */
    public final T remove(int index) {
        // Removal goes by position through doRemove(int), then onRemove fires.
        T ret = doRemove(index);

        onRemove(ret);

        return ret;
    }

    /**
     * Does {@link #doRemove(T) remove} the items and calls {@link #onRemoveAll(java.util.Collection)}.
     */
    public boolean removeAll(Collection<?> items) {
        // Each argument item removes at most one equal entry; listeners get one onRemoveAll with
        // the argument collection as given.
        boolean ret = false;

        for (Object item : items) {

            @SuppressWarnings("unchecked")
            boolean removed = doRemove((T) item);
            ret = removed || ret;
        }
        if (ret) {
            onRemoveAll((Collection<T>) items);
        }
        return ret;
    }

    /**
     * Returns the old index, or -1 with no change if item is absent; index applies after removal,
     * e.g. [a,b,c] with move(2, a) gives [b,c,a] and returns 0.
     */
    public int move(int index, T item) {
        int ret = indexOf(item);
        if (doRemove(item)) {
            doAdd(index, item);
            // Only onMove fires; no remove or add events are sent for the item.
            onMove();
        }
        return ret;
    }

    public boolean movePlus(T item) {
        // An absent item gives -1, and the last item gives size(); both fail checkIndex, so false
        // is returned.
        int idx = indexOf(item);
        return swap(idx, idx + 1);
    }

    public boolean moveMinus(T item) {
        int idx = indexOf(item);
        return swap(idx, idx - 1);
    }

    // idx1 == idx2 is OK, idx1 > idx2 is OK
    public boolean swap(int idx1, int idx2) {
        if(idx1 != idx2 && checkIndex(idx1) && checkIndex(idx2)) {
            // Works on the backing list directly and skips the do/on hooks except onMove.
            Collections.swap(list, idx1, idx2);
            onMove();
            return true;
        }
        return false;
    }

    public boolean checkIndex(int idx) {
        return idx >= 0 && idx < size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * Does {@link #doClear() do clear} then calls {@link #onRemoveAll(java.util.Collection) onRemoveAll with all items removed}.
     */
    public final void clear() {
        // Copy taken before doClear so listeners still see what was removed.
        Collection<T> snapshot = new ArrayList<T>(list.size());
        snapshot.addAll(list);
        doClear();
        onRemoveAll(snapshot);
    }

    public boolean contains(Object item) {
        return list.contains(item);
    }

    public Iterator<T> iterator() {
        final Iterator<T> iter = list.iterator();
        // Wrapper so that Iterator.remove also calls onRemove for the last item returned.
        return new Iterator<T>() {
            private T current;
            public boolean hasNext() {
                return iter.hasNext();
            }
            public T next() {
                current = iter.next();
                return current;
            }
            public void remove() {
                iter.remove();
                onRemove(current);
            }
        };
    }

    public Object[] toArray() {
        return list.toArray();
    }

    public <T> T[] toArray(T[] ts) {
        return list.toArray(ts);
    }

    public boolean containsAll(Collection<?> objects) {
        return list.containsAll(objects);
    }

    /**
     * Unlike addAll(Collection), this overload is not final, so subclasses may change it.
     */
    public boolean addAll(int i, Collection<? extends T> items) {
        doAddAll(i, items);
        onAddAll(items);
        return true;
    }

    public boolean retainAll(Collection<?> objects) {
        // Removed items are found by difference; for example, [a,b,c] retaining {b} reports [a,c]
        // to onRemoveAll.
        ArrayList<T> original = new ArrayList<T>(list);
        if (list.retainAll(objects)) {
            original.removeAll(list);
            onRemoveAll(original);
            return true;
        }
        return false;
    }

    public T get(int i) {
        return list.get(i);
    }

    public T set(int i, T t) {
        // Bypasses doSet(int, T) and the add/remove hooks; only a list-changed event fires.
        T set = list.set(i, t);
        fireListChanged();
        return set;
    }

    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    /**
     * Return the index (position) of a specific IR param object in this list.
     * This differs from {@link #indexOf(Object) indexOf}
     * in that it returns the position of the actual container object
     * instead of using it's contents as the index key.
     * @param obj the param to get the index of
     * @return the index of the param, or -1 if the param is not in this list.
     * @see #indexOf(Object)
     */
    public int indexOfObject(Object obj) {
        // Compares by identity, so an equal but distinct object is not found.
        for(int i = 0; i < size(); i++) {
            if(obj == get(i)) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    public ListIterator<T> listIterator() {
        // List iterators and subList write through to the backing list without firing any events.
        return list.listIterator();
    }

    public ListIterator<T> listIterator(int i) {
        return list.listIterator(i);
    }

    public List<T> subList(int i, int i1) {
        return list.subList(i, i1);
    }

    /**
     * Set the list of child IR objects.
     * Default behavior calls <code>list = new ArrayList&lt;T&gt;(value)</code>.
     * @param value the new list to use.
     */
    protected void doSet(List<T> value) {
        // The argument is copied, so later changes to it do not reach this list.
        list = new ArrayList<T>(value);
    }

    protected void onSet(Collection<? extends T> oldValues) {
        fireListChanged();
    }

    /**
     * Add an IR object to this list.
     * Default behavior calls <code>list.add(index, item)</code>.
     * @param index the list position index to add at
     * @param item item the IR object to add
     */
    protected void doAdd(int index, T item) {
        list.add(index, item);
    }



    /**
     * call when items are moved but no events were fired fo remove and add
     */
    protected void onMove() {
        fireListChanged();
    }

    /**
     * Called after an item is added; default behavior fires a list changed event.
     * @param item added item
     */
    protected void onAdd(T item) {
        fireListChanged();
    }

    /**
     * Add multiple IR objects to this list.
     * Default behavior calls <code>list.addAll(i, items)</code>.
     * @param i index to add the first item, index + 1 to add the second item, etc.
     * @param items the IR objects to add
     */
    protected void doAddAll(int i, Collection<? extends T> items) {
        list.addAll(i, items);
    }

    protected void onAddAll(Collection<? extends T> items) {
        fireListChanged();
    }

    /**
     * Remove an IR param from this list.
     * Default behavior calls <code>list.remove(value)</code>.
     * @param value IR object to remove
     * @return <code>true</code> if the specified IR object was present before the remove call
     */
    protected boolean doRemove(T value) {
        return list.remove(value);
    }

    /**
     * Remove an IR param from this list.
     * Default behavior calls <code>list.remove(i)</code>.
     * @param i index of IR param to remove
     * @return previous value at specified index
     */
    protected T doRemove(int i) {
        return list.remove(i);
    }

    /**
     * Replace an IR param from this list.
     * Default behavior calls <code>list.set(i, item)</code>.
     * @param i index of IR param to replace
     * @return old value at specified index
     */
    protected T doSet(int i, T item) {
        return list.set(i, item);
    }

    protected void onRemove(T item) {
       fireListChanged();
    }

    protected void onRemoveAll(Collection<? extends T> items) {
        fireListChanged();
    }

    /**
     * Remove all IR objects from this list.
     * Default behavior calls <code>list.clear()</code>.
     */
    protected void doClear() {
        list.clear();
    }

    /**
     * Fire a changed event for the entire list to all listeners.
     */
    public void fireListChanged() {
        // A null listener collection means nobody is registered; events carry no old or new value.
        if (listeners != null) {
            for(IrListener irListener : listeners) {
                irListener.irChanged(this, null, null);
            }
        }
    }

}
