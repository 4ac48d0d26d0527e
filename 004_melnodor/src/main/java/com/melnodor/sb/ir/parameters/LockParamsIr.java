/*
 * Holds the parameters of a lock operator: a single list of key strings under the "key"
 * descriptor. createNew and createEmpty both just call the constructor, so there is no preset
 * template. getKey returns the live list node, so edits made through it change these parameters.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

public class LockParamsIr extends BaseOpParamsIr {

	public static final String TYPE = "lock";
	private static final ListDesc<LocatedString> KEY = 
			ListDesc.createParam("key", LocatedString.class);

	private final ListStringParamIr key;
	
	public static LockParamsIr createNew(LocatedItem location) {
		return new LockParamsIr(location);
	}
	
	public static LockParamsIr createEmpty(LocatedItem location) {
		return new LockParamsIr(location);
	}
	
	public LockParamsIr(LocatedItem location) {
		super(location);
		this.key = new ListStringParamIr(KEY, location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptLockParams(this);
	}
	
	@Override
	public List<? extends IrObj> getOperatorParams() {
		return children(key);
	}
	
	public List<LocatedString> getKey() {
		return key;
	}
	
	public void setKey(List<LocatedString> key) {
		this.key.set(key);
	}
	
	/**
	 * Every string in val receives the same location loc.
	 */
	public void setKey(List<String> val, LocatedItem loc) {
		this.key.set(val, loc);
	}

}
