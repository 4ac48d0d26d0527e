package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

abstract public class BaseStreamPortIr extends NamedIrObj {
	
	private static final Desc<String> NAME = new Desc<String>("name").xmlAttr();
	private static final Desc<String> STREAM = new Desc<String>("stream").xmlAttr();
	/**
	 * Defaults to false and is not written out while it has the default value.
	 */
	private static final Desc<Boolean> DISABLED = new Desc<Boolean>("disabled", false).xmlAttr().noSerializeDefault();
	private static final Desc<String> DESCRIPTION = new Desc<String>("description");
	private final AttrString stream;
	private final AttrBool disabled;
	private final AttrString description;
	
	public BaseStreamPortIr(LocatedItem location) {
		super(location, NAME);
		this.stream = new AttrString(STREAM, location);
		this.disabled = new AttrBool(DISABLED, location);
		this.description = new AttrString(DESCRIPTION, location);
	}

	@Override
	public List<? extends IrObj> getChildren() {
		// Starts a new list instead of extending super.getChildren(), so name() is listed
		// explicitly and comes first.
		return children(name(), stream, disabled, description); 
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Getters
	///////////////////////////////////////////////////////////////////////////

    /**
     * @return the name of the input stream connected to this port
     */
	public AttrString stream() {
		return stream;
	}
		
	/**
	 * @return true if the input stream associated with this port is disabled
	 */
	public AttrBool disabled() {
		return disabled;
	}
	
	/**
	 * @return the text from the operator's description tag
	 */
	public AttrString description() {
		return description;
	}
	
	@Override
	public String toString() {
		// Shows only the stream; name, disabled and description are not printed.
		return stream().toString();
	}
	
}
