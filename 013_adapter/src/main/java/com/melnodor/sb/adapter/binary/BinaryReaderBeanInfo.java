/*
 * Describes BinaryReader's configurable properties to tooling. Each descriptor ties a property
 * name to BinaryReader's matching accessors and gives its display name, description and whether it
 * is optional.
 */
package com.melnodor.sb.adapter.binary;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class BinaryReaderBeanInfo extends SBSimpleBeanInfo {

    /**
     * Under JavaBeans naming, each string must match an accessor pair on BinaryReader: "FileName"
     * maps to getFileName/setFileName, and "readAsResource" maps to
     * getReadAsResource/setReadAsResource.
     */
    public static final String FILE_NAME_PROPERTY_NAME = "FileName";
    public static final String READ_AS_RESOURCE_PROPERTY_NAME = "readAsResource";
    public static final String PERIOD_PROPERTY_NAME = "Period";
    public static final String START_CONTROL_PORT_PROPERTY_NAME = "StartControlPort";
    public static final String START_EVENT_PORT_PROPERTY_NAME = "StartEventPort";
    public static final String SCHEMA_PROPERTY_NAME = "Schema";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Marked optional because a control port can supply file names; BinaryReader.typecheck
        // requires a name only when there is no control port.
        ResourceFilePropertyDescriptor o = new ResourceFilePropertyDescriptor(FILE_NAME_PROPERTY_NAME,
                BinaryReader.class);
        o.optional().displayName("File Name")
                .description("The name of the binary file to read, without any path");

        // Schema is the only descriptor not marked optional. The log level descriptor limits its
        // values to the Operator.LogLevel enum.
        SBPropertyDescriptor p[] = new SBPropertyDescriptor[] {
                o,
                new SBPropertyDescriptor(READ_AS_RESOURCE_PROPERTY_NAME, BinaryReader.class)
                .displayName("Read As Resource")
                .description("If enabled and the path given is not absolute then the file will be resolved as a resource file")
                .optional(),
                createCaptureTransformStrategyDescriptor(),
                new SBPropertyDescriptor(PERIOD_PROPERTY_NAME, BinaryReader.class).optional()
                        .displayName("Period").description("The time, in milliseconds, to wait between the processing of records"),
                new SBPropertyDescriptor(START_CONTROL_PORT_PROPERTY_NAME, BinaryReader.class).optional()
                        .displayName("Start Control Port").description(
                                "Whether to have a control input port that (re-)reads the file when a tuple is received on that port"),
                new SBPropertyDescriptor(START_EVENT_PORT_PROPERTY_NAME, BinaryReader.class).optional()
                        .displayName("Start Event Port").description(
                                "Whether to have an event output port that indicates when each file is opened and closed"),
                new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, BinaryReader.class)
                        .displayName("Schema").description("The output schema of this adapter"),
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, BinaryReader.class, Operator.LogLevel.class).optional()
                        .displayName("Log Level").description(
                                "The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")};
        return p;
    }

}
