package com.melnodor.sb.operator.sbadmin;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BeanInfo for the SBAdmin operator.
 */
public class SbAdminOperatorBeanInfo extends SBSimpleBeanInfo {

    /**
     * The name of the bean property for the "command" parameter. Should be one of the names of the
     * SbAdminOperator.Command members.
     */
    public static final String COMMAND_PROPERTY_NAME = "command";

    /**
     * The name of the bean property for the "remote" parameter. Determines whether the command
     * operates on a remote server.
     */
    public static final String REMOTE_PROPERTY_NAME = "remote";

    /**
     * The name of the bean property for the "serverURI" parameter. Indicates the URI of the remote
     * server to operate on, as a StreamBase expression.
     */
    public static final String SERVER_URI_PROPERTY_NAME = "serverURI";
    
    /**
     * The name of the bean property for the deprecated "username" parameter. Indicates the optional
     * username to use with a <em>local</em> connection.
     */
    public static final String USERNAME_PROPERTY_NAME = "username";
    
    /**
     * The name of the bean property for the deprecated "password" parameter. Indicates the optional
     * password to use with a <em>local</em> connection.
     */
    public static final String PASSWORD_PROPERTY_NAME = "password";

    /**
     * The name of the bean property for the "NumWorkerThreads" parameter. Specifies the number of worker
     * threads to run the async commands in: a fixed number if its value is > 0, unlimited if it is <= 0.
     */
    public static final String RUN_ASYNC_NUM_WORKER_THREADS = "NumWorkerThreads";

    /**
     * The name of the bean property for the "logLevel" parameter. Sets the log level used by the
     * adapter, independently of the top-level StreamBase log level.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /**
     * The name of the bean property for the optional "EnableStatusPort" parameter. Enables the
     * status port, which receives information about the operation being performed.
     */
    public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "EnableStatusPort";

    /**
     * Lazily built cache of all property descriptors. It stays null until the first
     * getPropertyDescriptorsChecked call.
     */
    private SBPropertyDescriptor[] props;

    /**
     * Returns the operator-wide parameters first, in the order listed, followed by the descriptors
     * contributed by the commands.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // The descriptors are built only on the first call and cached. Later calls never rebuild
        // them, so the descriptors returned by Command at that moment are the ones that stay.
        if (props == null) {
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList; calling
            // addAll on the asList result directly would throw UnsupportedOperationException.
            final List<SBPropertyDescriptor> propsList = new ArrayList<SBPropertyDescriptor>(Arrays
                    .asList(
                    new EnumPropertyDescriptor(COMMAND_PROPERTY_NAME, SbAdminOperator.class, SbAdminOperator.Command.getNames())
                            .displayName("Command").description("Name of the command to execute"),
                            new SBPropertyDescriptor(REMOTE_PROPERTY_NAME, SbAdminOperator.class)
                                    .displayName("Remote server?").description(
                                            "Operate on a remote server?").optional(),
                            new SBExpressionPropertyDescriptor(SERVER_URI_PROPERTY_NAME, SbAdminOperator.class,
                                    0).displayName("Server URI").description(
                                    "StreamBase URI of the remote server to operate on (as a StreamBase expression)")
                                    .optional(),
                            new SBExpressionPropertyDescriptor(USERNAME_PROPERTY_NAME, SbAdminOperator.class,
                                    0).displayName("Username").description(
                                    "Optional username when using a local connection")
                                    .deprecated()
                                    .optional(),
                            new SBExpressionPropertyDescriptor(PASSWORD_PROPERTY_NAME, SbAdminOperator.class,
                                    0).displayName("Password").description(
                                    "Optional password when using a local connection")
                                    .deprecated()
                                    .optional(),
                             new SBExpressionPropertyDescriptor(RUN_ASYNC_NUM_WORKER_THREADS, SbAdminOperator.class, 0)
                                     .optional()
                                     .displayName("Number of async worker threads")
                                     .description("Number of worker threads to run the async commands in.  " +
                             		"> 0 for fixed number, <= 0 for unlimited"),
                                     new SBPropertyDescriptor(ENABLE_STATUS_PORT_PROPERTY_NAME,
                                    		 SbAdminOperator.class)
                                    		 .displayName("Enable Status Port")
                                             .description("Enable the status port to receive information" +
                                             		" about the operation being performed.")
                                             .optional(),
                                             new JavaEnumPropertyDescriptor(
                                                     LOG_LEVEL_PROPERTY_NAME,
                                                     SbAdminOperator.class,
                                                     Operator.LogLevel.class)
                                                     .displayName("Log Level")
                                                     .description(
                                                             "The log level used by the adapter. Operates " +
                                                                     "independently of the top-level StreamBase log " +
                                                                     "level value.")
                                                                     .optional()
                            ));
            // Add all the property descriptors for the commands
            propsList.addAll(SbAdminOperator.Command.getSBPropertyDescriptors());
            // Passing a zero-length array makes toArray allocate a correctly sized
            // SBPropertyDescriptor[] holding every entry of propsList.
            props = propsList.toArray(new SBPropertyDescriptor[0]);
        }
        // Every call after the first returns this same array instance, so changes a caller makes
        // to its elements are seen by later callers.
        return props;
    }

}
