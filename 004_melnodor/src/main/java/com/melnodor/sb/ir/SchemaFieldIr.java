/*
 * A schema field in IR form, holding a name, a field type, a description and a partitioning flag
 * as child attributes. It is built from a location alone, from a name plus a data type or IR field
 * type, or from a runtime Schema.Field. createSchemaField turns it back into a Schema.Field by
 * having the SchemaFieldTypeIr resolve the type, and failures are recorded in the given errors.
 * Equivalence checks and string forms hand the type part to the SchemaFieldTypeIr and put the
 * field name in front.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * A field of a schema: its name, its type and its description.
 */
@ElementDescriptor(name = "field")
public class SchemaFieldIr extends NamedIrObj {
	private static final Desc<String> NAME = new Desc<String>("name").xmlAttr().required("Name.Required.Error").identifier();
	private static final Desc<String> DESCRIPTION = new Desc<String>("description").xmlAttr();
	/**
	 * The partitioning flag defaults to false.
	 */
	private static final Desc<Boolean> PARTITIONING_FIELD = new Desc<Boolean>("partitioning-field", false).xmlAttr().noSerializeDefault();

	private final SchemaFieldTypeIr fieldType;
	private final AttrString description;
	private final AttrBool partitioningField;

	public SchemaFieldIr(LocatedItem location) {
		super(location, NAME);
		// Every child attribute shares the field's location.
		fieldType = new SchemaFieldTypeIr(location);
		description = new AttrString(DESCRIPTION, location);
		partitioningField = new AttrBool(PARTITIONING_FIELD, location);
	}

	public SchemaFieldIr(String name, DataType type) {
		// The type object is created at Location.NOWHERE, so a field built this way has no source
		// position.
		this(name, new SchemaFieldTypeIr(Location.NOWHERE, type));
	}

	public SchemaFieldIr(String name, SchemaFieldTypeIr type) {
		// The type object is used as the field's location; the field then keeps its own fieldType
		// object and takes the given type's content through set, instead of holding the object
		// passed in.
		this(type);
		name().set(name);
		fieldType.set(type);
	}

	/**
	 * IR form of a schema field; named tuple schemas are resolved through the resolver.
	 */
	public SchemaFieldIr(LocatedItem location, Schema.Field field, SchemaIrProvider resolver) {
		this(location);
		name().set(field.getName());
		description.set(field.getDescription());
		// The nested type is built with the same resolver, so a named tuple schema in the runtime
		// type stays named.
		fieldType.set(new SchemaFieldTypeIr(location, field.getCompleteDataType(), resolver));
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptSchemaField(this);
	}

	@Override
	public List<? extends IrObj> getChildren() {
		// The inherited children come first, then the type, description and flag, in that order.
		return childrenWithSuper(super.getChildren(), fieldType, description, partitioningField);
	}

	public SchemaFieldTypeIr fieldType() {
		return fieldType;
	}

	public AttrEnum<DataType> dataType() {
		return fieldType.dataType();
	}

	public DataType getDataType() {
		return fieldType.getDataType();
	}

	public AttrString description() {
		return description;
	}

	public AttrBool getPartitioningField() {
		return partitioningField;
	}

	/**
	 * Problems are recorded in errors and give a null result.
	 */
	public Schema.Field createSchemaField(SchemaUtil.SchemaProvider schemaProvider, TypecheckErrors errors) {
		CompleteDataType type = fieldType.createCompleteDataType(schemaProvider, errors);
		// A null type means createCompleteDataType has already recorded why, so nothing more is
		// reported here.
		if (type == null)
			return null;
		String desc = description.get();
		// A missing description becomes an empty string, so the runtime field never gets a null
		// description.
		return new Schema.Field(getName(), desc == null ? "" : desc, type);
	}

	/**
	 * True when both fields have the same name and equivalent types.
	 */
	public boolean isEquivalentWith(SchemaFieldIr other, SchemaIrProvider provider) {
		// Names must match exactly; the types are then compared part by part through the provider,
		// so two fields named "a" with list types are equal only if their element types are
		// equivalent.
		return Util.equals(getName(), other.getName()) && fieldType.isEquivalentWith(other.fieldType(), provider);
	}

	public String stringRep() {
		// The name and the type's serialized form are joined by one space, so a field "items"
		// whose element type serializes as X gives "items list(X)".
		return getName() + " " + fieldType.stringRep();
	}

	public String toHumanString(SchemaIrProvider provider) {
		return getName() + " " + fieldType.toHumanString(provider);
	}

	@Override
	public String toString() {
		// Debug output uses the serialized form.
		return stringRep();
	}
}
