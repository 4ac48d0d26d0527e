/*
 * Declares the contract every IR element meets: located, cloneable and comparable, and visitable
 * by an IrVisitor. Each element can copy state from another element, clone itself at a new
 * location, and register listeners through two pairs of add and remove methods.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.event.IrListener;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.SBCloneable;

/**
 * Common interface of all elements of the app IR.
 */
public interface IrObj extends LocatedItem, SBCloneable, Comparable<IrObj> {

    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T;
    
    public void set(IrObj other);

    public IrObj clone(LocatedItem location) throws CloneNotSupportedException;

    
    public void addListener(IrListener listener);
    public void removeListener(IrListener listener);
    
    public void doAddListener(IrListener listener);
    public void doRemoveListener(IrListener listener);
    
}
