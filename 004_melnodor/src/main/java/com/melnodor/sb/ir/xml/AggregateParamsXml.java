package com.melnodor.sb.ir.xml;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.Map;

/**
 * Serialization routines for operators using AggregateParamsIR.
 */
public class AggregateParamsXml {

    /**
     * Rewrites legacy window-by attributes in place into numbered dimension attributes and returns
     * the same map. A map with no window-by, or with a value other than VALUES or TUPLES, comes
     * back unchanged.
     */
    public static Map<String, LocatedString> upgradeParams(
            Map<String, LocatedString> attrs)
            throws TypecheckException {

        LocatedString windowBy = attrs.get("window-by");

        // Translate the old window-by attributes into dimension attributes.
        if (windowBy != null) {
            // Individual window attributes, no arrays.
            if (windowBy.toString().equalsIgnoreCase("VALUES")) {
                upgradeValuesParams(attrs, windowBy.getLocation());
            }
            if (windowBy.equalsIgnoreCase("TUPLES")) {
                upgradeTuplesParams(attrs, windowBy.getLocation());
            }
        }

        return attrs;
    }

    private static void upgradeValuesParams(Map<String, LocatedString> attrs, Location loc)
            throws TypecheckException {
        attrs.remove("window-by");

        // Remove or translate 'window-expression-name', or get from
        // 'window-expression' for use with the aggregate parameter, below.
        LocatedString winExpName = attrs.remove("window-expression-name");
        // An absent or empty window-expression-name falls back to the expression text. This read
        // must come before the window-expression translation below, because that translation
        // removes the key.
        if (Util.isEmpty(winExpName)) {
            winExpName = attrs.get("window-expression");
        }

        // Since Value windows are one dimensional, the only dimension is always 1.
        attrs.put("dimension-name.1", LocatedString.wrap("values_dimension", loc));
        attrs.put("dimension-type.1", LocatedString.wrap("value", loc));
        translateParam(attrs, "window-expression", "dimension-value.1");
        translateParam(attrs, "origin", "dimension-offset.1");
        translateParam(attrs, "advance", "dimension-advance.1");
        translateParam(attrs, "window-size", "dimension-size.1");

        // Partial/final if we were growing, not if not.
        if (attrs.containsKey("dynamic-window-growth")) {
            // Moves the growth setting to the partial flag
            translateParam(attrs, "dynamic-window-growth", "dimension-partial.1");
        } else {
            // Add an attribute dimension-partial.1: false.
            attrs.put("dimension-partial.1", LocatedString.wrap("false", loc));
        }

        // The only aggregate-parameter[]s we can make have the expression
        // openval of the one and only dimension, and with the expression name
        // from the name of the window-expression, if that was used.
        paramListPushFront(attrs, LocatedString.wrap("aggregate-expression-name", loc), winExpName);
        paramListPushFront(attrs, LocatedString.wrap("aggregate-expression", loc),
                LocatedString.wrap("openval('values_dimension')", loc));

        // This check runs after every translation, so the map has already been rewritten when the
        // exception is thrown.
        if (attrs.containsKey("timeout")) {
            throw new TypecheckException(attrs.get("timeout"),
                    Messages.getString("AggregateGenerator.TimeoutOnlyWindowsByTuplesException"));
        }
    }

    private static void upgradeTuplesParams(Map<String, LocatedString> attrs, Location loc) {
        attrs.remove("window-by");
        attrs.remove("window-expression");

        // The tuple dimension is always 1; a timeout attribute adds a
        // second dimension.
        attrs.put("dimension-name.1", LocatedString.wrap("tuples_dimension", loc));
        attrs.put("dimension-type.1", LocatedString.wrap("tuple", loc));
        translateParam(attrs, "origin", "dimension-offset.1");
        translateParam(attrs, "advance", "dimension-advance.1");
        translateParam(attrs, "window-size", "dimension-size.1");

        // Partial/final if we were growing, not if not.
        if (attrs.containsKey("dynamic-window-growth")) {
            // Moves the growth setting to the partial flag
            translateParam(attrs, "dynamic-window-growth", "dimension-partial.1");
        } else {
            // Add an attribute dimension-partial.1: false.
            attrs.put("dimension-partial.1", LocatedString.wrap("false", loc));
        }

        // A timeout becomes a second, time-typed dimension whose size is the timeout value. The
        // timeout key itself is removed.
        if (attrs.containsKey("timeout")) {
            attrs.put("dimension-name.2", LocatedString.wrap("timeout_dimension", loc));
            attrs.put("dimension-type.2", LocatedString.wrap("time", loc));
            translateParam(attrs, "timeout", "dimension-size.2");
        }
    }

    /**
     * The new key is always written. When oldKey is absent, newKey ends up holding null.
     */
    private static void translateParam(Map<String, LocatedString> attrs, String oldKey, String newKey) {
        attrs.put(newKey, attrs.get(oldKey));
        attrs.remove(oldKey);
    }

    /**
     * Inserts value at the head of the list base.N and shifts each existing entry up one index.
     * Example: with base.1=a and base.2=b, pushing v gives base.1=v, base.2=a, base.3=b. With
     * base.0=a, it gives base.0=v, base.1=a. An empty list gets base.1=v.
     */
    private static void paramListPushFront(Map<String, LocatedString> attrs, LocatedString base, LocatedString value) {
       int counter = 0;
       LocatedString prev = value;
       while (true) {
           String name = base + "." + counter;
           LocatedString existing = attrs.get(name);
           // The first missing index after .0 ends the walk. Entries beyond a gap are not shifted.
           if (existing == null) {
               // A missing '.0' entry means the list starts at '.1';
               // otherwise we've gone past the end of the list.
               if (counter == 0) {
                   ++counter;
                   continue;
               }
               attrs.put(name, prev);
               return;
           }
           attrs.put(name,  prev);
           prev = existing;
           ++counter;
       }
    }

}
