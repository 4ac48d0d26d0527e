/*
 * A string attribute node of its own type, built from any descriptor and location.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

public class CaptureNameIr extends AttrString {

	public CaptureNameIr(Desc<String> desc, LocatedItem location) {
		super(desc, location);
	}
}
