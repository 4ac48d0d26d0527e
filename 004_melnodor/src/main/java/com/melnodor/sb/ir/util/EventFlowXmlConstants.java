package com.melnodor.sb.ir.util;

/**
 * Names used in the EventFlow XML of target lists.
 */
public interface EventFlowXmlConstants {

    /**
     * A target list (element target-list) has sections (item elements) naming an input and the
     * selection of its fields, and field changes whose element names are the actions.
     */
    public static interface TargetListParams {

        /**
         * What a field change does; the lower-case name is its element name.
         */
        public static enum Action {
            INCLUDE,
            REMOVE,
            REPLACE,
            SET;

            public String getName() {
                return name().toLowerCase(java.util.Locale.ROOT);
            }
        }

        /**
         * Which fields of a section's input the output takes.
         */
        public static enum Selection {
            ALL,
            NONE
        }
    }
}
