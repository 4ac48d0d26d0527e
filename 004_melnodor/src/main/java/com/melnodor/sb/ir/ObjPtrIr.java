package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.Collections;
import java.util.List;

/**
 * Represents a pointer from one object in to any other type of IRObj.
 */
public class ObjPtrIr<T extends IrObj> extends BaseIr implements GuidSegmentProvider {
	/**
	 * Null means the pointer is empty.
	 */
	private T irObj = null;
    private Class<T> itemClass;
    private String paramName;

    /** Creates a new pointer for the given element class. */
    public static <ItemType extends IrObj> ObjPtrIr<ItemType> create(LocatedItem loc, Class<ItemType> elementClass) {
    	return new ObjPtrIr<ItemType>(loc, elementClass);
    }

    /** Creates a new pointer for the given element class and parameter name. */
    public static <ItemType extends IrObj> ObjPtrIr<ItemType> create(LocatedItem loc, Class<ItemType> elementClass, String paramName) {
    	return new ObjPtrIr<ItemType>(loc, elementClass, paramName);
    }
    
	public ObjPtrIr(LocatedItem location) {
		// With no item class, paramName stays null, so getGuidSegment() returns null.
		this(location, null);
	}
	
	private ObjPtrIr(LocatedItem location, Class<T> itemClass) {
		super(location);
		this.itemClass = itemClass;
		// The default parameter name is the target class's element name. For example, a pointer to
		// OperatorIr gets "box".
		if ((itemClass != null) && itemClass.isAnnotationPresent(ElementDescriptor.class)) {
			ElementDescriptor desc = itemClass.getAnnotation(ElementDescriptor.class);
			this.paramName = desc.name();
		}
	}

	private ObjPtrIr(LocatedItem location, Class<T> itemClass, String paramName) {
		super(location);
		this.itemClass = itemClass;
		this.paramName = paramName;
	}
	
	/**
	 * returns the parameter name of the pointed to object
	 */
	@Override public String getParamName() {
		// Reports the pointee's parameter name, not the stored paramName. Returns "" when the
		// pointer is empty or the pointee is not a BaseIr.
		if (irObj instanceof BaseIr) {
			return ((BaseIr) irObj).getParamName();
		}
		return "";
	}

	@Override
	public ObjPtrIr<T> clone(LocatedItem location) throws CloneNotSupportedException {
		@SuppressWarnings("unchecked")		// we know that the clone is a ObjPtrIr<T>
		ObjPtrIr<T> clone = (ObjPtrIr<T>) super.clone(location);
		// The item class and parameter name are copied explicitly onto the clone.
		clone.itemClass = itemClass;
		clone.paramName = paramName;
		return clone;
	}
	
	@Override 
	public <Ex extends Exception> void visit(IrVisitor<Ex> visitor) throws Ex {
		visitor.acceptObjPtr(this);
	}
	
	@Override
	public List<? extends IrObj> getChildren() {
		// The only child is the pointee.
		if (!isEmpty()) {
			return children(irObj);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the pointed to item.
	 * @return The pointed to object or null, if the pointer is empty.
	 */
	public T get() {
		return irObj;
	}
	
    @Override
    @SuppressWarnings("unchecked")
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
    	T value;
        // Accepts either another pointer, whose target is copied, or the target object itself.
        if (!(other instanceof ObjPtrIr<?>)) {
        	value = (T) other;
        }
        else {
            ObjPtrIr<T> objPtr = (ObjPtrIr<T>) other;
            if (!objPtr.isEmpty()) {
            	value = objPtr.get();
            } else {
            	value = null;
            }
        }
    	if (value != null) {
        	// DEEP gives this pointer its own clone at the new location. Otherwise both pointers
        	// share one object.
        	if (deepOrShallow == DeepOrShallowCopy.DEEP) {
        		@SuppressWarnings("unchecked")
				T clonedValue = (T) value.clone(location);
        		value = clonedValue;
        	}
        	setReference(value);	// notifies listeners as well
        } else {
            // An empty or null source empties this pointer.
            clear();
        }
    }
	
	public final void setReference(T ptr) {
		// Compared by identity, so setting the same object again fires nothing. Events fire in
		// this order: removed for the old value, added for the new one, then changed(new, old).
		if (ptr != irObj) {
			T old = irObj;
			irObj = ptr;
			if (old != null) {
				fireRemoved(old);
			}
			if (ptr != null) {
				fireAdded(irObj);
			}
			fireChanged(ptr, old);
		}
	}

	public boolean isEmpty() {
		return irObj == null;
	}

	public Class<T> getItemClass() {
		return itemClass;
	}
	
	/**
	 * On a non-empty pointer this fires removed and changed, but no added.
	 */
	public final void clear() {
		setReference(null);
	}

	@Override
	public String getGuidSegment() {
		return paramName;
	}
}
