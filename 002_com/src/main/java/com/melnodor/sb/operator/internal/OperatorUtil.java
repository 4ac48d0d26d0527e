package com.melnodor.sb.operator.internal;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Location;

/**
 * Utility methods for operator author's use.
 */
public final class OperatorUtil {

    /**
     * The class has only static methods, and the private constructor prevents instances.
     */
    private OperatorUtil() {
        // not for instantiating
    }

    /**
     * Checks that field of the given name and data type exists.
     *
     * @param inputSchema
     * @param fieldName
     * @param type
     * @param operatorName
     * @param optional
     * @return <code>true</code> if the field was found or <code>false</code> if it was not but was {@code optional} == {@code true}
     * @throws TypecheckException if the field exists but not of the right data type or if the field does not exist and
     *         {@code optional} == {@code false}.
     */
    public static boolean checkField(Schema inputSchema, String fieldName, DataType type,
            String operatorName, boolean optional) throws TypecheckException {

        // Problems found by this overload are reported at Location.NOWHERE.
        return checkField(inputSchema, fieldName, type, operatorName, optional, Location.NOWHERE);

    }

    /**
     * Checks that field of the given name and data type exists.
     *
     * @param inputSchema
     * @param fieldName
     * @param type
     * @param operatorName
     * @param optional
     * @return <code>true</code> if the field was found or <code>false</code> if it was not but was {@code optional} == {@code true}
     * @throws TypecheckException if the field exists but not of the right data type or if the field does not exist and
     *         {@code optional} == {@code false}.
     */
    public static boolean checkField(Schema inputSchema, String fieldName, DataType type,
            String operatorName, boolean optional, Location errorLocation)
                    throws TypecheckException {

        try {

            // A required field that is missing fails here with a specific message. For an optional
            // field, presence is not checked: if the lookup below throws TupleException, the catch
            // turns that into false.
            if (!optional && !inputSchema.hasField(fieldName)) {
                throw new TypecheckException(errorLocation,
                        String.format("%s: Required field '%s' in schema '%s' is missing",
                                operatorName, fieldName, inputSchema.getName()));
            }

            Schema.Field f = inputSchema.getField(fieldName);
            // Optional only excuses absence. A field that exists with a different type fails even
            // when optional, because the types must be equal.
            if (!f.getDataType().equals(type)) {
                throw new TypecheckException(errorLocation,
                        String.format(
                        "%s: The field '%s' in schema '%s' is of the wrong type. Expected: '%s' got: '%s'",
                        operatorName, fieldName, inputSchema.getName(), type, f.getDataType()));
            }

        } catch (TupleException e) {
            if (optional) {
                return false;
            } else {
                // This path reports the operator name rather than errorLocation.
                throw new TypecheckException(operatorName, e);
            }
        }

        return true;
    }

    /**
     * Checks that all schemas' input and output data types are in {@code supportedDataTypes} set.
     *
     * @param operator
     * @param supportedDataTypes to check against
     * @throws TypecheckException
     */
    public static void checkSchemaSupportedDataTypes(Operator operator,
            DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes)
                    throws TypecheckException {

        checkSchemaSupportedDataTypes(operator, supportedDataTypes, Location.NOWHERE);
    }

    /**
     * Checks that all schemas' input and output data types are in {@code supportedDataTypes} set.
     * Root problem location will be {@code errorLocation}.
     *
     * @param operator
     * @param supportedDataTypes to check schema against
     * @param errorLocation of problem
     * @throws TypecheckException
     */
    public static void checkSchemaSupportedDataTypes(Operator operator,
            DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes, Location errorLocation)
                    throws TypecheckException {

        // Input ports are checked before output ports, and the first unsupported field ends the
        // whole check.
        for (boolean input : new boolean[] { true, false }) {
            checkSchemaSupportedDataTypes(input, operator, supportedDataTypes, errorLocation);
        }
    }

    /**
     * Checks port schemas' data types, input ports if {@code input} == <code>true</code>, output
     * ports if {@code input} == <code>false</code>.
     *
     * @param input true = check input port schemas, false = check output port schemas
     * @param operator
     * @param supportedDataTypes to check schema against
     * @throws TypecheckException
     */
    public static void checkSchemaSupportedDataTypes(boolean input, Operator operator,
            DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes)
                    throws TypecheckException {

        checkSchemaSupportedDataTypes(input, operator, supportedDataTypes, Location.NOWHERE);
    }

    /**
     * Checks port schemas' data types, input ports if {@code input} == <code>true</code>, output
     * ports if {@code input} == <code>false</code>. Root problem location will be
     * {@code errorLocation}.
     *
     * @param input true = check input port schemas, false = check output port schemas
     * @param operator
     * @param supportedDataTypes to check schema against
     * @param errorLocation of problem
     * @throws TypecheckException
     */
    public static void checkSchemaSupportedDataTypes(boolean input, Operator operator,
            DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes, Location errorLocation)
                    throws TypecheckException {

        // A port count of zero checks nothing and passes.
        int count = input ? operator.getInputPortCount() : operator.getOutputPortCount();

        for (int port = 0; port < count; port++) {

            Schema schema = input ? operator.getInputSchema(port) : operator.getOutputSchema(port);

            for (Schema.Field field : schema.fields()) {
                DataType type = field.getDataType();
                if (!supportedDataTypes.get(type).val) {
                    // Port numbers in the message are 1-based, so port index 0 is reported as
                    // "port 1".
                    throw new TypecheckException(
                            errorLocation,
                            String.format(
                                    "%s port %d field '%s' uses an unsupported data type for this adapter: '%s'",
                                    input ? "Input" : "Output", port+1, field.getName(), type.getName()));
                }
            }
        }
    }
}
