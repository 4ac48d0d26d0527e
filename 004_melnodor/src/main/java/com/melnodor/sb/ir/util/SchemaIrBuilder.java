package com.melnodor.sb.ir.util;

import com.melnodor.sb.DataType;
import com.melnodor.sb.ir.ParentSchemaIr;
import com.melnodor.sb.ir.ReturnTypeIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;

import java.util.Iterator;

/**
 * Helper for building Schemas easier and quicker
 */
public class SchemaIrBuilder {
    /**
     * Every add method changes this schema in place, and getSchema returns it as is.
     */
    private final SchemaIr schema;

    public SchemaIrBuilder(LocatedItem location) {
        schema = new SchemaIr(location);
    }

    public SchemaIrBuilder(LocatedItem location, String name) {
        schema = new SchemaIr(LocatedString.wrap(name, location));
    }

    public SchemaIrBuilder() {
        this(Location.NOWHERE);
    }

    public SchemaIrBuilder(String name) {
        // A null name gives an unnamed schema at Location.NOWHERE.
        if (name == null) {
            schema = new SchemaIr(Location.NOWHERE);
        } else {
            schema = new SchemaIr(name);
        }
    }

    public SchemaIrBuilder(SchemaIr schemaIr) {
         // Wraps the given schema rather than copying it, so later adds change the caller's
         // schema.
         schema = schemaIr;
    }

    public SchemaIr getSchema() {
        return schema;
    }

    /**
     * Add a field to a schema
     * @param name  the name of the field
     * @param type  the data type of the field
     */
    public SchemaIrBuilder addField(String name, DataType type) {
        schema.fields().add(new SchemaFieldIr(name, type));
        return this;
    }

    /**
     * Add a field that is a tuple
     * @param name  the name of the field
     * @param tupleSchema  The schema for the tuple field
     */
    public SchemaIrBuilder addTupleField(String name, SchemaIr tupleSchema) {
        createAndAddTupleField(name, tupleSchema);
        return this;
    }

    /**
     * Returns the new field instead of the builder, so this call cannot be chained.
     */
    public SchemaFieldIr addTupleField(String name, String schemaName, Location location) {
        SchemaFieldIr ret = new SchemaFieldIr(name, SchemaFieldTypeIr.forTuple(schemaName, location));
        schema.fields().add(ret);
        return ret;
    }

    /**
     * Create a tuple field, add it to the schema and return it
     * @param name  the name of the field
     * @param tupleSchema  The schema for the tuple field
     * @return the added field
     */
    private SchemaFieldIr createAndAddTupleField(String name, SchemaIr tupleSchema) {
        SchemaFieldIr ret = new SchemaFieldIr(name, SchemaFieldTypeIr.forTuple(tupleSchema));
        schema.fields().add(ret);
        return ret;
    }

    public SchemaIrBuilder addTupleField(String name, SchemaIrBuilder builder) {
        return addTupleField(name, builder.getSchema());
    }


    /**
     * Add a field that is a list of the given element type
     * @param name  the name of the field
     * @param listType  The element type for the list
     */
    public SchemaIrBuilder addListField(String name, SchemaFieldTypeIr listType) {
        schema.fields().add(new SchemaFieldIr(name, SchemaFieldTypeIr.forList(listType)));
        return this;
    }


    /**
     * Add a field that is a list tuple which includes the schema
     * @param name  the name of the field
     * @param listTupleSchema  The SchemaIr for the list of tuples
     */
    public SchemaIrBuilder addListField(String name, SchemaIr listTupleSchema) {
        SchemaFieldTypeIr listType = SchemaFieldTypeIr.forList(listTupleSchema);
        schema.fields().add(new SchemaFieldIr(name, listType));
        return this;
    }

    /**
     * Add a field that is a list of simple types
     * @param name  the name of the field
     * @param simpleListType  The DataType for the list
     */
    public SchemaIrBuilder addListField(String name, DataType simpleListType) {
        // The list element type is created with this builder's schema as its owner.
        schema.fields().add(new SchemaFieldIr(name, SchemaFieldTypeIr.forList(new SchemaFieldTypeIr(schema, simpleListType))));
        return this;
    }

    public SchemaFieldIr addListField(String name, String schemaName, Location location) {
        SchemaFieldIr ret = new SchemaFieldIr(name, SchemaFieldTypeIr.forList(schemaName, location));
        schema.fields().add(ret);
        return ret;
    }

    /**
     * Add a function field.
     * @param name  the name of the field
     * @param argumentSchema  the args/schemas
     * @param returnType  The return type of the function
     */
    public SchemaIrBuilder addFunctionField(String name, SchemaIr argumentSchema, ReturnTypeIr returnType) {
        schema.fields().add(new SchemaFieldIr(name, SchemaFieldTypeIr.forFunction(argumentSchema, returnType)));
        return this;
    }

    public SchemaIrBuilder addSubField(String path, DataType type) {
        return addSubField(new Path(path), type);
    }

    /**
     * Add a field, creating any missing enclosing tuple fields
     * @param path  the path to the field  ("x" for a field, "myTuple.x" for a subfield)
     * @param type  the data type of the field
     */
    public SchemaIrBuilder addSubField(Path path, DataType type) {
        // Walks the path. Each component but the last reuses the field of that name or creates a
        // tuple field, then descends into its private tuple schema. For "a.b.x" this creates a and
        // b if missing and adds x inside b. An existing field named like an intermediate component
        // must be a tuple with a private schema.
        SchemaIrBuilder builder = this;
        final Iterator<String> iterator = path.getComponents().iterator();
        while (iterator.hasNext()) {
            String component = iterator.next();
            if (iterator.hasNext() ) {
                SchemaFieldIr subField = builder.getSchema().fields().getByName(component);
                if (subField == null) {
                    subField = builder.createAndAddTupleField(component, new SchemaIr(builder.getSchema()));
                }
                builder = new SchemaIrBuilder(subField.fieldType().tupleSchemaRef().getPrivate());
            } else {
                // The last component is added without checking for an existing field of that name.
                builder.addField(component, type);
            }
        }
        // Returns the top-level builder, not the one for the nested schema.
        return this;
    }

    /**
     * Add a parent schema to this schema
     *
     * @param schemaIr  schema fields to add
     */
    public SchemaIrBuilder addParentSchema(SchemaIr schemaIr) {
        ParentSchemaIr parentSchema = new ParentSchemaIr(schemaIr);
        // The same schemaIr goes both to the constructor and to setSchemaIr.
        parentSchema.setSchemaIr(schemaIr);
        schema.parentSchemas().add(parentSchema);
        return this;
    }

    /**
     * Add a parent schema to this schema
     *
     * @param name  the name of the schemaIR to use
     */
    public SchemaIrBuilder addParentSchema(String name, Location loc) {
        ParentSchemaIr parentSchema = new ParentSchemaIr(loc);
        // Only the reference name is recorded; no SchemaIr is attached.
        parentSchema.setRefName(name);
        schema.parentSchemas().add(parentSchema);
        return this;
    }

    /**
     * Return that last field you added to help in setting it's location
     */
    public SchemaFieldIr lastFieldAdded() {
        // Fails on an empty schema. This is the last field of this schema's own list, so after a
        // nested addSubField it is not the nested field.
        return getSchema().fields().get(getSchema().fields().size() - 1);
    }
}
