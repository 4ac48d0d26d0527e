package com.melnodor.sb.adapter.common;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.ClientProperties;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.operator.Operator.PropertyTypecheckException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for useful utilities which are not included in the standard
 * JAVA utils.
 * 
 */
public final class AdapterUtil {

	// Constants
	public static final int MIN_IP_PORT = 0;
	public static final int MAX_IP_PORT = 65535;
	public static final String INVALID_IP_PORT_MSG_FORMAT = " Invalid port number: %s; legal range is >= 0 and <= 65535";

	/**
	 * Default constructor - it is private, so this class can't be
	 * instantiated.
	 */
	private AdapterUtil() {
	}

	/**
	 * Set a string field on the given tuple to the given value of the
	 * string can be stored either as String or as a Blob field. Will
	 * do nothing if given value is null.
	 * 
	 * @param tuple
	 *            The tuple to be modified
	 * @param fieldName
	 *            The name of the field to be modified.
	 * @param value
	 *            The value to set the field to.
	 * @throws TupleException
	 */
	public static void setStringOrBlobField(Tuple tuple, String fieldName, String value)
	throws TupleException {
		Schema.Field field = tuple.getSchema().getField(fieldName);
		setStringOrBlobField(tuple, field, value);
	}

	/**
	 * Set a string field on the given tuple to the given value of the
	 * string can be stored either as String or as a Blob field. Will
	 * do nothing if given value is null.
	 * 
	 * @param tuple
	 *            The tuple to be modified
	 * @param fieldIndex
	 *            The index of the field to be modified.
	 * @param value
	 *            The value to set the field to.
	 * @throws TupleException
	 */
	public static void setStringOrBlobField(Tuple tuple, int fieldIndex, String value)
	throws TupleException {
		Schema.Field field = tuple.getSchema().getField(fieldIndex);
		setStringOrBlobField(tuple, field, value);
	}

	/**
	 * Set a string field on the given tuple to the given value of the
	 * string can be stored either as String or as a Blob field. Will
	 * do nothing if given value is null.
	 * 
	 * @param tuple
	 *            The tuple to be modified
	 * @param field
	 *            The field to be modified.
	 * @param value
	 *            The value to set the field to.
	 * @throws TupleException
	 */
	public static void setStringOrBlobField(Tuple tuple, Schema.Field field, String value)
	throws TupleException {
		// A null value leaves the field untouched and skips the type check, so a null never throws
		// even for a field that is neither string nor blob.
		if (value != null) {
			DataType dt = field.getDataType();
			if (dt == DataType.STRING) {
				tuple.setString(field, value);
			} else if (dt == DataType.BLOB) {
				// The string is encoded with the platform default charset before it is stored as a
				// blob.
				tuple.setBlobBuffer(field, ByteArrayView.makeView(value.getBytes()));
			} else {
				throw new RuntimeException("Illegal DataType given to setStringOrBlobField: " + dt);
			}
		}
	}

	/**
	 * This utility method is used to validate the actual schema of a
	 * given operator port against an expected target schema. If there
	 * is a difference between the two validation fails and a
	 * TypecheckException is thrown. This method is the same as
	 * {@linkplain #validateSchema(Operator, String, Schema, Schema, boolean, int, String) other variant} except
	 * that this variant throws a TypecheckException. It always checks for
	 * unexpected fields found in actual schema -- this
	 * means that none of the expected fields are considered "optional"
	 * and validation checking can fail very easily with unexpected
	 * field errors.
	 * 
	 * @param operator
	 *            The operator on which we are validating the schema
	 * @param expectedSchema
	 *            The schema that we expect to find.
	 * @param actualSchema
	 *            The actual schema to be validated.
	 * @param isInputPort
	 *            True if this is an input port; false if an output
	 *            port.
	 * @param portNumber
	 *            the port number on the operator
	 * @param portName
	 *            the name of the port, typically 'input' or 'output'
	 * @throws TypecheckException
	 *             if the schema verification fails
	 * @see #validateSchema(Operator, String, Schema, Schema,
	 *      boolean, int, String) The PropertyTypeCheckException
	 *      variant of this method.
	 */
	public static void validateSchema(Operator operator, Schema expectedSchema, Schema actualSchema,
			boolean isInputPort, int portNumber, String portName)
					throws TypecheckException {
		validateSchema(operator, expectedSchema, actualSchema, isInputPort, portNumber, portName, null, true, null);
	}

	/**
	 * Same method call as
	 * {@linkplain #validateSchema(Operator, Schema, Schema, boolean, int, String) other variant}
	 * except:
	 * 
	 * @param propertyName
	 *            the property name associated with portNumber that
	 *            will be included in any PropertyTypecheckException
	 *            errors found during validation.
	 */
	public static void validateSchema(Operator operator, String propertyName, Schema expectedSchema, Schema actualSchema,
			boolean isInputPort, int portNumber, String portName)
					throws PropertyTypecheckException {
		validateSchema(operator, propertyName, expectedSchema, actualSchema, isInputPort, portNumber, portName, null,
				true, null);
	}

	/**
	 * This utility method is used to validate the actual schema of a
	 * given operator port against an expected target schema. If there
	 * is a difference between the two validation fails and an
	 * exception -- PropertyTypecheckException or TypecheckException --
	 * is thrown based on the method signature invoked.
	 * 
	 * @param operator
	 *            The operator on which we are validating the schema.
	 * @param expectedSchema
	 *            The schema that we expect to find.
	 * @param actualSchema
	 *            The actual schema to be validated.
	 * @param isInputPort
	 *            True if this is an input port; false if an output
	 *            port.
	 * @param portNumber
	 *            the port number on the operator
	 * @param portName
	 *            the name of the port, typically 'input' or 'output'
	 * @param optionalFields
	 *            the fields nominated as optional must be expressed
	 *            fully qualified separated by '.' for nested fields
	 *            (tuples within tuples.
	 * @param checkForUnexpectedFields
	 *            if true, the field specified in the actualSchema that
	 *            are not part of the expectedSchema will be flagged
	 * @param fieldsToAdd
	 *            if not null, any fields that are missing from
	 *            actualSchema will be consider missing and will be
	 *            copied into this list
	 * @throws TypecheckException
	 *             if the schema verification fails
	 * @see #validateSchema(Operator, Schema, Schema, boolean, int,
	 *      String) The TypeCheckException variant of this method.
	 */
	public static void validateSchema(Operator operator, Schema expectedSchema,
			Schema actualSchema, boolean isInputPort, int portNumber,
			String portName, Set<String> optionalFields,
			boolean checkForUnexpectedFields,
			List<Schema.Field> fieldsToAdd)
					throws TypecheckException {

		List<String> schemaDifferences = getSchemaDifferences(expectedSchema,
				actualSchema, optionalFields, checkForUnexpectedFields,
				fieldsToAdd, "");
		if (schemaDifferences.size() > 0) {
			// Port numbers are 0-based in the API but shown 1-based, so port 0 is reported as
			// "(1)".
			throw new TypecheckException(operator.getLocation(), String
					.format("Error(s) in schema of %s %s port (%d): %s",
							portName, (isInputPort ? "input" : "output"),
							portNumber + 1, join(schemaDifferences, "; ")));
		}
	}

	/**
	 * Same method call as
	 * {@linkplain #validateSchema(Operator, Schema, Schema, boolean, int, String, Set, boolean, List)}
	 * except:
	 * 
	 * @param propertyName
	 *            the property name associated with portNumber that
	 *            will be included in any PropertyTypecheckException
	 *            errors found during validation.
	 * @see #validateSchema(Operator, Schema, Schema, boolean, int,
	 *      String, Set, boolean, List) The TypeCheckException variant of this
	 *      method.
	 */
	public static void validateSchema(Operator operator, String propertyName,
			Schema expectedSchema, Schema actualSchema,
			boolean isInputPort, int portNumber, String portName,
			Set<String> optionalFields,
			boolean checkForUnexpectedFields,
			List<Schema.Field> fieldsToAdd)
					throws PropertyTypecheckException {

		List<String> schemaDifferences = getSchemaDifferences(expectedSchema,
				actualSchema, optionalFields, checkForUnexpectedFields,
				fieldsToAdd, "");
		if (schemaDifferences.size() > 0) {
			throw operator.new PropertyTypecheckException(propertyName, String
					.format("Error(s) in schema of %s %s port (%d): %s",
							portName, (isInputPort ? "input" : "output"),
							portNumber + 1, join(schemaDifferences, "; ")));
		}
	}

	/**
	 * Same method call as
	 * {@linkplain #validateSchema(Operator, Schema, Schema, boolean, int, String, Set, boolean, List)}
	 * except:
	 * 
	 * @param propertyName
	 *            the property name associated with portNumber that
	 *            will be included in any PropertyTypecheckException
	 *            errors found during validation.
	 * @param ignoreExtraFields
	 *            if true, expected fields that are missing from the
	 *            actualSchema are not reported as differences
	 * @see #validateSchema(Operator, Schema, Schema, boolean, int,
	 *      String, Set, boolean, List) The TypeCheckException variant of this
	 */
	public static void validateSchema(Operator operator, String propertyName,
			Schema expectedSchema, Schema actualSchema,
			boolean isInputPort, int portNumber, String portName,
			boolean ignoreExtraFields,
			boolean checkForUnexpectedFields,
			List<Schema.Field> fieldsToAdd)
					throws PropertyTypecheckException {
		// ignoreExtraFields is passed as isAllFieldsOptional, so true leaves every missing
		// expected field unreported at every nesting level, while type mismatches are still
		// reported.
		List<String> schemaDifferences = getSchemaDifferences(expectedSchema,
				actualSchema, null, ignoreExtraFields,
				checkForUnexpectedFields, fieldsToAdd, "");
		if (schemaDifferences.size() > 0) {
			throw operator.new PropertyTypecheckException(propertyName, String
					.format("Error(s) in schema of %s %s port (%d): %s",
							portName, (isInputPort ? "input" : "output"),
							portNumber + 1, join(schemaDifferences, "; ")));
		}
	}

	/**
	 * A list of human-readable differences between the expectedSchema and
	 * actualSchema. If an instance of actualSchema can be treated as an
	 * instance of expectedSchema then this method returns an empty list.
	 * 
	 * @param expectedSchema
	 * @param actualSchema
	 * @param optionalFields
	 * @param checkForUnexpectedFields
	 * @param fieldsMissing
	 * @param fieldNamePrefix prefix which should be pre-pended to any field
	 *            names which are output.
	 * @return a list of differences as human-readable Strings. May be empty
	 *         (indicating that no differences were found).
	 */
	private static List<String> getSchemaDifferences(Schema expectedSchema,
			Schema actualSchema, Set<String> optionalFields,
			boolean checkForUnexpectedFields,
			List<Field> fieldsMissing,
			String fieldNamePrefix) {
		return getSchemaDifferences(expectedSchema, actualSchema,
				optionalFields, false, checkForUnexpectedFields,
				fieldsMissing, fieldNamePrefix);
	}

	/**
	 * Expected fields are looked up by name, and a TupleException from the lookup means the field
	 * is absent. Nested tuple fields are compared recursively with a dotted prefix, so field price
	 * inside inner is reported as 'inner.price'.
	 */
	private static List<String> getSchemaDifferences(Schema expectedSchema,
			Schema actualSchema, Set<String> optionalFields,
			boolean isAllFieldsOptional,
			boolean checkForUnexpectedFields,
			List<Field> fieldsMissing,
			String fieldNamePrefix) {

		List<String> differences = new LinkedList<String>();
		for (Field expectedField : expectedSchema.getFields()) {
			String expectedFieldName = expectedField.getName();
			try {
				Field actualField = actualSchema.getField(expectedFieldName);
				// Lookup succeeded, so this is also the name of the field in the actual schema.
				String actualFieldName = expectedField.getName();

				//
				// If the expected field is found, then make sure it's of the
				// expected type
				//
				if (actualField.getDataType() != expectedField.getDataType()) {
					differences.add(String
							.format("field '%s%s' is expected to be of type '%s', actual type found is '%s'",
									fieldNamePrefix,
									actualFieldName,
									expectedField.getDataType().getName(),
									actualField.getDataType().getName()));
				} else {
					//
					// The expected field is found, and it's of the expected
					// type; now, if it's a tuple, then compare the schemas -
					// recursively.
					//
					if (expectedField.getDataType()
							.equals(DataType.TUPLE)) {
						differences
						.addAll(getSchemaDifferences(
								expectedField.getSchema(),
								actualField.getSchema(), optionalFields,
								isAllFieldsOptional,
								checkForUnexpectedFields, fieldsMissing,
								String.format("%s%s.", fieldNamePrefix,
										actualFieldName)));
					} //
					// else if it's a list, drill down to the element type
					//
					else if (expectedField.getDataType()
							.equals(DataType.LIST)) {
						// For list fields the element types are compared one nesting level at a
						// time. A list of list of int against a list of list of long fails on the
						// second level, and the message shows both complete types.
						CompleteDataType expectedElementType = expectedField
								.getElementType();
						CompleteDataType actualElementType = actualField
								.getElementType();
						// drill down through nested lists until the element
						// types no longer match, a tuple is reached, or it is
						// a plain data type
						while (true) {
							DataType expectedDataType = expectedElementType
									.getDataType();
							DataType actualDataType = actualElementType
									.getDataType();
							if (expectedDataType != actualDataType) {
								differences
								.add(String
										.format("field '%s%s' is expected to be of type '%s', actual type found is '%s'",
												fieldNamePrefix,
												actualFieldName,
												expectedField
												.getCompleteDataType(),
												actualField
												.getCompleteDataType()));
								break;
							}
							// it's a tuple
							if (expectedDataType == DataType.TUPLE) {
								// Tuple elements inside lists are compared with the list field's
								// name as the prefix, the same way a plain tuple field is.
								differences.addAll(getSchemaDifferences(
										expectedElementType
										.getSchema(),
										actualElementType
										.getSchema(),
										optionalFields,
										isAllFieldsOptional,
										checkForUnexpectedFields,
										fieldsMissing,
										String.format("%s%s.",
												fieldNamePrefix,
												actualFieldName)));
								break;
							}
							// a plain data type that matches
							if (expectedDataType != DataType.LIST) {
								break;
							}
							// nested list: continue comparing the element type
							expectedElementType = expectedElementType
									.getElementType();
							actualElementType = actualElementType
									.getElementType();
						}
					}
				}
			}
			catch (TupleException e) { // field was missing
				// When a collector is given, each missing field is added to it instead of being
				// reported, and optionalFields is not consulted. A nested missing field is added
				// as its own Field object, without the prefix.
				if (fieldsMissing != null) {
					fieldsMissing.add(expectedField); // mark as missing
				}
				else {
					String fullyQualifiedExpectedFieldName = String.format("%s%s", fieldNamePrefix, expectedFieldName);
					// Optional names must be the full dotted path, such as "inner.price"; a bare
					// "price" does not match a nested field.
					if (!isAllFieldsOptional
							&& (optionalFields == null || !optionalFields
							.contains(fullyQualifiedExpectedFieldName))) {
						differences
						.add(String.format(
								"field '%s (%s)' is missing",
								fullyQualifiedExpectedFieldName,
								expectedField.getDataType()
								.getName()));
					}
				}
			}
		}

		//
		// Finally, check for unexpected fields found in actualSchema
		//
		if (checkForUnexpectedFields) {
			for (Field actualField : actualSchema.getFields()) {
				String actualFieldName = actualField.getName();
				try {
					expectedSchema.getField(actualFieldName);
				} catch (TupleException e) {
					differences.add(String.format(
							"unexpected field '%s%s (%s)' found",
							fieldNamePrefix, actualFieldName,
							actualField.getDataType()));
				}
			}
		}

		return differences;
	}

	/**
	 * Joins the given Strings with the given delimiter.
	 * 
	 * @param c
	 * @param delim
	 * @return String representation of all of the Strings, in c,
	 *         separated by delim
	 */
	private static String join(Collection<String> c, String delim) {
		// An empty collection gives an empty string; the validators call this only when there is
		// at least one difference.
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String s : c) {
			if (!first) {
				sb.append(delim);
			}
			first = false;
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Finds the given field name - case insensitive
	 * 
	 * @param sch
	 *            schema to look in
	 * @param fldName
	 *            field name to find
	 * @return the field found or null if there is no such field
	 */
	public static Field findFieldIgnoreCase(Schema sch, String fldName) {
		if (sch == null) {
			return null;
		}
		// When several field names differ only by case, the first one in schema order wins.
		for (Field f : sch.getFields()) {
			if (f.getName().equalsIgnoreCase(fldName)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Checks if a field exists in a schema that is case insensitive to
	 * name. Note that the existing field must match the data type
	 * exactly
	 * 
	 * @param sch
	 * @param type
	 * @param name
	 * @throws TypecheckException
	 *             if the name field is not in the sch with data type
	 *             type
	 * @return the
	 *         {@linkplain com.melnodor.sb.Schema.Field Field} of the
	 *         existing field
	 */
	public static Schema.Field ensureFieldExists(Schema sch, DataType type,
			String name) throws TypecheckException {
		return ensureFieldExists(sch, type, name, true);
	}

	/**
	 * Checks if a field exists in a schema that is case insensitive to
	 * name. Note that the existing field must match the data type
	 * exactly
	 * 
	 * @param sch
	 * @param type
	 * @param name
	 * @param required
	 *            if true then must be in sch otherwise a name mismatch
	 *            causes a null
	 * @throws TypecheckException
	 *             if the name field is not in the sch with data type
	 *             type and required is true
	 * @return the
	 *         {@linkplain com.melnodor.sb.Schema.Field Field} of the
	 *         existing field or null if the field doesn't exist an not
	 *         required
	 */
	public static Schema.Field ensureFieldExists(Schema sch, DataType type,
			String name, boolean required) throws TypecheckException {
		// The first case-insensitive name match decides. A type mismatch throws even when required
		// is false; only a missing field yields null.
		for (Schema.Field f : sch.getFields()) {
			if (name.equalsIgnoreCase(f.getName())) {
				if (f.getDataType() != type) {
					throw new TypecheckException(
							String.format(
									"Expected field named %s on the input port to have " +
											"type %s (currently has type %s)",
											name, type, f.getDataType()));
				}
				return f;
			}
		}
		if (required) {
			throw new TypecheckException(
					String.format(
							"Expected a %s field named '%s' on the input port",
							type, name));
		}
		return null;
	}

	//
	// Keep a hashmap with the files that are locked - locking is the act of
	// "claiming" a file.
	//
	private static final Map<String, String> lockedFiles = new HashMap<String, String>();

	/**
	 * Some file usage requires that a given file be locked to prevent
	 * multiple adapter instances from using it simultaneously. This
	 * method can be called to claim a lock on the file. The locking
	 * scheme is based on a globally maintained hash table of keys which
	 * represent canonical file names and values that identify the
	 * locker. Once the lock is claimed, the unlock should be made with
	 * the same locker.
	 * 
	 * @param file
	 *            the File which must be locked
	 * @param locker
	 *            the string that references the lock
	 * @throws StreamBaseException
	 *             if the file is already locked by another locker.
	 * 
	 */
	public static void lockFile(File file, String locker)
	throws StreamBaseException {
		String filename = file.getAbsolutePath();
		// Canonical paths let different spellings of one file share a single lock.
		String canonicalName = Util.getCanonicalPath(filename);
		String adapterWithLock = null;
		// The check and the claim happen under one lock, so two lockers cannot both take a free
		// file.
		synchronized (lockedFiles) {
			// claim the lock only if no one holds it yet
			adapterWithLock = lockedFiles.get(canonicalName);
			if (adapterWithLock == null) {
				lockedFiles.put(canonicalName, locker);
			}
		}
		// Locking again with the same locker succeeds and changes nothing. Locks are not counted,
		// so one unlock releases the file no matter how many times it was locked.
		if (adapterWithLock != null && !adapterWithLock.equals(locker)) {
			throw new StreamBaseException(String.format(
					"Unable to lock '%s' by '%s'. " +
							"File already locked by '%s'",
							filename, locker, adapterWithLock));
		}
	}

	/**
	 * Some file usage requires that a given file be locked to prevent
	 * multiple adapter instances from using it simultaneously. This
	 * method is called to release a lock on the the file if it exists
	 * and it's associated with the given adapter attempting to claim
	 * the unlock. This is follow on to the
	 * {@link #lockFile(File, String)} call.
	 * 
	 * @param file
	 *            the File which must be unlocked
	 * @param unlocker
	 *            the string that references the lock
	 */
	public static void unlockFile(File file, String unlocker) {
		String filename = file.getAbsolutePath();
		String canonicalName = Util.getCanonicalPath(filename);
		synchronized (lockedFiles) {
			String locker = lockedFiles.get(canonicalName);
			// Unlocking a file that is not locked, or is held by another locker, is silently
			// ignored.
			if ((locker != null) && (locker.equals(unlocker))) {
				lockedFiles.remove(canonicalName);
			}
		}
	}

	/**
	 * checks if a schema has nested fields of type Timestamp
	 * 
	 * @param schema
	 * @param recurse
	 *            if true, drill down into nested fields
	 * @return true if it has
	 */
	public static boolean hasTimestampFields(Schema schema, boolean recurse) {
		return hasFieldsOfType(schema, recurse,
				DataType.TIMESTAMP);
	}

	/**
	 * Checks if schema has nested fields of type tuple.
	 * 
	 * @param schema
	 *            schema to check.
	 * @param recurse
	 *            if true, drill down into nested fields.
	 * @return true if it has.
	 */
	public static boolean hasTupleFields(Schema schema, boolean recurse) {
		// A tuple field matches before any recursion happens, so the result is the same for either
		// value of recurse.
		return hasFieldsOfType(schema, recurse, DataType.TUPLE);
	}

	/**
	 * checks if schema has a field of type
	 * 
	 * @param schema
	 * @param recurse
	 *            if true, drill down and nested fields
	 * @param type
	 *            the type to look for
	 * @return true if schema has a field of type or if recurse, is a
	 *         nested tuple
	 */
	public static boolean hasFieldsOfType(Schema schema, boolean recurse,
			DataType type) {
		Set<DataType> types = new HashSet<DataType>(Arrays.asList(type));
		return hasFieldsOfType(schema, recurse, types);
	}

	/**
	 * checks if schema has a field of the given types.
	 * 
	 * @param schema
	 *            The schema to check.
	 * @param recurse
	 *            if true, drill down and nested fields.
	 * @param types
	 *            set of types to look for.
	 * @return true if schema has a field of any of the types or if
	 *         recurse, is a nested tuple.
	 */
	public static boolean hasFieldsOfType(Schema schema, boolean recurse,
			Set<DataType> types) {
		// Stops at the first field of a matching type. Recursion only descends into tuple fields,
		// not into list elements.
		for (Schema.Field f : schema.getFields()) {
			DataType ft = f.getDataType();
			if (types.contains(ft)) {
				return true;
			}
			if (recurse) {
				if (ft == DataType.TUPLE) {
					if (hasFieldsOfType(f.getSchema(), recurse, types)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A utility for checking that the operator's input schemas contain only
	 * data types which are included in the given registry of supported data
	 * types. This is for adapters which do not support all StreamBase data
	 * types.
	 * 
	 * @param supported
	 *            a registry of types that are supported, with a value of true
	 *            for the supported types and false for all other types.
	 * @param o
	 *            the operator to check; the schema on every input port is
	 *            checked for unsupported data types.
	 * @throws TypecheckException when a data type is not supported
	 */
	public static void checkSupportedDataTypes(
			final Registry<Registry.Value<Boolean>> supported, Operator o)
					throws TypecheckException {
		for (int i = 0; i < o.getInputPortCount(); i++) {
			checkSupportedDataTypes(
					supported,
					o.getInputSchema(i),
					MessageFormat
					.format("Schema for input #{0} uses the unsupported data type '{0} for field {1}'",
							i + 1));
		}
	}

	/**
	 * A utility for checking that the schema contains only data types which are
	 * included in the given registry of supported data types. This is for
	 * adapters which do not support all StreamBase data types.
	 * 
	 * @param supported
	 *            a registry of types that are supported, with a value of true
	 *            for the supported types and false for all other types.
	 * @param schema
	 *            schema to check
	 * @param errorFormat
	 *            When an exception is thrown, this is the format used for the
	 *            message where {0} is replaced with the data type name
	 *            that is unsupported and {1} with the field path. Typical values for format are:
	 *            "Cannot write fields of data type \"{0}\" to a Result"
	 * @throws TypecheckException
	 *             when a data type is not supported
	 */
	public static void checkSupportedDataTypes(
			final Registry<Registry.Value<Boolean>> supported, Schema schema,
			final String errorFormat) throws TypecheckException {
		// Every field in the schema, nested ones included, is visited with its path, and the first
		// unsupported one throws. In errorFormat, {0} is the type name and {1} the field path.
		SchemaUtil.SchemaTraversal<TypecheckException> st = new SchemaUtil.SchemaTraversal<TypecheckException>() {
			@Override
			public void visitField(Field field, String fieldPath)
					throws TypecheckException {
				if (!supported.get(field).val) {
					throw new TypecheckException(MessageFormat.format(
							errorFormat, field.getDataType().getName(),
							fieldPath));
				}
			}
		};
		st.run(schema, "");
	}

	/**
	 * A utility for checking whether the schema contains any data types which
	 * are not included in the given registry of supported data types.
	 * 
	 * @param schema
	 *            schema to check
	 * @param supported
	 *            a registry of types that are supported, with a value of true
	 *            for the supported types and false for all other types.
	 * @return true is schema has a field which is not supported based
	 *         upon the types flags
	 */
	public static boolean hasUnsupportedDataType(Schema schema,
			Registry<Registry.Value<Boolean>> supported) {
		try {
			// The message is thrown away, so an empty format is enough; the first unsupported
			// field makes the result true.
			checkSupportedDataTypes(supported, schema, "");
		} catch (TypecheckException e) {
			return true;
		}
		return false;
	}

	/**
	 * This checks if the given port number is legal, and if not throws a Property Typecheck
	 * Exception.
	 * @param portNum the port number to be validated
	 * @param operator
	 *            The operator on which we are validating the input
	 * @param propertyName
	 *            the property name associated with portNumber that will be included in any
	 *            PropertyTypecheckException errors found during validation.

	 * @throws PropertyTypecheckException
	 *             If port number is outside of minimum and maximum range
	 */
	public static void validateIPPortNumber(int portNum, Operator operator, String propertyName)
			throws PropertyTypecheckException {
		// Both ends are inclusive: 0 and 65535 pass, while -1 and 65536 are rejected.
		if ((portNum < MIN_IP_PORT) || (portNum > MAX_IP_PORT)) {
			throw operator.new PropertyTypecheckException(
					propertyName, String.format(INVALID_IP_PORT_MSG_FORMAT, portNum));
		}
	}

	/**
	 * Returns a TCP port that is free on this machine at the time of the call; the system picks it.
	 * 
	 * @return the port number
	 * @throws StreamBaseException
	 *             if no port can be had
	 */
	public static int getRandomPort() throws StreamBaseException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new StreamBaseException("Unable to find a free port: " + e.getMessage(), e);
		}
	}

	/**
	 * Maps a stable ordinal to its {@link Operator.LogLevel}, so that the
	 * log level computation doesn't depend on the enum's declaration order.
	 * 
	 * @see #getLogger(String, LogLevel) which takes a LogLevel, not an ordinal;  so it uses this constant.
	 */
	private static final Map<Integer, LogLevel> ordinalToLogLevelMap = new HashMap<>();
	static {
		// Used by getLogger to turn the computed ordinal back into a LogLevel. An ordinal outside
		// 0 to 6 would give null.
		ordinalToLogLevelMap.put(0, Operator.LogLevel.OFF);
		ordinalToLogLevelMap.put(1, Operator.LogLevel.ERROR);
		ordinalToLogLevelMap.put(2, Operator.LogLevel.WARN);
		ordinalToLogLevelMap.put(3, Operator.LogLevel.INFO);
		ordinalToLogLevelMap.put(4, Operator.LogLevel.DEBUG);
		ordinalToLogLevelMap.put(5, Operator.LogLevel.TRACE);
		ordinalToLogLevelMap.put(6, Operator.LogLevel.ALL);
	}

	/**
	 * Reverse lookup map from log level to its stable ordinal.
	 * @see #getTheMostVerboseLogLevel(LogLevel...) which picks the most verbose of the given levels.
	 * @see Operator.LogLevel
	 */
	private static final Map<Operator.LogLevel, Integer> logLevelMapToOrdinalMap;
	static {
		// Used by getTheMostVerboseLogLevel, where a higher number means more verbose output.
		logLevelMapToOrdinalMap = new HashMap<>();
		logLevelMapToOrdinalMap.put(Operator.LogLevel.OFF, 0);
		logLevelMapToOrdinalMap.put(Operator.LogLevel.ERROR, 1);
		logLevelMapToOrdinalMap.put(Operator.LogLevel.WARN, 2);
		logLevelMapToOrdinalMap.put(Operator.LogLevel.INFO, 3);
		logLevelMapToOrdinalMap.put(Operator.LogLevel.DEBUG, 4);
		logLevelMapToOrdinalMap.put(Operator.LogLevel.TRACE, 5);
		logLevelMapToOrdinalMap.put(Operator.LogLevel.ALL, 6);
	}

	/**
	 * Get a logger and set its logging level
	 * @param caller operator that is calling the logger; used to get the logger name
	 * @param atLevel the desired log level
	 * @return a {@link Logger} instance for tracing.
	 *
	 * @see #getLogger(String, LogLevel)
	 */
	public static Logger getLogger(Operator caller, Operator.LogLevel atLevel) {
		// outside a server (an adapter's main()) the operator has no name yet
		String loggerName = caller.getName() != null ? caller.getName() : caller.getClass().getName();
		return getLogger(loggerName, atLevel);
	}


	/**
	 * Get a logger and set its logging level
	 * @param loggerName caller name used for the logger
	 * @param atLevel the desired log level
	 *
	 * @return a {@link Logger} instance for tracing.
	 *
	 * @see #getLogger(Operator, LogLevel)
	 */
	public static Logger getLogger(String loggerName, Operator.LogLevel atLevel) {
		// When decoupled, the logger gets exactly atLevel; otherwise the server's level can only
		// make it more verbose.
		boolean decouple = ClientProperties.Logging.DECOUPLE_SYSTEM_LOGGER;
		int desiredLogLevelOrdinal = atLevel.ordinal();
		Logger logger = LoggerFactory.getLogger(loggerName);
		if (!decouple) { // otherwise use level passed in

			int serverLogLevel = ClientProperties.Logging.LOG_LEVEL;
			// The switch below covers -2 to 3, so values outside that range are moved into it
			// first.
			if (serverLogLevel < -2) {
				serverLogLevel = -1; // WARN
			}
			else if (serverLogLevel > 3) {
				serverLogLevel = 3; // up to TRACE
			}

			int serverLogLevelOrdinal = 0;
			// For example, a server level of 0 maps to 3 (INFO in the map above), and the larger
			// of that and the requested level's ordinal is used.
			switch(serverLogLevel) {
			case -2: serverLogLevelOrdinal = 1; break; //ERROR
			case -1: serverLogLevelOrdinal = 2; break; // WARN
			case 0: serverLogLevelOrdinal = 3; break; //INFO
			case 1:
			case 2: serverLogLevelOrdinal = 4; break; //DEBUG
			case 3: serverLogLevelOrdinal = 5; break;  //TRACE
			}
            desiredLogLevelOrdinal = Math.max(serverLogLevelOrdinal, atLevel.ordinal());
		}
		try {
			LogLevel desiredLogLevel = ordinalToLogLevelMap.get(desiredLogLevelOrdinal);
			Operator.setLogLevel(logger, desiredLogLevel);
		} catch (StreamBaseException e) { //  most likely because a different logging backend is in use
			logger.warn(String.format("Failed to set the log level to %s, most likely because a logging backend other" +
					" than the default is being used. Current StreamBase log level will be used instead.", atLevel));
		}
		return logger;
	}

	/**
	 * This is replacement for {Java.lang.Math max) but with operator levels
	 * @param levels
	 * @return the most verbose of the given log levels
	 */
	public static Operator.LogLevel getTheMostVerboseLogLevel(Operator.LogLevel ... levels) {
		// No arguments gives OFF. For (WARN, DEBUG, INFO) the result is DEBUG, since 4 is the
		// highest ordinal; on a tie the earlier level stays. A null level makes the unboxing of
		// the map lookup throw NullPointerException.
		LogLevel mostVerboseLevel = Operator.LogLevel.OFF;
		for (LogLevel level: levels) {
			if (logLevelMapToOrdinalMap.get(level) > logLevelMapToOrdinalMap.get(mostVerboseLevel)) {
				mostVerboseLevel = level;
			}
		}
		return mostVerboseLevel;
	}

	/**
	 * Removes the fields of the given name in the given tuple
	 * 
	 * @param tuple
	 *            the original tuple
	 * @param fields
	 *            the names of the fields to be removed
	 * 
	 * @return a new tuple with the fields removed
	 * 
	 * @throws TupleException
	 *             if some tuple setting or getting resulted in an error
	 */
	public static Tuple removeFields(Tuple tuple, String... fields)
			throws TupleException {

		// copy all schema fields to output schema except for fields to remove
		Schema startSchema = tuple.getSchema();
		// Names are matched exactly. Names that are not in the schema are ignored, so removing "b"
		// from fields a, b and c leaves a and c.
		List<String> removeFieldNames = Arrays.asList(fields);
		List<Field> newFields = new LinkedList<Field>();

		for (Field f : startSchema.getFields()) {
			if (!removeFieldNames.contains(f.getName())) {
				newFields.add(f);
			}
		}

		// now copy the original values of the fields that are not being removed
		Tuple result = new Schema(null, newFields).createTuple();
		for (Field f : result.getSchema().getFields()) {
			tuple.copyField(startSchema.getField(f.getName()), result, f);
		}
		return result;
	}

    /**
     * Return a combination of mainName and subName unless one of
     * them is null or empty, then return the name that is not null
     * or empty.
     * @param mainName
     * @param subName
     * @return one of the names or the combination. Could be empty if both are empty.
     */
    public static String createProposedSchemaName(String mainName, String subName) {
        // The names are joined with no separator, so "Order" and "Line" give "OrderLine"; any name
        // Util.isEmpty reports as empty contributes nothing.
        return (Util.isEmpty(mainName) ? "" : mainName) + (Util.isEmpty(subName) ? "" : subName);
    }

	/**
	 * Finds the given field name in the given set of descriptors; if found return that index otherwise -1
	 * NOTE: Case sensitive;
	 * 
	 * @param sbPropertyDescriptors
	 *            schema to look in
	 * @param findName
	 *            property name to find
	 * @return the index of the descriptor or -1 if there is no such
	 *         field
	 */
	public static int findPropertyDescriptorIndexByPropertyName(List<SBPropertyDescriptor> sbPropertyDescriptors, String findName) {
		// Returns the index of the first exact match.
		for (int x = 0; x < sbPropertyDescriptors.size(); x++) {
			if (sbPropertyDescriptors.get(x).getName().equals(findName)) {
				return x;
			}
		}
		return -1;
	}

	// resolves a relative file name against the engine data area
	public static String updateNonAbsolutePathFilename(String filename) {
		// Empty names and absolute paths are returned unchanged. If the system property is unset,
		// File treats the parent as absent and the name stays relative.
		if (!Util.isEmpty(filename) && !new File(filename).isAbsolute())  {
			filename = new File(System.getProperty("com.tibco.ep.dtm.engine.data.area"),filename).getPath();
		}
		return filename;
	}
}
