/*
 * Follows the object a reference points to. The listener given to the constructor stays attached
 * to the current target, or to the part of it chosen by getSubElement, and refChanged reports each
 * new target. A reference can point by name, watched by nameChangeListener and resolved through
 * lookupByName, or hold the object directly, watched by privateObjListener. This class's own event
 * handlers are empty; all tracking happens through those two listeners and add/removeSubListeners.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.ReferenceIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

public abstract class ReferenceListener<Ir extends NamedIrObj, P> implements
		IrHierarchicalListener {
	private final IrListener nameChangeListener = new BaseIrListener() {
		@Override
		public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
			// The listener moves off the old target before it is attached to the new one. A name
			// that Util.isEmpty treats as empty, or one that no longer resolves, detaches nothing.
			if (!Util.isEmpty((LocatedString) oldValue)) {
				Ir oldRef = ReferenceListener.this.lookupByName(oldValue.toString());
				if (oldRef != null) {
					removeSubElementListener(oldRef);
				}
			}
			if (!Util.isEmpty((LocatedString) newValue)) {
				Ir newReferenced = ReferenceListener.this.lookupByName(newValue.toString());
				if (newReferenced != null) {
					addSubElementListener(newReferenced);
				}
				// refChanged is called even when the new name does not resolve; it then receives
				// null, as it does for an empty name.
				ReferenceListener.this.refChanged(newReferenced);
			} else {
				ReferenceListener.this.refChanged(null);
			}
		}
	};
	/**
	 * Used when the reference holds the object directly: old and new values are the target objects
	 * themselves, cast to Ir.
	 */
	private final IrListener privateObjListener = new BaseIrListener() {
		@Override
		public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
			if (oldValue != null) {
				removeSubElementListener((Ir) oldValue);
			}
			if (newValue != null) {
				addSubElementListener((Ir) newValue);
				ReferenceListener.this.refChanged((Ir) newValue);
			} else {
				ReferenceListener.this.refChanged(null);
			}
		}
	};
	/**
	 * Passed to every getReferenced call and to ReferenceIr when it registers this listener, so
	 * names resolve against one source.
	 */
	private final P provider;
	/**
	 * The listener that is moved from target to target as the reference changes.
	 */
	private IrListener listener;


	protected ReferenceListener(P provider, IrListener listener) {
		this.provider = provider;
		this.listener = listener;
	}
	
	/**
	 * Both attaching and detaching go through this method. An override must return the same object
	 * for a given target, or a detach misses the object attached to earlier.
	 */
	protected IrObj getSubElement(Ir referencedObj) {
		return referencedObj;
	}
	
	public abstract void refChanged(Ir referenced);

	@Override
	public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
	}

	@Override
	public void irChildAdded(IrObj parent, IrObj added) {
	}

	@Override
	public void irChildRemoved(IrObj parent, IrObj removed) {
	}
	
	@Override
	public void irPreSet(IrObj objectBeingSet, IrObj objectBeingSetTo) {
	}
	
	@Override
	public void irPostSet(IrObj objectBeingSet, IrObj objectBeingSetTo) {
	}


	public abstract Ir lookupByName(String name);
	
	public IrListener getNameChangeListener() {
		return nameChangeListener;
	}
	
	public IrListener getPrivateObjListener() {
		return privateObjListener ;
	}

	protected P getProvider() {
		return provider;
	}
	
	
    @Override
	@SuppressWarnings("unchecked")
	public void addSubListeners(IrObj root) {
    	// Roots that are not ReferenceIr are ignored.
    	if (root instanceof ReferenceIr<?, ?>) {
    		ReferenceIr<Ir, P> ref = (ReferenceIr<Ir, P>) root;
    		ref.addListeners(this, provider);
            // After ReferenceIr has registered this listener, the listener is also attached to the
            // current target. An empty or unresolved reference attaches nothing.
            if (!ref.isEmpty()) {
                Ir referenced = ref.getReferenced(provider);
                if (referenced != null) {
                    addSubElementListener(referenced);
                }
            }
    	}
    }

	@Override
	@SuppressWarnings("unchecked")
	public void removeSubListeners(IrObj root) {
    	if (root instanceof ReferenceIr<?, ?>) {
    		ReferenceIr<Ir, P> ref = (ReferenceIr<Ir, P>) root;
    		// The mirror of addSubListeners. The target is looked up again here, so it must still
    		// resolve to the same object for the detach to reach it.
    		ref.removeListeners(this, provider);
            if (!ref.isEmpty()) {
                Ir referenced = ref.getReferenced(provider);
                if (referenced != null) {
                    removeSubElementListener(referenced);
                }
            }
    	}
	}
    
    private void addSubElementListener(Ir referenced) {
    	getSubElement(referenced).addListener(listener);
	}
    
    private void removeSubElementListener(Ir referenced) {
		getSubElement(referenced).removeListener(listener);
	}

}
