/*
 * Base for box nodes, adding a layout object, a disabled flag and a description to a named node.
 * Only the description and disabled flag are added to children; the layout is left out, so
 * BaseIr's set, compare and equality code does not reach it. Each subclass must name its sort
 * priority, and visitors are sent to acceptBox.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.parameters.BoxLayoutIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

public abstract class BoxIr extends NamedIrObj {
	/**
	 * The disabled flag starts as false and is an XML attribute.
	 */
	private static final Desc<Boolean> DISABLED = new Desc<Boolean>("disabled",
			false).xmlAttr().noSerializeDefault();
	private static final Desc<String> DESCRIPTION = new Desc<String>(
			"description").property().noSerializeDefault();

	private final BoxLayoutIr boxLayout;
	private final AttrBool disabled;
	private final AttrString description;

	public BoxIr(LocatedItem location) {
		super(location);
		this.boxLayout = new BoxLayoutIr(location);
		this.disabled = new AttrBool(DISABLED, location);
		this.description = new AttrString(DESCRIPTION, location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptBox(this);
	}

	@Override
	public List<? extends IrObj> getChildren() {
		// The description comes before the disabled flag; index-based pairing in BaseIr depends on
		// this order.
		return childrenWithSuper(super.getChildren(), description, disabled);
	}

	public BoxLayoutIr boxLayout() {
		return boxLayout;
	}

	public AttrBool disabled() {
		return disabled;
	}

	public AttrString description() {
		return description;
	}

	/**
	 * Each concrete box names the group it sorts into.
	 */
	public abstract SortPriority getSortPriority();

	@Override
	public String toString() {
		return "BoxIr [boxLayout=" + boxLayout + ", disabled=" + disabled
				+ ", description=" + description + "] ->" + super.toString();
	}
}
