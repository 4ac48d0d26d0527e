package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.util.LocatedItem;

/**
 * A list of IR objects that knows how to make its next member, so readers and editors can grow
 * it without knowing the member class.
 */
public abstract class ResizeableListIrObjs<T extends IrObj> extends ListIrObjs<T> {

	public ResizeableListIrObjs(ListDesc<T> desc, LocatedItem location) {
		super(desc, location);
	}

	/**
	 * @return a new member suited to be appended to this list; it is not added.
	 */
	public abstract T newListMember();
}
