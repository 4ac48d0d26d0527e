package com.melnodor.sb.ir;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.util.SchemaIrUtil;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * IR version of a schema
 *
 * @see Schema
 */
@ElementDescriptor(name = "schema")
public class SchemaIr extends NamedIrObj implements Iterable<SchemaFieldIr> {
	/**
	 * Selects how sameFieldsAs pairs fields: ORDER_AWARE compares by position, IGNORE_ORDER
	 * matches each field by name.
	 */
	public enum OrderAware {
		IGNORE_ORDER, ORDER_AWARE
	}

	private static final ListDesc<SchemaFieldIr> FIELDS = ListDesc.create(SchemaFieldIr.class);
	private static final Desc<String> DESCRIPTION = new Desc<String>("description").xmlAttr();
	/**
	 * Defaults to false. When true, createSchema fetches the schema by name from the provider
	 * instead of building it from the local fields and parents.
	 */
	private static final Desc<Boolean> LOOKUP = new Desc<Boolean>("lookup", false).noSerializeDefault();
	private static final Desc<String> NAME = new Desc<String>("name").xmlAttr().identifier();

	private final NamedListIr<SchemaFieldIr> fields;
	private final ParentSchemasIr parentSchemas;
	private final AttrString description;
	private final AttrBool lookup;

	public SchemaIr(LocatedItem location) {
		super(location, NAME);
		fields = new NamedListIr<SchemaFieldIr>(FIELDS, location);
		this.description = new AttrString(DESCRIPTION, location);
		this.parentSchemas = new ParentSchemasIr(location);
		this.lookup = new AttrBool(LOOKUP, location);
	}

	/**
	 * The cast selects the Loc overload of set.
	 */
	public SchemaIr(LocatedString name) {
		this(name.getLocation());
		name().set((Loc) name);
	}

	public SchemaIr(String name) {
		this(LocatedString.wrap(name));
		name().set(name);
	}

	public SchemaIr(LocatedItem location, Schema schema) {
		this(location, schema, SchemaIrProvider.EMPTY_SCHEMA_IR_PROVIDER);
	}

	public SchemaIr(Schema schema) {
		this(Location.NOWHERE, schema);
	}

	/**
	 * A null schema leaves an unnamed, empty IR. Only locally defined fields are copied; each
	 * parent becomes a ParentSchemaIr entry, so inherited fields are not duplicated here.
	 */
	public SchemaIr(LocatedItem location, Schema schema, SchemaIrProvider resolver) {
		this(location);
		if (schema != null) {
			name().set(schema.getName());
			description().set(schema.getDescription());
			for (Schema.Field field: schema.getLocallyDefinedFields().getFields())
				fields().add(new SchemaFieldIr(location, field, resolver));
			if (schema.getParentSchemas() != null) {
				for (Schema parentSchema: schema.getParentSchemas()) {
					ParentSchemaIr parent = new ParentSchemaIr(location);
					parent.setSchema(parentSchema, resolver);
					parentSchemas.add(parent);
				}
			}
		}
	}

	public SchemaIr(Schema schema, SchemaIrProvider resolver) {
		this(Location.NOWHERE, schema, resolver);
	}

	public SchemaIr(String schemaName, List<SchemaFieldIr> fieldList) {
		// The location spans all the given field locations; fieldList must not be null.
		this(Location.superSet(fieldList));
		name().set(schemaName);
		fields().addAll(fieldList);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptSchema(this);
	}

	@Override
	public List<? extends IrObj> getChildren() {
		return childrenWithSuper(super.getChildren(), parentSchemas, fields, description, lookup);
	}

	/**
	 * Return the named fields in this schema and in its parent schemas recursively
	 * 
	 * @param provider source of other schema ir that we may reference
	 */
	public NamedListIr<SchemaFieldIr> getAllFields(SchemaIrProvider provider) {
		// Errors found while combining fields go to a throwaway TypecheckErrors and are never
		// reported.
		return SchemaIrUtil.getCombinedSchemaFields(provider, this, new TypecheckErrors());
	}

	/**
	 * Return only the recursively named fields from the parent schemas
	 * 
	 * @param provider source of other schema ir that we may reference
	 */
	public NamedListIr<SchemaFieldIr> getParentFields(SchemaIrProvider provider) {
		return SchemaIrUtil.getCombinedParentSchemaFields(provider, this, new TypecheckErrors());
	}

	public NamedListIr<SchemaFieldIr> fields() {
		return fields;
	}

	public ParentSchemasIr parentSchemas() {
		return parentSchemas;
	}

	public AttrString description() {
		return description;
	}

	public String getDescription() {
		return description.get();
	}

	public void set(Schema schema) {
		set(schema, SchemaIrProvider.EMPTY_SCHEMA_IR_PROVIDER);
	}

	/**
	 * Builds a fresh IR from the schema and copies it into this one; a null schema yields an
	 * empty, unnamed IR.
	 */
	public void set(Schema schema, SchemaIrProvider resolver) {
		set(new SchemaIr(location, schema, resolver));
	}

	public AttrBool lookup() {
		return lookup;
	}

	public List<String> getParentSchemaNames() {
		List<String> parentSchemaNames = new ArrayList<String>();
		for (ParentSchemaIr parentSchema : parentSchemas) {
			parentSchemaNames.add(parentSchema.getSchemaName());
		}
		return parentSchemaNames;
	}

	public Schema createSchema(SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
		return createSchema(schemaProvider, (LocatedString) null);
	}

	public Schema createSchema(SchemaUtil.SchemaProvider schemaProvider, LocatedString tableName)
			throws TypecheckException {
		TypecheckErrors errors = new TypecheckErrors();
		Schema ret = createSchema(schemaProvider, errors, tableName);
		errors.throwFirstError();
		return ret;
	}

	public Schema createSchema(SchemaUtil.SchemaProvider schemaProvider, TypecheckErrors errors) {
		return createSchema(schemaProvider, errors, null);
	}

	/**
	 * Problems are recorded in errors rather than thrown, so the result may be null. Steps: lookup
	 * short-circuit, field-list validation, local field conversion, then parent merging.
	 */
	public Schema createSchema(final SchemaUtil.SchemaProvider schemaProvider, TypecheckErrors errors,
			LocatedString tableName) {
		// A lookup schema ignores its local fields and parents. An unknown name records an error
		// and returns null.
		if (lookup().get()) {
			Schema ret = schemaProvider.getNamedSchema(name().get());
			if (ret == null)
				errors.error(getLocation(), Msg.format("Unknown schema {0}", name().get()));
			return ret;
		}
		try {
			// Constructing the validator runs the check; the instance itself is discarded. A
			// validation failure is recorded and building continues.
			new Schema.ValidateFieldList<SchemaFieldIr>(fields(), true) {
				private boolean isFieldSameName(String schemaName, CompleteDataType dtType) {
					return dtType != null && dtType.getSchema() != null && Util.equals(schemaName, dtType.getSchema().getName());
				}

				@Override
				public String getFieldName(SchemaFieldIr field) {
					String name = field.name().get();
					// Only warns, and only when shadowing is disallowed and a tuple field has the
					// same name as its own schema.
					if ((!Schema.ALLOW_TUPLE_FIELD_SAME_NAME) && DataType.TUPLE.equals(field.getDataType())
							&& isFieldSameName(name, field.fieldType().createCompleteDataType(schemaProvider, errors))) {
						errors.addWarning(Warning.WarningKind.NAME_SHADOWING, field.getLocation(),
								"Naming a tuple field the same as its schema is not recommended. Please rename field " + name);
					}
					return field.name().get();
				}

				@Override
				public DataType getFieldType(SchemaFieldIr field) {
					return field.dataType().get();
				}

				@Override
				public Location getFieldLocation(SchemaFieldIr field) {
					return field.getLocation();
				}
			};
		} catch (SchemaValidationException e) {
			errors.error(e);
		}

		List<Schema.Field> schemaFields = new ArrayList<Schema.Field>(fields().size());
		for (SchemaFieldIr field : fields()) {
			Schema.Field schemaField = field.createSchemaField(schemaProvider, errors);
			// Fields that fail to convert are dropped, so the built schema can have fewer fields
			// than this IR.
			if (schemaField != null)
				schemaFields.add(schemaField);
		}
		Schema schema = null;
		try {
			String declaredName = name().get();
			// The table name is used only when the schema declares no name of its own.
			schema = new Schema(declaredName == null && tableName != null ? tableName.getString() : declaredName,
					schemaFields);
			schema.setDescription(description.get());
		} catch (StreamBaseIllegalArgumentException ex) {
			errors.error(new TypecheckException(getLocation(), ex));
		}
		// Parents are merged only if the local schema was built; otherwise null is returned.
		if (!parentSchemas.isEmpty() && schema != null) {
			// Up to this point we are happy with the fields locally defined in this schema
			List<Schema> parentSchemaList = parentSchemas.createSchemaList(schemaProvider, errors);
			try {
				List<StreamBaseException> schemaErrors = new ArrayList<StreamBaseException>();
				schema = SchemaUtil.createSchema(name().get(), schema, parentSchemaList, getLocation(), schemaErrors);
				errors.addAll(schemaErrors);
			} catch (StreamBaseException ex) {
				// Will collect an error, but return the schema that we got just prior to appending the parents
				errors.error(new TypecheckException(getLocation(), ex));
			}
		}

		return schema;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(name());
		buf.append("{");
		buf.append(fields());
		buf.append("}");
		return buf.toString();
	}

	/**
	 * Return an overview description of a schema suitable for e.g. error messages.
	 * 
	 * @param provider source of other schema ir that we may reference
	 * @see #toString()
	 */
	public String toHumanString(SchemaIrProvider provider) {
		// Lists only locally defined fields, not inherited ones; an empty field list gives "()".
		StringBuilder buf = new StringBuilder(256).append("(");
		for (int i = 0; i < fields().size(); ++i) {
			if (i != 0)
				buf.append(", ");
			buf.append(fields.get(i).toHumanString(provider));
		}
		buf.append(")");

		return buf.toString();
	}

	private static final String SCHEMA_SEPARATOR = ", ";

	/**
	 * Return the serialized form of this schema's locally defined fields,
	 * enclosed in parentheses.
	 */
	public String stringRep() {
		List<String> fieldReps = new ArrayList<String>();
		for (SchemaFieldIr f : fields) {
			fieldReps.add(f.stringRep());
		}
		// Fields whose reps are A and B give "(A, B)"; no fields give "()".
		return "(" + Util.join(SCHEMA_SEPARATOR, fieldReps) + ")";
	}

	/**
	 * @return a flag indicating if the schema is a private schema or a public
	 *         schema. A private schema is one that has no name or an
	 *         auto-generated anonymous schema name.
	 */
	public boolean isPrivateSchema() {
		return name().isEmpty() || Util.isAutoGeneratedAnonymousSchemaName(name().get());
	}

	public Iterator<SchemaFieldIr> iterator() {
		return fields().iterator();
	}

	/**
	 * @return true if AND ONLY IF the two schemas have the same fields, in the
	 *         same order when <code>orderAware</code> is ORDER_AWARE
	 */
	public boolean sameFieldsAs(Schema schema, SchemaIrProvider provider, OrderAware orderAware) {
		// The Schema is converted using an empty provider, so its own named references are kept as
		// bound copies.
		return sameFieldsAs(new SchemaIr(schema), provider, orderAware);
	}

	/**
	 * @return true if AND ONLY IF the two schemas have the same fields, in the
	 *         same order when <code>orderAware</code> is ORDER_AWARE
	 */
	public boolean sameFieldsAs(SchemaIr schema, SchemaIrProvider provider, OrderAware orderAware) {
		// Compares all fields, including inherited ones resolved through the provider.
		NamedListIr<SchemaFieldIr> myFields = getAllFields(provider);
		NamedListIr<SchemaFieldIr> theirFields = schema.getAllFields(provider);

		// Equal sizes also keep myFields.get(i) in range in ORDER_AWARE mode.
		if (myFields.size() != theirFields.size()) {
			return false;
		}

		int i = 0;
		for (SchemaFieldIr field : theirFields) {
			SchemaFieldIr thisField;
			if (orderAware == OrderAware.ORDER_AWARE) {
				thisField = myFields.get(i);
			} else {
				thisField = myFields.getByName(field.getName());
			}
			// The identical object counts as a match. A field missing by name, or a non-equivalent
			// one, fails.
			if ((thisField != field) && ((thisField == null) || !(thisField.isEquivalentWith(field, provider)))) {
				return false;
			}
			i++;
		}
		return true;
	}

	public boolean isEmpty() {
		// No local fields and no parents; a lookup schema that has only a name also counts as
		// empty.
		return fields().isEmpty() && parentSchemas().isEmpty();
	}

	/**
	 * Retrieve a field from this Schema by its name/path.
	 * 
	 * @param path the specified field name or path; fields in tuples can be
	 *            referenced with a dot-separated path:
	 * 
	 *            <pre>
	 * mytup.mysubtup.fieldname
	 * </pre>
	 * 
	 * @param provider source of other schema ir that we may reference
	 * @return the SchemaField or <code>null</code> if that path does not exist
	 */
	public SchemaFieldIr getField(String path, SchemaIrProvider provider) {
		return getField(new Path(path), provider);
	}

	private SchemaFieldIr getField(Path path, SchemaIrProvider provider) {
		// The first path component is searched among all fields, including inherited ones.
		SchemaFieldIr field = getAllFields(provider).getByName(path.getFirstComponent());
		if (field == null || path.isSingleComponent())
			return field;

		// Descending through a non-tuple field, or through a tuple whose schema cannot be
		// resolved, yields null.
		if (field.getDataType() == DataType.TUPLE) {
			SchemaReferenceIr schemaRef = field.fieldType().tupleSchemaRef();
			SchemaIr schemaIr = schemaRef.getSchemaIr(provider);
			if (schemaIr != null)
				return schemaIr.getField(path.getAllButFirstComponent(), provider);
		}
		return null;
	}
}
