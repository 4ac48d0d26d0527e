package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.internal.AltNamedEnum;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Represents a warning recorded for the application. 
 * This is usually a compile-time concern.
 *
 */
public class Warning extends Audit<Warning.WarningKind> {
    /**
     * "What kind of warning is this?"
     *
     */
    public static enum WarningKind implements AltNamedEnum {
        /**
         * Each kind carries three strings: a key used as the flag name and sole alternate name, a
         * Studio preferences property key, and the label returned by toString.
         */
        AMBIGUOUS_FIELD_REF("ambiguous-ref", "ambiguous_ref_in_qt", "Ambiguous field references with implicit defaults"),

        /** A container connection is missing an endpoint */
        CONTAINER_CONNECTION_MISSING_ENDPOINT("missing-endpoint", "container_connection_missing_endpoint", "Container connection endpoint missing"),

        /**
         * A constant expression is not static.
         */
        CONSTANT_NOT_STATIC("not-static", "constant_not_static", "Constant expression is not static"),

        /**
         * Multiple dynamic variables have the same name
         */
        DYNAMIC_VARIABLE_DUPLICATE("dynamic-var-duplicate", "dynamic_var_duplicate", "Multiple dynamic variables with the same name"),

        /**
         * AKA Hiding. A field or variable name is hidden by another.
         */
        NAME_SHADOWING("hiding", "name_shadowing", "A field or variable name is hidden by another"),

        /**
         * An explicitly specified action in a target list is hidden by a field mapping
         */
        TARGETLIST_FIELDMAP_LOSES_INFO("targetlist-fieldmap", "targetlist_fieldmap_lose_info", "An explicitly specified action is hidden by a field mapping"), 

        /**
         * An error port has no receivers, or the output stream to which
         * an error port connects is itself unconnected.
         */
        UNCONNECTED_ERROR_PORT_OR_STREAM("unconnected-error", "unconnected_error_port_or_stream", "An error port or stream is left unconnected"),
        
        /**
         * A query table will be accessed using a potentially slow plan.
         */
        TABLE_PLANNING("table-planning", "query_table_planning", "A query table will be accessed using a potentially slow plan"),

        /**
         * An unused import is in the application file.
         */
        UNUSED_IMPORT("unused-import", "unused_import", "The application contains an unused import"),

        /**
         * This is a warning to indicate that there may be conditions under which 
         * operation concurrency could be used improperly
         */
        CONCURRENCY("concurrency", "concurrency", "Concurrency is used in a potentially incorrect manner"),

        /** A conditional expression always evaluates to null */
        NULL_EXPR("null-expr", "always_null_expr", "A conditional expression always evaluates to null"),

        /**
         * This is a warning if an operator's output is not guaranteed to be monotonic.
         */
        NOT_MONOTONIC("not-monotonic", "not_monotonic", "Values output by this operator are not guaranteed to be monotonic"),
        
        /** 
         * Access to a deprecated feature.
         */
        DEPRECATED("deprecated-feature", "deprecated_feature", "Access to a deprecated feature"),
        
        /** Type information is missing. */
        MISSING_TYPE_METADATA("missing-type-metadata", "missing-type-metadata", "Missing type information"),

        /** The default package is used. */
        DEFAULT_PACKAGE("default-package", "default-package", "Using default package"),

        /**
         * This is a warning if a sub-module's transaction isolation level is overridden.
         */
        OVERRIDING_TRANSACTION_ISOLATION_LEVEL("overriding-transaction-isolation-level", "overriding-transaction-isolation-level", 
              "Overriding sub-module's transaction isolation level"),
        /**
         * This semicolon ends the constant list. New kinds go above it and must supply all three
         * strings.
         */
        ;
        
        /**
         * Return the key string that can be used to identify this warning in a flag for the compiler or wherever else a string is typically used as the signifier of this WarningKind; this is typically the lowercase string with words separated by dashes 
         * @return a list holding the key string that can be used to identify this warning in a flag for the compiler or wherever else a string 
         * is typically used as the signifier of this WarningKind; this is typically the lowercase string with words separated by dashes 
         */
        public List<String> altNames() {
            // The key is the only alternate name. The property key and label are never matched
            // here.
            return Collections.singletonList(key);
        }
        
        final private String key;
        final private String unlocalizable_studioPropertyKey;
        final private String unlocalizable_studioLabel;
        
        /**
         * All three strings are kept unchanged. Lookups elsewhere that rely on the key's exact
         * text depend on this.
         */
        private WarningKind(final String key, final String studioPropertyKey, final String label) {
            this.key= key;
            this.unlocalizable_studioPropertyKey= studioPropertyKey;
            this.unlocalizable_studioLabel= label;
        }
        
        public String getKey() {
            return (this.key);
        }
        
        /**
         * Return the key string that can be used as a property in the Studio preferences file for the IDE.
         * @return the key string that can be used as a property in the Studio preferences file for the IDE
         */
        public String getStudioPropertyKey() {
            return (this.unlocalizable_studioPropertyKey);
        }

        @Override
        public String toString() {
            // Returns the display label, not the constant name. Code that needs the enum name
            // should use name().
            return (this.unlocalizable_studioLabel);
        }
    	
        /** The kinds of warnings that can arise during the preamble. */
        public static EnumSet<WarningKind> PREAMBLE_WARNINGS= EnumSet.of(CONSTANT_NOT_STATIC, UNUSED_IMPORT);

        /**
         * Filters warnings by kind. If the warning's kind is in the specified collection
         * then it will not be added to the returned list.
         * @param original the original warnings
         * @param ignoreThese the warning kinds which should be skipped
         * @return the new list which excludes any warnings of those kinds
         */
        public static List<Warning> newFilteredList(final List<Warning> original, final EnumSet<WarningKind> ignoreThese) {
            final List<Warning> result = new ArrayList<Warning>();
            for (final Warning warning : original) {
                // ignoreThese must not be null. An empty set yields a copy of every warning. The
                // original list is left unchanged and order is kept.
                if (!ignoreThese.contains(warning.getKind())) {
                    result.add(warning);
                }
            }
            return (result);
        }
    }

    /**
     * Constructor: the sole constructor.
     * 
     * @param kind  the kind of warning, from an enumerated list
     * @param loc  the location of (or associated with) the warning
     * @param message  the text of the warning message, as we'd like it to be displayed to the user
     */
    public Warning(final WarningKind kind, final LocatedItem loc, final CharSequence message) { super(kind, loc, message); }

    /**
     * Given the text of an app, and possibly including preamble warning suppressions,
     * return the set of WarningKind values that are suppressed
     * 
     * @param appText complete contents of an application file
     * @return the warnings, in EnumSet<WarningKind>, that are in suppressed status
     */
    public static EnumSet<WarningKind> suppressedWarningsFromAppText(CharSequence appText) throws StreamBaseException {
        // Passing WarningKind.class makes the shared Audit parser return a set of this enum.
        return (suppressedAuditsFromAppText(WarningKind.class, appText));
    }
    
    /**
     * Given the collection of audit elements in the specified XML, and possibly including 
     * preamble warning suppressions
     * in those elements, return the set of WarningKind values that are suppressed
     * 
     * @param parent the parent of a collection of "audit" XML elements
     * @return the warnings, in EnumSet<WarningKind>, that are in suppressed status
     */
    public static EnumSet<WarningKind> suppressedWarningsFromXML(Element parent) {
		// Uses the same Audit parsing as the text form, applied to already-parsed audit elements.
		return (suppressedAuditsFromXML( WarningKind.class, parent));
		
	}
    
    /** 
     * Return the set of WarningKind values that are suppressed in the given application contents.
     * 
     * @param appContents the input stream holding the application contents
     * @return the warnings, in EnumSet<WarningKind>, that are in suppressed status
     */
    public static EnumSet<WarningKind> suppressedWarningsFromApplicationContents(final InputStream appContents) throws IOException, StreamBaseException {
        // Same as the text form, but reads the application from a stream, so read errors surface
        // as IOException.
        return (suppressedAuditsFromApplicationContents(WarningKind.class, appContents));
    }
}
