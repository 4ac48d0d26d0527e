/*
 * Holds a list of located strings as an IR node and directs visitors to acceptListStringParam. The
 * two-argument set wraps each plain string with one shared location, then replaces the contents
 * through the inherited set.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.ListIr;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.List;

public class ListStringParamIr extends ListIr<LocatedString> {

	public ListStringParamIr(ListDesc<LocatedString> desc, LocatedItem location) {
		super(desc, location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptListStringParam(this);
	}

	public void set(List<String> entries, LocatedItem location) {
		List<LocatedString> list = new ArrayList<LocatedString>();
		for (String entry : entries) {
			list.add(LocatedString.wrap(entry, location));
		}
		set(list);
	}

}
