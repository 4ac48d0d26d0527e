package com.melnodor.sb.operator.internal;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.StorageMethod;
import com.melnodor.sb.operator.TransactionIsolationLevel;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Location;

/**
 * A public utility class containing helpful methods for use in writing
 * custom operators.  Some methods are useful in getOutputScheme() and 
 * others are useful in processTuple().
 *
 */
public final class OperatorUtil 
{
    /**
     * Prevents instantiation; all members are static.
     */
    private OperatorUtil() 
    {
    }


    /**
     * Check that field name exists in the input schema and that it has the
     * correct type.  Throws typecheck exception if there's a problem, unless
     * optional is true and the field cannot be found, in which case it
     * returns false.
     */
    public static boolean checkField (Schema inputSchema, String fieldName,
                                      DataType type, String operatorName, 
                                      boolean optional)
        throws TypecheckException {

        return checkField (inputSchema, fieldName, type, operatorName, 
                           optional, Location.NOWHERE);
    }
    

    /**
     * Check that field name exists in the input schema and that it
     * has the correct type.  Throws a TypecheckException if required.
     * If optional, a missing field produces a return of false.
     * 
     * @param inputSchema A valid input Schema object.
     * @param fieldName String value of field in inputSchema that is being checked
     * @param type desired DataType for that field in inputSchema, i.e. one of
     *   DataType.{BLOB, BOOL, DOUBLE, FLOAT, TIMESTAMP, INT, ...}
     * @param operatorName symbolic name of operator (or its property)
     * @param optional If true it is not an error if the field cannot be
     * found in the schema.  If false, this field must
     * exist in the schema.  In both cases a present field must be of the
     * correct type.
     * @param errorLocation location reported in thrown exceptions
     * @return true if the fieldName is in inputScheme and of the desired type.
     *   A return value of false should only be possible when optional is true.
     * @throws TypecheckException if the fieldName is
     * not in the inputScheme or if it has the wrong type.
     */
    public static boolean checkField(Schema inputSchema, String fieldName,
                                     DataType type, String operatorName, 
                                     boolean optional, Location errorLocation)
            throws TypecheckException {

        // Optional fields skip the presence check. If getField then throws TupleException, the
        // catch returns false.
        try {
            String msg;

            if (!optional) {
                if (!inputSchema.hasField(fieldName)) {
                    msg = String.format(
                            "%s: Required field '%s' in schema '%s' is missing",
                            operatorName,
                            fieldName,
                            inputSchema.getName());

                    throw new TypecheckException(errorLocation, msg);
                }
            }

            // If we are here, we need to verify the field is of the correct
            // type.
            Schema.Field f = inputSchema.getField(fieldName);

            // A present field of the wrong type throws even when optional is true.
            if (!f.getDataType().equals(type)) {
                msg = String.format(
                        "%s: The field '%s' in schema '%s' is of the wrong "
                                + "type. Expected: '%s' got: '%s'",
                        operatorName, fieldName, inputSchema.getName(), type,
                        f.getDataType());

                throw new TypecheckException(errorLocation, msg);
            }

            return true;

        } catch (TupleException e) {
            if (optional) {
                /*
                 * Not an error for an optional field.
                 */
                return false;
            } else {
                // This path passes operatorName with the cause instead of errorLocation.
                throw new TypecheckException(operatorName, e);
            }
        }
    }
    
    /**
     * Checks that each input and output port in <code>operator</code>
     * does not use any of the disallowed data types.  The disallowed
     * data types are specified in the <code>supportedDataTypes</code>
     * registry, where each entry is interpreted as a boolean (true
     * means supported, false means not supported).
     * 
     * If at least one such data type is found, a {@link TypecheckException}
     * is thrown to abort typechecking, describing the offending port and data type.
     *  
     * @param operator the operator to check
     * @param supportedDataTypes the data type registry.
     * @throws TypecheckException if operator uses any unsupported data types
     */
    public static void checkSchemaSupportedDataTypes(Operator operator, DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes) throws TypecheckException {
        checkSchemaSupportedDataTypes(operator, supportedDataTypes, Location.NOWHERE);
    }

    /**
     * Checks that each input and output port in <code>operator</code> does not
     * use any of the disallowed data types. The disallowed data types are
     * specified in the <code>supportedDataTypes</code> registry, where each
     * entry is interpreted as a boolean (true means supported, false
     * means not supported).
     * 
     * If at least one such data type is found, a {@link TypecheckException} is
     * thrown to abort typechecking, describing the offending port and data
     * type.
     * 
     * @param operator
     *            the operator to check
     * @param supportedDataTypes
     *            the data type registry.
     * @param errorLocation
     *            location reported in thrown exceptions
     * @throws TypecheckException if operator uses any unsupported data types
     */
    public static void checkSchemaSupportedDataTypes(Operator operator, DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes, Location errorLocation) 
	    throws TypecheckException {
        // Input ports are checked before output ports, so an input violation is reported first and
        // output ports are not checked after it.
        checkSchemaSupportedDataTypes(true, operator, supportedDataTypes, errorLocation);
        checkSchemaSupportedDataTypes(false, operator, supportedDataTypes, errorLocation);
    }
    
    /**
     * Checks that each input or output port (depending on the value of <code>input</code>)
     * does not use any of the disallowed data types.  The disallowed
     * data types are specified in the <code>supportedDataTypes</code>
     * registry, where each entry is interpreted as a boolean (true
     * means supported, false means not supported).
     * 
     * If at least one such data type is found, a {@link TypecheckException}
     * is thrown to abort typechecking, describing the offending port and data type.
     *  
     * @param input whether to check input ports or output ports
     * @param operator the operator to check
     * @param supportedDataTypes the data type registry.
     * @throws TypecheckException if operator uses any unsupported data types
     */
    public static void checkSchemaSupportedDataTypes(boolean input, Operator operator, DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes) throws TypecheckException {
        checkSchemaSupportedDataTypes(input, operator, supportedDataTypes, Location.NOWHERE);
    }
    
    public static void checkSchemaSupportedDataTypes(boolean input, Operator operator, DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes, Location errorLocation) 
    	throws TypecheckException {
        // Checks every field of every port on the chosen side and stops at the first unsupported
        // type.
        int portCount = (input ? operator.getInputPortCount() : operator.getOutputPortCount());
        
        for (int portIndex = 0; portIndex < portCount; portIndex++) {
            Schema schema = (input ? operator.getInputSchema(portIndex) : operator.getOutputSchema(portIndex));
            
            for (Schema.Field field : schema.fields()) {
                DataType dataType = field.getDataType();
                
                // The registry entry's val decides support; false rejects the type.
                if (!supportedDataTypes.get(dataType).val) {
                    // Ports are counted from 0 but reported from 1, so index 0 appears as "port
                    // 1".
                    throw new TypecheckException(errorLocation, String.format(
                            "%s port %d field '%s' uses an unsupported data type for this adapter: '%s'",
                            input ? "Input" : "Output", (portIndex + 1), field.getName(), dataType.getName()));
                }
            }
        }
    }

    /**
     * Translates a storage method from an internal version to an external version.
     * 
     * @param sm an internally facing storage method value
     * @return the external storage method value, or null if the argument is null
     */
    public static StorageMethod translateToExternal(com.melnodor.sb.client.internal.StorageMethod sm) {
        if (sm == null) {
            return null;
        }
        
        switch (sm) {
            // NONE folds into HEAP, so NONE does not survive a round trip; translateToInternal
            // gives back HEAP.
            case NONE:
                // fall through
            case HEAP:
                return StorageMethod.HEAP;
                
            case TRANSACTIONAL_MEMORY:
                return StorageMethod.TRANSACTIONAL_MEMORY;
                
            default:
                // Any other internal value throws, so new enum constants need a case here.
                throw new UnsupportedOperationException("unsupported storage method: " + sm);
        }
    }
    
    /**
     * Translates a storage method from an external version to an internal version.
     * 
     * @param loc a public-facing storage method value
     * @return the internal storage method value, or null if the argument is null
     */
    public static com.melnodor.sb.client.internal.StorageMethod translateToInternal(StorageMethod loc) {
        if (loc == null) {
            return null;
        }
        
        switch (loc) {
            // The public enum has no NONE, so only HEAP and TRANSACTIONAL_MEMORY map back.
            case HEAP:
                return com.melnodor.sb.client.internal.StorageMethod.HEAP;
            
            case TRANSACTIONAL_MEMORY:
                return com.melnodor.sb.client.internal.StorageMethod.TRANSACTIONAL_MEMORY;
                
            default:
                throw new UnsupportedOperationException("unsupported storage location: " + loc);
        }
    }
    
    /**
     * Translates a transaction isolation level from an internal version to an
     * external version.
     * 
     * @param tr
     *            an internal transaction isolation value
     * @return the external transaction isolation level value, or null if the
     *         argument is null
     */
    public static TransactionIsolationLevel translateToExternal(com.melnodor.sb.client.internal.TransactionIsolationLevel tr) {
        if (tr == null) {
            return null;
        }
        
        switch (tr) {
            // NONE folds into READ_COMMITTED_SNAPSHOT, so a round trip returns
            // READ_COMMITTED_SNAPSHOT, not NONE.
            case NONE:
                // fall through
            case READ_COMMITTED_SNAPSHOT:
                return TransactionIsolationLevel.READ_COMMITTED_SNAPSHOT;
                
            case SERIALIZABLE:
                return TransactionIsolationLevel.SERIALIZABLE;
                
            default:
                throw new UnsupportedOperationException("unsupported  islation level: " + tr);
        }
    }
    
    /**
     * Translates a transaction isolation level from an external version to an
     * internal version.
     * 
     * @param loc an external transaction isolation level value
     * @return the internal transaction isolation level value, or null if the argument is null
     */
    public static com.melnodor.sb.client.internal.TransactionIsolationLevel translateToInternal(TransactionIsolationLevel loc) {
        if (loc == null) {
            return null;
        }
        
        switch (loc) {
            case READ_COMMITTED_SNAPSHOT:
                return com.melnodor.sb.client.internal.TransactionIsolationLevel.READ_COMMITTED_SNAPSHOT;
            
            case SERIALIZABLE:
                return com.melnodor.sb.client.internal.TransactionIsolationLevel.SERIALIZABLE;
                
            default:
                throw new UnsupportedOperationException("unsupported  islation level: " + loc);
        }
    }
}
