package com.melnodor.sb.ir;

import com.melnodor.sb.google.common.base.Joiner;
import com.melnodor.sb.ir.event.IrHierarchicalListener;
import com.melnodor.sb.ir.event.IrListener;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.visitor.BaseVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.w3c.dom.Element;

/**
 * Base of the IR tree. Equality, ordering, copying and the default toString all walk
 * getChildren(), so every subclass must return all of its members there, always in the same order.
 */
abstract public class BaseIr implements IrObj {
    protected LocatedItem location;
    /**
     * Stays null until the first doAddListener, so every fire method checks for null first.
     * Copy-on-write lets a listener add or remove listeners while an event is being delivered.
     */
    protected CopyOnWriteArraySet<IrListener> listeners;

    public BaseIr(LocatedItem location) {
        super();
        this.location = location;
    }
    
    public String getParamName()
    {
    	return "";
    }

    @Override
    public Location getLocation() {
        // Needs a non-null location; only setLocation asserts this, and the constructor accepts
        // whatever it is given.
        return location.getLocation();
    }

    public void setLocation(LocatedItem location) {
        assert location != null;
        this.location = location;
    }
    
    @Override
    public final BaseIr clone() throws CloneNotSupportedException {
        return clone(this);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public BaseIr clone(LocatedItem location)
            throws CloneNotSupportedException {
        try {
            // Needs a public constructor taking a LocatedItem, because getConstructor finds only
            // public ones. Without one, the failure comes back as CloneNotSupportedException.
            Constructor<? extends BaseIr> ctor = getClass().getConstructor(LocatedItem.class);
            location = LocUtil.coalesce(location, this);
            BaseIr clone = ctor.newInstance(location);
            // A deep copy, so the clone shares no child objects with this one. The same location
            // is passed on to the cloned children.
            clone.setImpl(this, location, DeepOrShallowCopy.DEEP);
            return clone;
        } catch (CloneNotSupportedException e) {
            // This catch must stay ahead of the generic one, since CloneNotSupportedException is
            // also an Exception.
            throw e; // Maintain the given message.
        } catch (Exception e) {
            throw new CloneNotSupportedException("Could not clone object " + e.getMessage());
        }
    }
    
    /**
     * This will perform a shallow set of all the members of {@code other} to 
     * {@code this}.  I.e. the objects referenced by the members of {@code other} 
     * will be the as the objects refereneced by {@code this}.
     * 
     * @param other
     */
    public final void set(IrObj other) {
        set(other, DeepOrShallowCopy.SHALLOW);
    }
    
    /**
     * This will perform a deep set of all the members of {@code other} to 
     * {@code this}.  I.e. the objects referenced by the members of {@code other} 
     * will be cloned and the members of {@code this} will reference these 
     * clones.
     * 
     * @param other
     */
    public final void deepSet(IrObj other) {
        set(other, DeepOrShallowCopy.DEEP);
    }
    
    private void set(IrObj other, DeepOrShallowCopy deepOrShallow) {
        // Listeners hear about the set before any child changes.
        firePreSet(other);
        try {
            // This object is passed as the location, so deep clones of other's children get this
            // object's location.
            setImpl(other, this, deepOrShallow);
        } catch (CloneNotSupportedException e) {
            // We should be able to clone objects that we already own.
            // Throw in case this assumption is incorrect.
            throw new RuntimeException(e);
        } finally {
            // Runs in finally, so listeners get the post-set and changed events even when setImpl
            // throws.
            postSet(other);
        }
    }
    
    protected void postSet(IrObj other) {
    	firePostSet(other);
    	// A null new and old value means the whole object changed, not one value.
    	fireChanged(null, null);
    }
    
    static protected enum DeepOrShallowCopy {DEEP,SHALLOW}
        
    /**
     * Requires other to be a BaseIr (otherwise ClassCastException) whose getChildren() has the
     * same size and order as ours. Children are paired by index.
     */
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
        BaseIr rhs = (BaseIr)other;
        
        List<? extends IrObj> lhsChildren = getChildren();
        List<? extends IrObj> rhsChildren = rhs.getChildren();
        
        if(lhsChildren.size() == rhsChildren.size()) {
            for(int i = 0; i < lhsChildren.size(); ++i) {
                IrObj lhsChild = lhsChildren.get(i);
                IrObj rhsChild = rhsChildren.get(i);
                
                if(deepOrShallow == DeepOrShallowCopy.DEEP)
                    rhsChild = rhsChild.clone(location);
                
                // In DEEP mode the clone is handed to a shallow set, so this child ends up
                // referring to the clone's members and not to other's.
                lhsChild.set(rhsChild);
            }
        } else {
            // Since this is an implementation method, we should find this to be impossible.
            // I.e. our invariant is the same number of children returned with the same ordering.
            // Since we are being set to "other" we implicitly know that their getChildren method
            // returns the same number of objects as ours.
            // Throw to indicate there is something wrong with the derived class, not the callers.
            throw new RuntimeException("Could not set from other, number of children are different");
        }
    }
    
    public abstract List<? extends IrObj> getChildren();

    @SuppressWarnings({"rawtypes", "unchecked"})
	@Override
    public int compareTo(IrObj rhs) {
        // Should be able to cast lhs into rhs
        if(rhs instanceof BaseIr) {
            BaseIr baseIr = (BaseIr)rhs;

            List<? extends IrObj> composedParams = getChildren();
            List<? extends IrObj> rhsComposedParams = baseIr.getChildren();

            // Size decides first; for example, 3 children against 5 gives -2. With equal sizes,
            // the first non-zero child comparison wins.
            int ret = composedParams.size() - rhsComposedParams.size();

            for (int i = 0; ret == 0 && i < composedParams.size(); ++i) {
                IrObj obj = composedParams.get(i);
                IrObj rhsObj = rhsComposedParams.get(i);
                ret = obj.compareTo(rhsObj);
            }
            return ret;
        } 
        
        return -1; // Safe assumption, don't let our key be a subset of anything else
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Classes must match exactly, so a subclass with equal children is still not equal.
        if (o == null || !getClass().equals(o.getClass())) return false;

        BaseIr rhs = (BaseIr)o;
        List<? extends IrObj> lhsChildren = getChildren();
        List<? extends IrObj> rhsChildren = rhs.getChildren();
        
        boolean ret = (lhsChildren.size() == rhsChildren.size());
        
        for (int i = 0; ret && i < lhsChildren.size(); ++i) {
            IrObj lhsComposed = lhsChildren.get(i);
            IrObj rhsComposed = rhsChildren.get(i);
            ret =  lhsComposed.equals(rhsComposed);
        }
        
        return ret;
    }   
    
    @Override
    public String toString() {

        // Always ends with a newline, including when there are no children.
        return "{" + Joiner.on(",").join(getChildren()) + "}\n";        
    }
    
    public void appendXmlTo(Element parent) {
    	XmlVisitorIr.Out.visit(parent, null, this);
    }
    
    protected static List<? extends IrObj> childrenWithSuper(
            List<? extends IrObj> base,
            IrObj ...params) {
        // Base members come first and then params, which keeps the subclass order stable for index
        // pairing.
        ArrayList<IrObj> ret = new ArrayList<IrObj>(base);
        Util.addAll(ret, params);
        return ret;
    }
    
    protected static List<? extends IrObj> children(
            IrObj ...params) {
        return childrenWithSuper(Collections.<IrObj>emptyList(), params);
    }
    
    // Helper methods to join the composed items
    protected void toStringAppend(StringBuilder sb, String label, ListIrObjs<?> list) {
        // Empty members are left out, so the output lists only the values that are set.
        if(!list.isEmpty())
            toStringAppendWithLabel(sb, label, list);
    }
    
    protected void toStringAppend(StringBuilder sb, String label, ObjPtrIr<?> ptr) {
        if(!ptr.isEmpty())
            toStringAppendWithLabel(sb, label, ptr);
    }
    
    protected void toStringAppend(StringBuilder sb, String label, Map<?,?> map) {
        if(!map.isEmpty())
            toStringAppendWithLabel(sb, label, map);
    }
    
    protected void toStringAppend(StringBuilder sb, String label, Attr<?> attr) {
        if(!attr.isEmpty())
            toStringAppendWithLabel(sb, label, attr);
    }
    
    protected void toStringAppendWithLabel(StringBuilder sb, String label, Object o) {
        sb.append(label);
        sb.append(" ");
        sb.append(o);
        sb.append("\n");        
    }
    
    // The fire{X} methods will call the equivalent irX method on all the 
    // listeners that have been added to us.
    public void fireChanged(LocatedItem newVal, LocatedItem oldVal) {
        // Leaving this unsynchronized for now
        // TODO: Get rid of knowledge of listeners do it through an interface.
        if(listeners != null) {
	        for(IrListener irListener : listeners){
	            irListener.irChanged(this, newVal, oldVal);
	        }
        }
    }
    
    public void fireAdded(IrObj added) {
        if(listeners != null) {
	        for(IrListener irListener : listeners){
	            irListener.irChildAdded(this, added);
	        }
        }
    }
    
    public void fireRemoved(IrObj removed) {
        if(listeners != null) {
	        for(IrListener irListener : listeners){
	            irListener.irChildRemoved(this, removed);
	        }
        }
    }
    
    // For the set{X} methods we will inform the listeners what object 
    // this is _acutally being set to_.
    public void firePreSet(IrObj objectBeingSetTo) {
        if(listeners != null) {
	        for(IrListener irListener : listeners){
	            irListener.irPreSet(this, objectBeingSetTo);
	        }
        }
    }
    
    public void firePostSet(IrObj objectBeingSetTo) {
        if(listeners != null) {
	        for(IrListener irListener : listeners){
	            irListener.irPostSet(this, objectBeingSetTo);
	        }
        }
    }
    
    // Propegate the addition of the listener to decendants that accept listener connections as well.
    public void addListener(IrListener listener) {
        doAddListener(listener);
        
        // The listener is added here first; a hierarchical listener then attaches itself to the
        // descendants.
        if (listener instanceof IrHierarchicalListener)
            ((IrHierarchicalListener)listener).addSubListeners(this);
    }
    /**
     * Adds only to this object, never to descendants. The set ignores a listener that was already
     * added.
     */
    public void doAddListener(IrListener listener) {
        // Instantiate the set of listeners lazily, as most IrObjs
        // won't need it.
        if (listeners == null)
            listeners = new CopyOnWriteArraySet<IrListener>();
        
        listeners.add(listener);
    }
    
    // Propegate the removal of the listener to decendants that accept listener connections as well.
    public void removeListener(IrListener listener) {
        doRemoveListener(listener);
        if (listener instanceof IrHierarchicalListener)
            ((IrHierarchicalListener)listener).removeSubListeners(this);
    }
    public void doRemoveListener(IrListener listener) {
        if(listeners != null)
            listeners.remove(listener);
    }
    
    public void removeAllListenersFromTree(){
    	this.visit(new BaseVisitorIr<RuntimeException>() {
    		@Override
    		public void acceptBase(BaseIr irObj){
    			// The set is emptied, not nulled, so later fire calls still iterate over an empty
    			// set.
    			if (irObj.listeners != null)
    				irObj.listeners.clear();
    			
    			// Called after clearing so the visitor's default handling of this node still runs.
    			super.acceptBase(irObj);
    		}
    	});
    }
}
