/*
 * Parses one CSV line into a tuple, using format options read from an optional options tuple. The
 * constructor maps each options field, by upper-cased name, to a FormatParam, checks its type, and
 * remembers a HEADER field. setOptions records the current option values and rebuilds the format
 * only when a value changed. When the format or the header changes, it also recomputes which
 * output field each CSV column fills. parseCSV reads a line using that format and order, building
 * defaults if setOptions was never called.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.CSVParseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * An ugly class that implements most of the functionality needed by parsecsv
 * 
 *
 */
public class ParseCSVFunctionHelper {
    private Schema outputSchema;
    private CSV.FormatInfo formatInfo;
    /**
     * Entry i is the output field for CSV column i; null until first setOptions or parseCSV.
     */
    private Schema.Field[] fieldsReadOrder;
    private String headerString;
    private Schema.Field headerField;

    
    public static ParseCSVFunctionHelper create(Schema outputSchema, Schema optionsSchema)
        throws EvalException
    {
        return new ParseCSVFunctionHelper(outputSchema, optionsSchema);
    }
     
    public ParseCSVFunctionHelper(Schema outputSchema, Schema optionsSchema)
        throws EvalException
    {
        this.outputSchema = outputSchema;
        findOptionsSchemaFields(optionsSchema);
    }

    /**
     * Each constant name is matched against the upper-cased option field name, and its type is the
     * exact data type that field must have.
     */
    public enum FormatParam {
        DELIMITER(CompleteDataType.forString()),
        QUOTECHAR(CompleteDataType.forString()),
        TIMESTAMPFORMAT(CompleteDataType.forString()),
        LENIENTTIMESTAMPPARSING(CompleteDataType.forBool()),
        NULLSTRING(CompleteDataType.forString());
        
        private CompleteDataType type;
        
        FormatParam(CompleteDataType type) {
            this.type = type;
        }        
    }
    
    public static final String HEADER_FLD_NAME = "HEADER";

    private Map<FormatParam, Schema.Field> formatFields = new HashMap<FormatParam, Schema.Field>();
    //These are user-specified values. They also correspond to format param type, not options field type
    private Map<FormatParam, Object> formatValues = new HashMap<FormatParam, Object>();

    
    private void findOptionsSchemaFields(Schema optionsSchema)
            throws EvalException
    {
        if (optionsSchema == null) {
            return;
        }

        for (Schema.Field field : optionsSchema.getFields()) {
            // Upper-casing makes option names case-insensitive, so "header" and "Header" both
            // select the header field.
            String name = field.getName().toUpperCase();
            if (name.equals(HEADER_FLD_NAME)) {
                headerField = field;
                continue;
            }
            try {
                // valueOf throws IllegalArgumentException for names outside the enum, which the
                // catch below turns into a warning.
                FormatParam param = Enum.valueOf(FormatParam.class, name);
                if (!param.type.equals(field.getCompleteDataType())) {
                    throw new EvalException(Msg.format(
                            "Incorrect type for parsecsv option {0}. Expected {1}, got {2}", 
                            new Object[]{field.getName(), param.type, field.getCompleteDataType()}));
                }
                formatFields.put(param, field);
            } catch (IllegalArgumentException e) {
                //Unknown option fields only produce a warning.
                Msg.warn("Invalid parsecsv option \"" + field.getName() + "\"");
            }
        }
    }
    
    public void setOptions(Tuple tuple) throws EvalException {
        boolean formatChanged = false;
        
        // Once one value differs, formatChanged stays true and all later params are stored as
        // well. A null tuple sets every known param to null, restoring defaults.
        for (FormatParam param : formatFields.keySet()) {
            Schema.Field field = formatFields.get(param);
            Object newValue = tuple == null ? null : tuple.getField(field);
            if (formatChanged || !Util.equals(formatValues.get(param), newValue)) {
                formatValues.put(param, newValue);
                formatChanged = true;
            }
        }
        
        // The format is rebuilt on a change, or on the first call when none exists yet.
        if (formatChanged || formatInfo == null) {
            formatInfo = createCSVFormatInfo();
        }
        
        String newHeader = null;
        if (tuple != null && headerField != null) {
            newHeader = (String)tuple.getField(headerField);
        }
        
        // Must follow the format update, because the header is parsed with formatInfo. The read
        // order is recomputed only on a header or format change, or on first use.
        if (fieldsReadOrder == null || formatChanged || !Util.equals(newHeader, headerString)) {
            headerString = newHeader;
            fieldsReadOrder = getFieldsReadOrder();
        }
        
    }
    
    public void parseCSV(Tuple tuple, String input) throws EvalException {
        try {
            // Without a prior setOptions, formatValues is empty and the header is null. Defaults
            // apply: quote character ", comma delimiter, lenient timestamps, and schema field
            // order.
            if (formatInfo == null) {
                formatInfo = createCSVFormatInfo();
                fieldsReadOrder = getFieldsReadOrder();
            }
            CSV.readCSVLine(input, formatInfo, tuple, fieldsReadOrder, true, null);
        } catch (Exception e) {
            // Any failure, including CSV parse errors, surfaces as EvalException.
            throw new EvalException(e);
        }
    }

    
    private CSV.FormatInfo createCSVFormatInfo() throws EvalException {
        // An unset or empty option falls back to the given default character.
        char quoteChar = getChar1((String)formatValues.get(FormatParam.QUOTECHAR), '\"');
        char delim = getChar1((String)formatValues.get(FormatParam.DELIMITER), ',');
        String timestampFormat = (String)formatValues.get(FormatParam.TIMESTAMPFORMAT);
        DateFormat dateFormat = 
            timestampFormat == null ? null : new SimpleDateFormat(timestampFormat);
        // Lenient timestamp parsing defaults to true when the option is unset.
        Boolean lenient = (Boolean)formatValues.get(FormatParam.LENIENTTIMESTAMPPARSING);
        return new CSV.FormatInfo(quoteChar, delim,
               (String)formatValues.get(FormatParam.NULLSTRING),
               dateFormat, 
               lenient == null ? true : lenient);
    }
    
    private Schema.Field[] getFieldsReadOrder() throws EvalException {
        // With no header, columns map to output fields in schema order.
        if (Util.isEmpty(headerString)) {
            return outputSchema.getFields();
        }
        try {
            // The header is split with the current formatInfo, so with delimiter ';' the header
            // "b;a" yields [b, a].
            String[] fieldNames = CSV.readCSVLine(headerString, formatInfo);
            Schema.Field[] fields = new Schema.Field[fieldNames.length];
            
            int numValidFields = 0;
            for (int i = 0; i < fieldNames.length; i++) {
                try {
                    // An unknown name leaves a null slot, keeping later positions aligned with
                    // their columns: "a,x,b" with x unknown gives [a, null, b].
                    fields[i] = outputSchema.getField(fieldNames[i]);
                    numValidFields++;
                } catch (TupleException e) {
                    Msg.warn(Msg.format(
                            "Unrecognized field {0} in parsecsv header option", new Object[]{fieldNames[i]}));
                }
            }
            // Schema order is used only when not a single header name matched.
            if (numValidFields > 0) {
                return fields;
            } else {
                Msg.warn(
                    "No valid fields in header specified \"{0}\". Will try field order in schema",
                    new Object[]{headerString});
                return outputSchema.getFields();
            }
        } catch (CSVParseException e) {
            throw new EvalException(e);
        }
        
    }
    
    private char getChar1(String input, char def) throws EvalException {
        if (Util.isEmpty(input)) {
            return def;
        }
        // Multi-character values are rejected: a delimiter of "::" raises EvalException.
        if (input.length() != 1) {
            throw new EvalException(Msg.format(
                    "Invalid parsecsv option value \"{0}\". Expected a string of length 1", new Object[]{input}));
        }
        return input.charAt(0);
    }

}
