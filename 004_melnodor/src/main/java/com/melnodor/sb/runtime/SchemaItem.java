package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Xml;

/**
 an item for holding an unnamed schema in an application.
 These are not the same as schemas named using a CREATE SCHEMA statement.
 The only thing to do with one of these is get the schema.
 */
public final class SchemaItem extends ItemImpl {

    private final Schema schema;
    /**
     * The item's name comes from the schema and its location from locatedItem, so schema must be
     * non-null.
     */
    SchemaItem(App owner, Schema schema, LocatedItem locatedItem) throws StreamBaseException {
        super(owner, LocatedString.wrap(schema.getName(), locatedItem));
        this.schema = schema;
    }
    public String describe() {
        return Xml.serialize(schema.as_xml());
    }
	public Schema getSchema() {
		return schema;
	}
    /**
     * SemanticHashAppVisitor handles this call by hashing the schema under the "__US" tag.
     */
    public <E extends Exception, O> void visit(AppItemVisitor<E,O> v, O obj) throws E {
        v.visitUnnamedSchema(this, obj);
    }

    public String describeType() {
    	return "schema";
    }
}
