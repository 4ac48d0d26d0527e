/*
 * Keeps a list whose items are themselves IR objects, so the items double as this object's
 * children and every change reports per-item added or removed events before the base list-changed
 * event. The base class's public mutators call the on-hooks, and the overrides here add the
 * per-item events before calling the base hook. A deep copy reuses existing items of matching
 * class and descriptor by updating them in place and clones the rest. A shallow copy shares the
 * other list's items.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List of intermediate representation children that are themselves IR objects.
 */
public class ListIrObjs<T extends IrObj> extends ListIr<T> {

    public ListIrObjs(ListDesc<T> desc, LocatedItem location) {
        super(desc, location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Returning the list itself exposes every item as a child, whereas the base class reports
        // none.
        return this;
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem location, BaseIr.DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
        ListIrObjs<T> rhs = (ListIrObjs<T>) other;

        if (deepOrShallow == BaseIr.DeepOrShallowCopy.SHALLOW) {
            // clear() fires removal events for the current items, but doAddAll skips the add
            // hooks, so the shared items arrive without added events.
            clear();
            doAddAll(0, rhs);
        } else {
            // Trims trailing items through doRemove, which fires no events, until the sizes match;
            // for example, 5 items against 3 drops index 4 and then index 3.
            while(this.size() > rhs.size()) {
                this.doRemove(this.size() - 1);
            }
            for (int i = 0; i < rhs.size(); i++) {
                T rhsElement = rhs.get(i);
                if (this.size() > i) {
                    T lhsElement = this.get(i);
                    // An item is updated in place only when it is a different object of the same
                    // class and, for attributes and nested lists, has the same descriptor; any
                    // other item is replaced by a clone at the same index.
                    if (lhsElement != rhsElement &&
                        lhsElement.getClass() == rhsElement.getClass() &&
                        (!(lhsElement instanceof Attr) ||
                         ((Attr<?>)lhsElement).getDesc() == ((Attr<?>)rhsElement).getDesc()) &&
                        (!(lhsElement instanceof ListIr<?>) ||
                         ((ListIr<?>)lhsElement).getDesc() == ((ListIr<?>)rhsElement).getDesc()))
                    {
                        ((BaseIr) lhsElement).deepSet(rhsElement);
                    } else {
                        doSet(i, IrUtil.clone(rhsElement, location));
                    }
                } else {
                    doAdd(i, IrUtil.clone(rhsElement, location));
                }
            }
        }
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
        visitor.acceptListIrObjs(this);
    }

    private void fireRemove(Collection<? extends T> removed) {
        for (T t : removed) {
            fireRemoved(t);
        }
    }

    private void fireAdd(Collection<? extends T> items) {
        for (T t : items) {
            if (t == null) {
                Msg.warn(Msg.format("Adding a null item to a ListIr {0}", new Object[]{getDesc()}));
            }
            fireAdded(t);
        }
    }

    @Override
    protected void onSet(Collection<? extends T> oldValues) {
        fireRemove(oldValues);
        // The copy is taken after doSet has installed the new contents, so the added events cover
        // the new items while the removed events cover the snapshot of old ones.
        fireAdd(new ArrayList<T>(this));
        super.onSet(oldValues);
    }

    @Override
    protected void onAdd(T item) {
        fireAdded(item);

        if (item == null) {
            Msg.warn(Msg.format("Adding a null item to a ListIr {0}", new Object[]{getDesc()}));
        }
        super.onAdd(item);
    }

    @Override
    protected void onAddAll(Collection<? extends T> items) {
        fireAdd(items);
        super.onAddAll(items);
    }

    @Override
    protected void onRemove(T item) {
        fireRemoved(item);
        super.onRemove(item);
    }

    @Override
    protected void onRemoveAll(Collection<? extends T> items) {
        fireRemove(items);
        super.onRemoveAll(items);
    }

}
