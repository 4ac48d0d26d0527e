/*
 * A schema reference used for function arguments that passes its descriptor and location to
 * SchemaReferenceIr and adds no behavior of its own.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

public class FunctionArgumentSchemaReferenceIr extends SchemaReferenceIr {

	public FunctionArgumentSchemaReferenceIr(Desc<String> schemaDesc,
			LocatedItem location) {
		super(schemaDesc, location);
	}

}
