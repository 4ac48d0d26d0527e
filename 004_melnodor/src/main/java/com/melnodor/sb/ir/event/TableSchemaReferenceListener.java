/*
 * Resolves a referenced name to a table schema by asking the provider given at construction, and
 * passes the provider and listener to the ReferenceListener base class.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.TableSchemaIrProvider;

public abstract class TableSchemaReferenceListener extends ReferenceListener<TableSchemaIr, TableSchemaIrProvider>
{
    public TableSchemaReferenceListener(TableSchemaIrProvider provider, IrListener listener)
    {
    	super(provider, listener);
    }
    
	@Override
	public TableSchemaIr lookupByName(String name)
	{
		return getProvider().getTableSchema(name);
	}
}
