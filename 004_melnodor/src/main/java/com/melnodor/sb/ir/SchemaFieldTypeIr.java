/*
 * The type of a schema field in IR form: one attribute or pointer for each kind of type, of which
 * only the one matching dataType is used. Constructors and the static factories fill it from a
 * runtime CompleteDataType or from IR parts. createCompleteDataType goes the other way, recursing
 * through list element types and function return types, recording each problem in the errors and
 * giving null. toHumanString, stringRep and isEquivalentWith each switch on the same dataType, so
 * a new kind of type needs a case in all of them.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * The type of a schema field, as written in the field element: the "type" attribute, plus the
 * tuple schema ("value" attribute or an inline schema), the list element type (an element-type
 * child), the capture type name ("type-name") or the function signature (an input-schema name or
 * inline schema, and a return child).
 */
public class SchemaFieldTypeIr extends BaseIr {
	private static final EnumDesc<DataType> TYPE = EnumDesc.create("type", DataType.class).xmlAttr();
	private static final Desc<String> TUPLE_SCHEMA = new Desc<String>("value").xmlAttr();
	private static final Desc<String> CAPTURE_NAME = new Desc<String>("type-name").xmlAttr();
	private static final Desc<String> INPUT_SCHEMA = new Desc<String>("input-schema").xmlAttr();

	private final AttrEnum<DataType> dataType;
	private final SchemaReferenceIr tupleSchemaRef;
	/**
	 * The list element type and the function return type are pointers that may be empty, so every
	 * get on them is guarded by an isEmpty check.
	 */
	private final ObjPtrIr<SchemaListElementTypeIr> elementType;
	private final CaptureNameIr captureName;
	private final FunctionArgumentSchemaReferenceIr argumentSchemaRef;
	private final ObjPtrIr<ReturnTypeIr> returnType;

	public SchemaFieldTypeIr(LocatedItem location) {
		super(location);
		dataType = new AttrEnum<DataType>(TYPE, location);
		tupleSchemaRef = new SchemaReferenceIr(TUPLE_SCHEMA, location);
		elementType = ObjPtrIr.create(location, SchemaListElementTypeIr.class);
		captureName = new CaptureNameIr(CAPTURE_NAME, location);
		argumentSchemaRef = new FunctionArgumentSchemaReferenceIr(INPUT_SCHEMA, location);
		returnType = ObjPtrIr.create(location, ReturnTypeIr.class);
	}

	public SchemaFieldTypeIr(LocatedItem location, DataType type) {
		this(location);
		dataType.set(type);
	}

	/**
	 * Builds the IR form of a complete type; named tuple and argument schemas stay named, bound to
	 * an IR copy unless the resolver knows the name.
	 */
	public SchemaFieldTypeIr(LocatedItem location, CompleteDataType type, SchemaIrProvider resolver) {
		// The data type is set first; the switch then fills only the part for that kind, and
		// simple types take the default branch with nothing more to set.
		this(location, type.getDataType());
		switch (type.getDataType()) {
		case TUPLE:
			tupleSchemaRef.setSchema(type.getSchema(), resolver);
			break;
		case LIST:
			// The element type is built recursively, so a list of lists gives one
			// SchemaListElementTypeIr per level, each wrapping its own SchemaFieldTypeIr.
			elementType.setReference(new SchemaListElementTypeIr(location, new SchemaFieldTypeIr(location, type.getElementType(), resolver)));
			break;
		case CAPTURE:
			// The cast relies on a CAPTURE data type coming with a CaptureType object.
			captureName.set(((CompleteDataType.CaptureType) type).getCaptureName());
			break;
		case FUNCTION:
			argumentSchemaRef.setSchema(type.getArgumentSchema(), resolver);
			// The return type is built recursively and then copied into a new ReturnTypeIr through
			// its copying constructor.
			returnType.setReference(new ReturnTypeIr(location, new SchemaFieldTypeIr(location, type.getReturnType(), resolver)));
			break;
		default:
			break;
		}
	}

	public static SchemaFieldTypeIr forTuple(SchemaIr schema) {
		// The schema serves as the location, so the new type points at where the schema is.
		SchemaFieldTypeIr ret = new SchemaFieldTypeIr(schema, DataType.TUPLE);
		// The reference is bound to the IR schema object itself rather than to a name.
		ret.tupleSchemaRef().setSchemaIr(schema);
		return ret;
	}

	public static SchemaFieldTypeIr forTuple(String schemaName, Location location) {
		SchemaFieldTypeIr ret = new SchemaFieldTypeIr(location, DataType.TUPLE);
		// Only the name is stored; it is looked up when the type is resolved or compared.
		ret.tupleSchemaRef().setSchemaName(LocatedString.wrap(schemaName, location));
		return ret;
	}

	public static SchemaFieldTypeIr forList(SchemaFieldTypeIr elementType) {
		// The element type is the location of both the list type and the element wrapper.
		SchemaFieldTypeIr ret = new SchemaFieldTypeIr(elementType, DataType.LIST);
		ret.elementType().setReference(new SchemaListElementTypeIr(elementType, elementType));
		return ret;
	}

	public static SchemaFieldTypeIr forList(SchemaIr tupleSchema) {
		return forList(forTuple(tupleSchema));
	}

	public static SchemaFieldTypeIr forList(String schemaName, Location location) {
		return forList(forTuple(schemaName, location));
	}

	/**
	 * The given ReturnTypeIr is the location of the new type and is handed to setReference as is.
	 */
	public static SchemaFieldTypeIr forFunction(SchemaIr argumentSchema, ReturnTypeIr returnType) {
		SchemaFieldTypeIr ret = new SchemaFieldTypeIr(returnType, DataType.FUNCTION);
		ret.argumentSchemaRef().setSchemaIr(argumentSchema);
		ret.returnType().setReference(returnType);
		return ret;
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptSchemaFieldType(this);
	}

	@Override
	public List<? extends IrObj> getChildren() {
		// All parts are children whatever the data type, so unused ones are still visited.
		return children(dataType, tupleSchemaRef, elementType, captureName, argumentSchemaRef, returnType);
	}

	public AttrEnum<DataType> dataType() {
		return dataType;
	}

	public DataType getDataType() {
		return dataType.get();
	}

	public SchemaReferenceIr tupleSchemaRef() {
		return tupleSchemaRef;
	}

	public ObjPtrIr<SchemaListElementTypeIr> elementType() {
		return elementType;
	}

	public CaptureNameIr captureName() {
		return captureName;
	}

	public FunctionArgumentSchemaReferenceIr argumentSchemaRef() {
		return argumentSchemaRef;
	}

	public ObjPtrIr<ReturnTypeIr> returnType() {
		return returnType;
	}

	public CompleteDataType createCompleteDataType(SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
		// The error-list variant is run with a fresh TypecheckErrors, and throwFirstError turns
		// the first recorded problem into the exception.
		TypecheckErrors errors = new TypecheckErrors();
		CompleteDataType ret = createCompleteDataType(schemaProvider, errors);
		errors.throwFirstError();
		return ret;
	}

	/**
	 * Problems are recorded in errors and give a null result.
	 */
	public CompleteDataType createCompleteDataType(SchemaUtil.SchemaProvider schemaProvider, TypecheckErrors errors) {
		DataType type = getDataType();
		// Without a type attribute there is nothing to build, so the error is recorded at this
		// type's location.
		if (type == null) {
			errors.error(getLocation(), "Missing field type");
			return null;
		}
		switch (type) {
		case TUPLE: {
			if (tupleSchemaRef.isEmpty()) {
				errors.error(getLocation(), "Tuple field has no schema");
				return null;
			}
			// resolveSchema records its own errors when the name does not resolve and gives null,
			// which is passed on.
			Schema schema = tupleSchemaRef.resolveSchema(schemaProvider, errors);
			return schema == null ? null : CompleteDataType.forTuple(schema);
		}
		case LIST: {
			if (elementType.isEmpty()) {
				errors.error(getLocation(), "List field has no element type");
				return null;
			}
			// The element type is resolved recursively; a failure at any depth makes the whole
			// list type null.
			CompleteDataType element = elementType.get().createCompleteDataType(schemaProvider, errors);
			return element == null ? null : CompleteDataType.forList(element);
		}
		case CAPTURE:
			if (captureName.isEmpty()) {
				errors.error(getLocation(), "Capture field has no type name");
				return null;
			}
			// A capture type needs only its name; nothing is resolved.
			return CompleteDataType.forCapture(captureName.get());
		case FUNCTION: {
			if (returnType.isEmpty()) {
				errors.error(getLocation(), "Function field has no return type");
				return null;
			}
			// The return type is resolved before the argument schema, so problems in both are
			// recorded in one pass.
			CompleteDataType ret = returnType.get().createCompleteDataType(schemaProvider, errors);
			// The argument schema is optional: an empty reference gives null arguments and is not
			// an error.
			Schema args = argumentSchemaRef.isEmpty() ? null : argumentSchemaRef.resolveSchema(schemaProvider, errors);
			// The result is null when the return type fails or a given argument schema does not
			// resolve; a function with no input schema and an int return gives forFunction(null,
			// int).
			return ret == null || (args == null && !argumentSchemaRef.isEmpty()) ? null : CompleteDataType.forFunction(args, ret);
		}
		default:
			// Any other data type is simple and needs no further part.
			return CompleteDataType.forSimpleType(type);
		}
	}

	/**
	 * Human readable form, e.g. "int", "list(string)", "Quote" or "(a int, b double)".
	 */
	public String toHumanString(SchemaIrProvider provider) {
		DataType type = getDataType();
		// A type with no data type prints as an empty string instead of failing.
		if (type == null)
			return "";
		switch (type) {
		case TUPLE:
			return tupleSchemaRef.toHumanString(provider);
		case LIST:
			// An empty element pointer prints as "list()".
			return "list(" + (elementType.isEmpty() ? "" : elementType.get().toHumanString(provider)) + ")";
		case CAPTURE:
			return "capture " + captureName.get();
		case FUNCTION:
			// The argument schema's form is appended right after "function" with no space, and an
			// empty return pointer leaves nothing after the arrow.
			return "function" + argumentSchemaRef.toHumanString(provider) + " -> "
					+ (returnType.isEmpty() ? "" : returnType.get().toHumanString(provider));
		default:
			return type.getName();
		}
	}

	/**
	 * Serialized form of this type, built from the string forms of its parts.
	 */
	public String stringRep() {
		DataType type = getDataType();
		if (type == null)
			return "";
		switch (type) {
		case TUPLE:
			// An inline schema gets a "tuple" prefix before its serialized form; a named schema is
			// written through its reference alone.
			return tupleSchemaRef.isPrivate() ? "tuple" + tupleSchemaRef.stringRep() : tupleSchemaRef.stringRep();
		case LIST:
			return "list(" + (elementType.isEmpty() ? "" : elementType.get().stringRep()) + ")";
		case CAPTURE:
			return "capture " + captureName.get();
		case FUNCTION:
			return "function" + argumentSchemaRef.stringRep() + " -> " + (returnType.isEmpty() ? "" : returnType.get().stringRep());
		default:
			return type.getName();
		}
	}

	/**
	 * True when both types have the same data type and equivalent parts.
	 */
	public boolean isEquivalentWith(SchemaFieldTypeIr other, SchemaIrProvider provider) {
		DataType type = getDataType();
		// Types with different data types are never equivalent, including when only one of them
		// has a data type.
		if (type != other.getDataType())
			return false;
		if (type == null)
			return true;
		switch (type) {
		case TUPLE:
			return tupleSchemaRef.isEquivalent(other.tupleSchemaRef(), provider);
		case LIST:
			// Two empty element pointers are equivalent, but an empty one never matches a filled
			// one.
			return elementType.isEmpty() ? other.elementType().isEmpty()
					: !other.elementType().isEmpty() && elementType.get().isEquivalentWith(other.elementType().get(), provider);
		case CAPTURE:
			return Util.equals(captureName.get(), other.captureName().get());
		case FUNCTION:
			// Both the argument schemas and the return types must match; empty return pointers are
			// handled as for list elements.
			return argumentSchemaRef.isEquivalent(other.argumentSchemaRef(), provider)
					&& (returnType.isEmpty() ? other.returnType().isEmpty()
							: !other.returnType().isEmpty() && returnType.get().isEquivalentWith(other.returnType().get(), provider));
		default:
			// For simple types, equal data types are enough.
			return true;
		}
	}

	@Override
	public String toString() {
		return stringRep();
	}
}
