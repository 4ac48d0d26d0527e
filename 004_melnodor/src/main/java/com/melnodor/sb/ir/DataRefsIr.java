/*
 * A named list whose entries are DataRefIr objects, fixed by the DATA_REF list descriptor;
 * visitors reach it through acceptDataRefs.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

public class DataRefsIr extends NamedListIr<DataRefIr> {

	private static final ListDesc<DataRefIr> DATA_REF = ListDesc
			.create(DataRefIr.class);

	public DataRefsIr(LocatedItem location) {
		super(DATA_REF, location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptDataRefs(this);
	}

}
