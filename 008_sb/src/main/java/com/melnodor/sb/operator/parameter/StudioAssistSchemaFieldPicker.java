package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.Schema;

/**
 * An interface StreamBase Studio can use to determine the Schemas whose fields are displayed
 * when a user opens the field picker for a property.
 */

public interface StudioAssistSchemaFieldPicker
{
    /**
     * Returns the Schemas whose fields should be offered for the given property.
     *
     * @param propertyName This is the name of the property that triggered the field picker dialog
     * @param inSchemas This is the (possibly null) list of instantiated input schemas
     * @return The schemas for the particular property
     */
    public Schema[] getSchemasForFieldPicker(final String propertyName, final Schema[] inSchemas);
}
