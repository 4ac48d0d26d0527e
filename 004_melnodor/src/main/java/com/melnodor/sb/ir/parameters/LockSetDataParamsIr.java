/*
 * Holds the data parameters of a "lockset", adding a key schema reference under the "key-schema"
 * descriptor. getChildren is overridden to report only that reference. getDataRefId returns the
 * TYPE constant, so every instance shares the same id.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

public class LockSetDataParamsIr extends DataParamsIr {
	public static final String TYPE = "lockset";
	private static final Desc<String> KEY_SCHEMA = new Desc<>("key-schema", "");
	private final SchemaReferenceIr keySchemaRef;
	
	public LockSetDataParamsIr(LocatedItem location) {
		super(location);
		this.keySchemaRef = new SchemaReferenceIr(KEY_SCHEMA, location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptLockSetDataParams(this);
	}
	
	@Override
	public List<? extends IrObj> getChildren() {
		return children(keySchemaRef);
	}
	
	public SchemaReferenceIr keySchemaRef() {
		return keySchemaRef;
	}
	
	@Override
	public String getDataRefId() {
		return TYPE;
	}
	
}
