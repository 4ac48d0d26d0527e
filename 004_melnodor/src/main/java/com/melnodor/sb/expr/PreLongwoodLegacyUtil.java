package com.melnodor.sb.expr;

import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utilities to help with "legacy" SB operators from before Longwood.
 */
public class PreLongwoodLegacyUtil {
    /** A container used to store three parameter fields from one
     * element of a {@link ParamMap}.
     */
    public static class ExplicitlySelectedValue implements LocatedItem {
        /**
         * Holds the entry's aux value, which marks whether the user explicitly selected the entry.
         */
        public final LocatedString enabled;
        public final LocatedString name;
        public final LocatedString value;

        /** Constructs an ExplicitlySelectedValue
         *
         * @param isExplicitlySelectedField  True if the value was selected by the user.
         * @param nameField The name of the mapping or field being replaced.
         * @param valueField User-specified replacement string.
         */
        public ExplicitlySelectedValue(LocatedString isExplicitlySelectedField, LocatedString nameField, LocatedString valueField) {
            enabled = isExplicitlySelectedField;
            name = nameField;
            value = valueField;
        }

        @Override
        public String toString() {
            return MessageFormat.format("{0}: \"{1}\" <- \"{2}\"", enabled, name, value);
        }

        public Location getLocation() {
            // The location spans all three parts.
            return Location.superSet(enabled, name, value);
        }
    }

    /** Converts a ParamMap to a list of ExplicitlySelectedValues.
     *
     * @param paramMap the source ParamMap
     * @return A List of ExplicitlySelectedValues holding the
     * values stored in the {@link ParamMap}
     */
    public static List<ExplicitlySelectedValue> paramMapToOutputTripleList(ParamMap paramMap) {
        // Entry order follows the ParamMap: aux becomes enabled, key becomes name and value
        // becomes value.
        List<ExplicitlySelectedValue> outputTriples = new ArrayList<ExplicitlySelectedValue>();
        for (int i = 0; i < paramMap.size(); i++)
            outputTriples.add(new ExplicitlySelectedValue(paramMap.getAux(i), paramMap.getKey(i), paramMap.getValue(i)));
        return outputTriples;
    }

    /** Converts a ParamMap to a list of map Entry
     * objects containing the key->value elements of
     * the ParamMap.
     *
     * @param paramMap Source ParamMap
     * @return The equivalent List.
     */
    public static List<Map.Entry<LocatedString, LocatedString>> paramMapToEntryList(ParamMap paramMap) {
        // Keeps the ParamMap's order and any repeated keys, which a Map would not.
        List<Map.Entry<LocatedString, LocatedString>> outputExpression = new ArrayList<Map.Entry<LocatedString, LocatedString>>();
        for (int i = 0; i < paramMap.size(); i++)
            outputExpression.add(Pair.create(paramMap.getKey(i), paramMap.getValue(i)));
        return outputExpression;
    }

    /**
     * Only static members; not instantiable.
     */
    private PreLongwoodLegacyUtil() {}

    public static <T> LocatedString locToLocString(Loc<T> loc) {
        // A null Loc maps to null. A non-null Loc must hold a non-null value, because toString is
        // called on it.
        if (loc == null) return null;
        return LocatedString.wrap(loc.getValue().toString(), loc.getLocation());
    }
}
