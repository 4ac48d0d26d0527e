/*
 * Formats a decoded FieldDictionary as plain text on any PrintStream; the two print methods are
 * independent, and each writes its own heading.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.dictionary.EnumTable;
import com.reuters.rfa.dictionary.FidDef;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMTypes;

import java.io.PrintStream;

/**
 * Prints a loaded dictionary for debugging: the field definitions (one line per field id, negative ids after the
 * others) and the enumeration tables (the field ids each serves, then its values and display texts).
 */
final class DictionaryUtil {
    private DictionaryUtil() {
    }

    static void printFieldDictionary(FieldDictionary dictionary, PrintStream ps) {
        ps.println("FIELD DICTIONARY");
        // Prints ids 0 up to the largest, then -1 down to the smallest negative id; ids with no
        // definition print nothing.
        for (short fid = 0; fid <= dictionary.getMaxFieldId(); ++fid) {
            printFidDef(dictionary.getFidDef(fid), ps);
        }
        for (short fid = -1; fid >= dictionary.getMinNegFieldId(); --fid) {
            printFidDef(dictionary.getFidDef(fid), ps);
        }
    }

    private static void printFidDef(FidDef def, PrintStream ps) {
        if (def != null) {
            // For example, id 22 named BID prints right-aligned in 6 columns, then the name padded
            // to 16, the quoted long name, the OMM type name and the expanded length.
            ps.println(String.format("%6d %-16s \"%s\" %s %d", def.getFieldId(), def.getName(), def.getLongName(),
                OMMTypes.toString(def.getOMMType()), def.getExpandedLengthAsInt()));
        }
    }

    static void printEnumDictionary(FieldDictionary dictionary, PrintStream ps) {
        ps.println("ENUM DICTIONARY");
        for (EnumTable table : dictionary.getEnumTables()) {
            StringBuilder fids = new StringBuilder("fids:");
            for (short fid : table.getFieldIds()) {
                fids.append(' ').append(fid);
            }
            ps.println(fids);
            // Values and display texts are parallel arrays, read with the same index.
            int[] values = table.getEnumValues();
            String[] texts = table.getExpandedValues();
            for (int i = 0; i < values.length; ++i) {
                ps.println(String.format("    %5d \"%s\"", values[i], texts[i]));
            }
        }
    }
}
