package com.melnodor.sb.ir;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The parent schemas of a schema, in inheritance order.
 */
@ElementDescriptor(name = "parent-schemas")
public class ParentSchemasIr extends ListIrObjs<ParentSchemaIr> {
	private static final ListDesc<ParentSchemaIr> PARENTS = ListDesc.create(ParentSchemaIr.class);

	public ParentSchemasIr(LocatedItem location) {
		super(PARENTS, location);
	}

	@Override
	public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
		visitor.acceptParentSchemas(this);
	}

	/**
	 * Resolves every parent; parents that do not resolve are reported in errors and left out.
	 */
	public List<Schema> createSchemaList(SchemaUtil.SchemaProvider schemaProvider, TypecheckErrors errors) {
		List<Schema> ret = new ArrayList<Schema>(size());
		for (ParentSchemaIr parent : this) {
			Schema schema = parent.resolveSchema(schemaProvider, errors);
			if (schema != null)
				ret.add(schema);
		}
		return ret;
	}
}
