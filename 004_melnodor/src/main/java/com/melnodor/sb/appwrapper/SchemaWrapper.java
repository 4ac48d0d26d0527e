/*
 * Wraps a named schema item. The public constructor takes only NamedSchemaItem, while the
 * protected one accepts any PortableItem, which getItem's cast then assumes is a NamedSchemaItem.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.PortableItem;

public class SchemaWrapper extends PortableItemWrapper implements IAppItemWrapper {

    public SchemaWrapper(NamedSchemaItem item) {
        this((PortableItem) item);
    }

    protected SchemaWrapper(PortableItem item) {
        super(item);
    }

    @Override
    public NamedSchemaItem getItem() {
        return (NamedSchemaItem) it;
    }

    public Schema getSchema() {
        return getItem().getSchema();
    }

}
