/*
 * Models a data element as a box with a required type attribute, an optional description and a
 * pointer to a parameter object chosen from the type. The name-and-type constructor builds that
 * parameter object through DataParamsFactoryIr straight away and rethrows its checked
 * StreamBaseException as a RuntimeException, so a failure there surfaces from the constructor. The
 * location-only constructor leaves the pointer for setDataParams to fill. Boxes of this kind
 * report SortPriority.DATA.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.parameters.DataParamsFactoryIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

@ElementDescriptor(name = "data")
public class DataConstructIr extends BoxIr {

	private static final Desc<String> TYPE = new Desc<String>("type")
			.required().xmlAttr();
	private static final Desc<String> DESCRIPTION = new Desc<String>(
			"description").xmlAttr();

	private final ObjPtrIr<BaseIr> dataParams;
	private final AttrString type;
	private final AttrString description;

	public DataConstructIr(LocatedString name, String type) {
		// Delegates first so the attribute fields and the pointer exist before they are written.
		this(name.getLocation());
		name().set((Loc) name);
		type().set(type);
		try {
			// Parameters are created from the located type value set just above, so type must be
			// set before this call.
			dataParams.setReference(DataParamsFactoryIr.createParams(type()
					.getLocated()));
		} catch (StreamBaseException e) {
			throw new RuntimeException(e);
		}

	}

	public DataConstructIr(LocatedItem location) {
		super(location);
		dataParams = ObjPtrIr.create(location, BaseIr.class);
		type = new AttrString(TYPE, location);
		description = new AttrString(DESCRIPTION, location);
	}

	@Override
	public List<? extends IrObj> getChildren() {
		// Children are the inherited ones followed by type, parameters and description, in that
		// order.
		return childrenWithSuper(super.getChildren(), type, dataParams,
				description);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptDataConstruct(this);
	}

	public AttrString type() {
		return type;
	}

	public ObjPtrIr<BaseIr> dataParams() {
		return dataParams;
	}

	public void setDataParams(BaseIr dataIr) {
		dataParams.setReference(dataIr);
	}

	@Override
	public AttrString description() {
		return description;
	}

	@Override
	public SortPriority getSortPriority() {
		return SortPriority.DATA;
	}
}
