/*
 * Declares the configurable properties of the SBFeedsim operator as an array of six descriptors,
 * each pairing a property name with the SBFeedsim class plus a display name and description. The
 * first picks a resource file restricted to the .sbfs hint, the last offers the values of
 * Operator.LogLevel, and the four between are plain descriptors. Only the simulation file entry is
 * not marked optional.
 */
package com.melnodor.sb.adapter.sbfeedsim;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class SBFeedsimBeanInfo extends SBSimpleBeanInfo {
    /**
     * Property name strings shared by the descriptors below and any code that refers to them; the
     * simulation file entry uses the literal sbfsFileName instead of a constant.
     */
    public static final String           ENABLE_CONTROL_PORT_PROPERTY_NAME="enableControlPort";
    public static final String           REPORT_RATE_OUTPUT_PROPERTY_NAME ="reportRateS";
    public static final String           WAIT_FOR_START_PROPERTY_NAME = "waitForStartCommand";
    public static final String           FILENAME_FIELD_NAME_PROPERTY_NAME = "filenameFieldName";
    public static final String           LOG_LEVEL_PROPERTY_NAME = "logLevel";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Each entry is one chained expression whose final call yields the descriptor stored in
        // the array, so the array order is the order in which the properties are declared.
        return new SBPropertyDescriptor[] {
                new ResourceFilePropertyDescriptor("sbfsFileName", SBFeedsim.class).
                restrictFileHints (".sbfs").
                displayName("Feed Simulation File").
                description("The Feed Simulation configuration file name created using the feedsim editor"), 
                new SBPropertyDescriptor(ENABLE_CONTROL_PORT_PROPERTY_NAME, SBFeedsim.class).
                displayName("Enable Control Port").
                description("Include an input port that can control the output rates, suspend, resume, etc.").
                optional(),
                new SBPropertyDescriptor(REPORT_RATE_OUTPUT_PROPERTY_NAME, SBFeedsim.class).
                displayName("Report period").
                description("Specify the period in seconds to emit a control tuple with the number of data tuples sent since the last control message. Zero means never emit.").
                optional(),
                new SBPropertyDescriptor(WAIT_FOR_START_PROPERTY_NAME, SBFeedsim.class).
                displayName("Wait for Start Command").
                description("Don't start simulation until a start command is received").
                optional(),
                new SBPropertyDescriptor(FILENAME_FIELD_NAME_PROPERTY_NAME, SBFeedsim.class).
                displayName("File Name Field").
                description("The name in the input schema which specifies the file to load.  If empty this feature is disabled.").
                optional(),
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, SBFeedsim.class, Operator.LogLevel.class).
                displayName("Log Level").
                description("Sets the log level used by the adapter. " +
                        "This setting operates independently of the top-level StreamBase log level value.").
                optional()
        };
    }
}
