/*
 * Describes the parser's configurable properties to the host's property editor. Each group of
 * constants gives the display name, description and bean property name of one setting, and
 * getPropertyDescriptorsChecked binds those names to IPFIXParser's getters and setters.
 * IPFIXParser also uses the property name constants to attach its typecheck errors to the right
 * property.
 */
package com.melnodor.sb.adapter.ipfix;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class IPFIXParserBeanInfo  extends SBSimpleBeanInfo {

    public static final String DICTIONARY_FILE_DISPLAY_NAME = "Dictionary File";
    public static final String DICTIONARY_FILE_DESCRIPTION = "The dictionary file that specifies that enterprise entities";
    /**
     * Property name strings must match IPFIXParser's accessors under the JavaBeans convention, so
     * dictionaryFile maps to getDictionaryFile and setDictionaryFile; renaming one without the
     * other breaks the binding.
     */
    public static final String DICTIONARY_FILE_PROPERTY_NAME = "dictionaryFile";

    public static final String DATA_FIELD_DISPLAY_NAME = "Data Field";
    public static final String DATA_FIELD_DESCRIPTION = "The field of the input tuple that contains the binary IPFIX payload";
    public static final String DATA_FIELD_PROPERTY_NAME = "dataField";

    public static final String OUTPUT_TEMPLATE_WITH_DATA_DISPLAY_NAME = "Output Template With Data";
    public static final String OUTPUT_TEMPLATE_WITH_DATA_DESCRIPTION = "If enabled the template or option template associated with the data records will be set in the output tuple";
    public static final String OUTPUT_TEMPLATE_WITH_DATA_PROPERTY_NAME = "outputTemplateWithData";

    public static final String ENABLE_PASS_THROUGH_FIELDS_DISPLAY_NAME = "Enabled Pass Through Fields";
    public static final String ENABLE_PASS_THROUGH_FIELDS_DESCRIPTION = "If enabled the input tuple will be copied to a field in the output tuple";
    /**
     * Spelled to match the getEnabledPassThoughFields and setEnabledPassThoughFields accessors,
     * since the bean property is found by that exact name.
     */
    public static final String ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME = "enabledPassThoughFields";

    public static final String PASS_THROUGH_OUTPUT_FIELD_NAME_DISPLAY_NAME = "   Pass Through Output Field Name";
    public static final String PASS_THROUGH_OUTPUT_FIELD_NAME_DESCRIPTION = "The name of the field to be added to the output tuple which will contain the input tuples data";
    /**
     * Names the field that receives the whole input tuple when pass-through is enabled;
     * IPFIXParser checks it against the input schema in typecheck.
     */
    public static final String PASS_THROUGH_OUTPUT_FIELD_NAME_PROPERTY_NAME = "passThroughOutputFieldName";

    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_DESCRIPTION = "Log level used by the operator. Operates independently of the top-level StreamBase log level value";
    /**
     * Bound to IPFIXParser's logLevel, which init reads to build the operator's own logger.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /**
     * Builds a new descriptor array on each call. The capture transform strategy descriptor comes
     * from a base class helper, and the log level uses an enum descriptor, so its choices are
     * Operator.LogLevel's constants.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
        // Every descriptor is marked optional here; IPFIXParser.typecheck enforces the required
        // values instead, rejecting an empty data field or dictionary file.
        SBPropertyDescriptor descriptors[] = {

                new SBPropertyDescriptor(DICTIONARY_FILE_PROPERTY_NAME, IPFIXParser.class)
                        .displayName(DICTIONARY_FILE_DISPLAY_NAME)
                        .description(DICTIONARY_FILE_DESCRIPTION).optional(),

                new SBPropertyDescriptor(DATA_FIELD_PROPERTY_NAME, IPFIXParser.class)
                        .displayName(DATA_FIELD_DISPLAY_NAME)
                        .description(DATA_FIELD_DESCRIPTION).optional(),

                new SBPropertyDescriptor(OUTPUT_TEMPLATE_WITH_DATA_PROPERTY_NAME, IPFIXParser.class)
                        .displayName(OUTPUT_TEMPLATE_WITH_DATA_DISPLAY_NAME)
                        .description(OUTPUT_TEMPLATE_WITH_DATA_DESCRIPTION).optional(),

                new SBPropertyDescriptor(ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME, IPFIXParser.class)
                        .displayName(ENABLE_PASS_THROUGH_FIELDS_DISPLAY_NAME)
                        .description(ENABLE_PASS_THROUGH_FIELDS_DESCRIPTION).optional(),

                new SBPropertyDescriptor(PASS_THROUGH_OUTPUT_FIELD_NAME_PROPERTY_NAME, IPFIXParser.class)
                        .displayName(PASS_THROUGH_OUTPUT_FIELD_NAME_DISPLAY_NAME)
                        .description(PASS_THROUGH_OUTPUT_FIELD_NAME_DESCRIPTION).optional(),

                createCaptureTransformStrategyDescriptor(),

                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, IPFIXParser.class, Operator.LogLevel.class)
                        .displayName(LOG_LEVEL_DISPLAY_NAME)
                        .description(LOG_LEVEL_DESCRIPTION).optional()
        };

        return descriptors;
    }
}
