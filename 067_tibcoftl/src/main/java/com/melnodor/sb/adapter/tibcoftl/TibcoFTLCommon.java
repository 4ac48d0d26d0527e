/*
 * Holds static checks used by TibcoFTLInput.typecheck. validateSchema walks a StreamBase schema,
 * recursing into tuple fields and lists of tuples, and collects every type problem into a list
 * supplied by the caller instead of stopping at the first. validateURL checks each entry of a
 * pipe-separated URL list and throws on the first malformed one.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TibcoFTLCommon {

    /**
     * BOOL is absent from this set, so a BOOL field is accepted only under the FTLLockMap name;
     * any type outside the set is reported as an invalid data type.
     */
    private static final Set<DataType> validSBFieldTypes = new HashSet<DataType>(
            Arrays.asList(DataType.BLOB, DataType.DOUBLE, DataType.LIST, DataType.LONG,
                    DataType.TUPLE, DataType.STRING, DataType.TIMESTAMP, DataType.TUPLE));

    private static boolean isValidSBFieldType(DataType type) {
        return validSBFieldTypes.contains(type);
    }

    /**
     * List elements may be DOUBLE, LONG, STRING, TIMESTAMP or TUPLE; any other element type, such
     * as BLOB or BOOL, is reported.
     */
    private static final Set<DataType> validSBListElementTypes = new HashSet<DataType>(
            Arrays.asList(DataType.DOUBLE, DataType.LONG,
                    DataType.STRING, DataType.TIMESTAMP, DataType.TUPLE));

    private static boolean isValidSBListElementType(DataType type) {
        return validSBListElementTypes.contains(type);
    }

    /**
     * Appends to the errors list and returns that same list. Nested names are built with a dot
     * prefix, so the special-name checks match only top-level fields: a tuple field hdr holding
     * FTLMapName is checked as hdr.FTLMapName, which does not equal FTLMapName, and so falls
     * through to the general type rules.
     */
    public static List<String> validateSchema(String prefix, Schema schema, List<String> errors)
            throws TypecheckException {
        for (Schema.Field field : schema.getFields()) {
            final String fieldName = field.getName();
            final String fullyQualifiedFieldName = prefix + fieldName;
            final DataType type = field.getDataType();
            // Matching ignores case, so a field named ftlkeyname must also be STRING.
            if (0 == fullyQualifiedFieldName.compareToIgnoreCase("FTLMapName")
                    || 0 == fullyQualifiedFieldName
                            .compareToIgnoreCase("FTLKeyName")) {
                if (type != DataType.STRING) {
                    errors.add(String.format("Field '%s' must be of type '%s'", fullyQualifiedFieldName, DataType.STRING.getName()));
                }
            } else if (0 == fullyQualifiedFieldName
                    .compareToIgnoreCase("FTLLockMap")) {
                if (type != DataType.BOOL) {
                    errors.add(String.format("Field '%s' must be of type '%s'", fullyQualifiedFieldName, DataType.BOOL.getName()));
                }
            } else if (!isValidSBFieldType(type)) {
                errors.add(String.format("Field '%s' uses an invalid data type: '%s'", fullyQualifiedFieldName,
                        type.getName()));
            } else if (type == DataType.TUPLE) {
                validateSchema(fullyQualifiedFieldName + ".", field.getSchema(), errors);
            } else if (type == DataType.LIST) {
                final DataType elementType = field.getElementType().getDataType();
                if (!isValidSBListElementType(elementType)) {
                    errors.add(String.format("Field '%s' uses an invalid element type: '%s'",
                            fullyQualifiedFieldName, elementType.getName()));
                } else if (elementType == DataType.TUPLE) {
                    validateSchema(fullyQualifiedFieldName + ".", field.getElementType().getSchema(), errors);
                }
            }
        }
        return errors;
    }

    public static void validateURL(String urlList) throws Exception {
        if (Util.isEmpty(urlList)) {
            throw new Exception("URL list should not be empty");
        }
        // split takes a regex, which is why the pipe is escaped. Empty entries, such as the middle
        // one in a||b, are skipped rather than rejected, while an entirely empty list is refused
        // above.
        String[] urls = urlList.split("\\|");
        for (int idx = 0; idx < urls.length; ++idx) {
            if (!Util.isEmpty(urls[idx])) {
                try {
                    // The URL object is discarded; constructing it only checks the syntax.
                    new URL(urls[idx]);
                } catch (MalformedURLException mue) {
                    throw new StreamBaseException("Error parsing URL '" + urls[idx] + "'");
                }
            }
        }
    }
};
