/*
 * Holds one named constant as an IR node with an expression string and a description, each kept as
 * an AttrString child so visitors and serialization see them after the inherited name. Every
 * setter, as well as update and setValue, writes the attribute and then notifies the registered
 * ConstantChangeListeners, which is how an owning list such as ConstantsIr learns of edits.
 * Equality compares only name and expression, so two constants that differ only in description are
 * equal.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * IR node representing a constant definition.
 * 
 */
@ElementDescriptor(name = "constant")
public class ConstantIr extends NamedIrObj {

	/**
	 * Constant listener.
	 */
	public interface ConstantChangeListener {

		/**
		 * Called after a change to name, expression or description; it carries no details, so a
		 * listener must re-read the constant.
		 */
		public void constantChanged();

	}

	/**
	 * Both descriptors default to the empty string, so a constant built from a location alone
	 * starts with an empty expression and description.
	 */
	private static final Desc<String> EXPR = new Desc<String>("expr", "")
			.xmlAttr().expr();
	private static final Desc<String> DESCRIPTION = new Desc<String>(
			"description", "").xmlAttr();

	private List<ConstantChangeListener> listeners = new ArrayList<ConstantChangeListener>();
	private AttrString expr;
	private AttrString description;

	/**
	 * Constructor for ConstantIR
	 */
	public ConstantIr(String aName, String aExpr, String aDescription) {
		this(aName, aExpr, aDescription, Location.NOWHERE);
	}

	/**
	 * Constructor for ConstantIR
	 */
	public ConstantIr(String aName, String aExpr, String aDescription,
			Location location) {
		// Delegates to the location constructor first so the attribute objects exist before values
		// are written into them; expr and description are set directly here, with no change
		// notification.
		this(location);
		setName(aName);
		expr.set(aExpr);
		description.set(aDescription);
	}

	public ConstantIr(LocatedItem location) {
		super(location);
		// The name starts as the empty string, so getName never returns an unset value on a
		// freshly located constant.
		setName("");
		expr = new AttrString(EXPR, location);
		description = new AttrString(DESCRIPTION, location);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melnodor.sb.ir.IrObj#visit(com.melnodor.sb.ir.visitor.IrVisitor)
	 */
	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptConstant(this);
	}

	@Override
	public List<? extends IrObj> getChildren() {
		// Appends expr and then description after the parent's children, which fixes their order
		// for anything walking the tree.
		return childrenWithSuper(super.getChildren(), expr, description);
	}

	public void setName(String aName) {
		// Null is rejected only when assertions are enabled; otherwise the value is passed on
		// unchecked.
		assert aName != null;
		name().set(aName);
		fireChanged();
	}

	public void setExpr(String aExpr) {
		assert aExpr != null;
		expr.set(aExpr);
		fireChanged();
	}

	public void setDescription(String aDescription) {
		assert aDescription != null;
		description.set(aDescription);
		fireChanged();
	}

	/**
	 * Changes name and expression with a single notification, where calling setName and setExpr
	 * would notify twice; unlike the setters it has no null assertions.
	 */
	public void update(String newName, String aExpr) {
		name().set(newName);
		expr.set(aExpr);
		fireChanged();
	}

	@Override
	public String getName() {
		return name().get();
	}

	public String getExpr() {
		return expr.get();
	}

	public String getDescription() {
		return description.get();
	}

	@Override
	public String toString() {
		// Uses the AttrString object rather than getExpr(), so the text after "=" comes from
		// AttrString's own toString.
		return getName() + "=" + expr;
	}

	public AttrString expr() {
		return expr;
	}

	public AttrString description() {
		return description;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ConstantIr) {
			ConstantIr rhs = (ConstantIr) obj;
			return Util.equals(getName(), rhs.getName())
					&& Util.equals(getExpr(), rhs.getExpr());
		}
		return false;
	}

	public void addListener(ConstantChangeListener l) {
		listeners.add(l);
	}

	public void removeListener(ConstantChangeListener l) {
		listeners.remove(l);
	}

	private void fireChanged() {

		// Iterating a copy lets a listener add or remove listeners while being notified without a
		// ConcurrentModificationException.
		ArrayList<ConstantChangeListener> copyListenerList = new ArrayList<ConstantChangeListener>(
				listeners);
		for (ConstantChangeListener snl : copyListenerList) {
			snl.constantChanged();
		}
	}

	/**
	 * Copies the fields one at a time through the setters, so listeners receive three
	 * notifications, the first after only the name has changed.
	 */
	public void setValue(ConstantIr newValue) {
		setName(newValue.getName());
		setExpr(newValue.getExpr());
		setDescription(newValue.getDescription());
	}

}
