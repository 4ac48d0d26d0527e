/*
 * Describes a reference to a data item with a required name and a required id that defaults to the
 * empty string, both held as XML attributes; visitors reach it through acceptDataRef.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

@ElementDescriptor(name = "dataref")
public class DataRefIr extends NamedIrObj {

	private static final Desc<String> NAME = new Desc<String>("name")
			.xmlAttr().required("Name.Required.Error");
	/**
	 * The empty-string default means a new reference has an id value even before one is assigned.
	 */
	private static final Desc<String> ID = new Desc<String>("id", "")
			.required().xmlAttr();

	private final AttrString id;

	public DataRefIr(LocatedItem location) {
		// Passes this class's NAME descriptor to the parent, so the name attribute takes its
		// required setting and message key.
		super(location, NAME);
		id = new AttrString(ID, location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptDataRef(this);
	}

	@Override
	public List<? extends IrObj> getChildren() {
		return childrenWithSuper(super.getChildren(), id);
	}

	public AttrString id() {
		return id;
	}

}
