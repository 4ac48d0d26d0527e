/*
 * Binds ReferenceListener to schemas: names are resolved through the schema provider's
 * getSchemaIr. Subclasses still define refChanged.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;

public abstract class SchemaReferenceListener extends ReferenceListener<SchemaIr, SchemaIrProvider> {
	
	public SchemaReferenceListener(SchemaIrProvider provider, IrListener listener) {
		super(provider, listener);
	}

	@Override
	public SchemaIr lookupByName(String name) {
		return getProvider().getSchemaIr(name);
	}

}
