/*
 * Describes the FTP operator's configurable properties: their display names, help text, whether
 * they are optional, and which tab each appears on. Each name constant must match a getter and
 * setter pair on FTPTransferOperator, for example "numRetries" with getNumRetries and
 * setNumRetries. getPropertyDescriptorsChecked builds one array with the three tab hints and one
 * descriptor per property. Expression descriptors mark the values entered as expressions, plain
 * descriptors mark literal settings, and the two enum descriptors restrict values to a fixed list.
 */
package com.melnodor.sb.operator.ftp;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Property metadata for FTPTransferOperator, supplied through the SBSimpleBeanInfo hook.
 */
public class FTPTransferOperatorBeanInfo extends SBSimpleBeanInfo {

    /*
     * Parameterization parameters
     */
    private static final String COMMAND_PROPERTY_NAME = "command";
    /**
     * Each constant is the bean property name, so it has to follow the operator's accessor names
     * exactly; a mismatch breaks introspection of that property.
     */
    private static final String RETRY_PROPERTY_NAME = "numRetries";
    private static final String PASSIVE_PROPERTY_NAME = "passiveMode";
    private static final String POLL_PERIOD_PROPERTY_NAME = "pollPeriod";
    private static final String BUFFER_SIZE_PROPERTY_NAME = "bufferSize";
    private static final String SERVER_HOST_PROPERTY_NAME = "hostname";
    private static final String SERVER_PORT_PROPERTY_NAME = "port";
    private static final String USERNAME_PROPERTY_NAME = "username";
    private static final String PASSWORD_PROPERTY_NAME = "password";
    private static final String LOCAL_FILE_PROPERTY_NAME = "localFile";
    /**
     * Paired with getLocalFileIsResource, which uses the get prefix even though the property is
     * boolean.
     */
    private static final String LOCAL_FILE_IS_RESOURCE_PROPERTY_NAME = "localFileIsResource";
    private static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    private static final String REMOTE_FILE_PROPERTY_NAME = "remoteFile";
    /**
     * Bound to setFileType(String), so the chosen value arrives as a string and the operator
     * parses it into the enum.
     */
    private static final String FILETYPE_PROPERTY_NAME = "fileType";
    private static final String ENABLE_PROGRESS_UPDATES_PROPERTY_NAME = "enableProgressUpdates";
    private static final String ASYNCHRONOUS_OPERATION_PROPERTY_NAME = "asynchronousOperation";
    private static final String ASYNC_WORKER_THREADS_PROPERTY_NAME = "numWorkerThreads";
    private static final String PROTOCOL_CMD_PROPERTY_NAME = "protocolCommand";
    private static final String PROTOCOL_PARAMS_PROPERTY_NAME = "protocolParams";
    private static final String TRANSFER_TIMEOUT_PROPERTY_NAME = "transferTimeout";

    /**
     * Builds a fresh descriptor array on each call; an IntrospectionException from any descriptor
     * propagates to the caller.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        // The three tab hints group connection, transfer and protocol settings; descriptors given
        // no hint keep the default placement.
        UIHints connectionTab = UIHints.create().setTab("Connection Options");
        UIHints transferTab = UIHints.create().setTab("Transfer Options");
        UIHints protocolTab = UIHints.create().setTab("Protocol Command Options");

        // Command, host, port, credentials, file paths and protocol fields use expression
        // descriptors, while flags, counts, timeouts and buffer size are plain literals.
        SBPropertyDescriptor[] props = new SBPropertyDescriptor[] {

                new SBExpressionPropertyDescriptor(COMMAND_PROPERTY_NAME, FTPTransferOperator.class, 0)
                        .displayName("Command").description("The name of the command to execute on the FTP server"),

                new SBPropertyDescriptor(ASYNCHRONOUS_OPERATION_PROPERTY_NAME, FTPTransferOperator.class).displayName("Asynchronous Operation")
                        .optional()
                        .description("If enabled the file transfer operations will be performed in an " + "asynchronous manor."),

                new SBPropertyDescriptor(ASYNC_WORKER_THREADS_PROPERTY_NAME, FTPTransferOperator.class)
                        .displayName("Async worker threads")
                        .description("The number of threads to allocate for asynchronous "
                                + "ftp command execution. To allocate unlimited worker threads "
                                + "set this to 0. To guarantee sequential execution of FTP commands set this to 1.")
                        .optional(),

                new SBPropertyDescriptor(ENABLE_PROGRESS_UPDATES_PROPERTY_NAME, FTPTransferOperator.class)
                        .displayName("Enable Progress Updates").optional()
                        .description("If enabled the file transfer operations output progress updates."),

                new SBExpressionPropertyDescriptor(SERVER_HOST_PROPERTY_NAME, FTPTransferOperator.class, 0)
                        .displayName("Server Hostname")
                        .description("The hostname or IP address of the FTP server to " + "which you wish to connect; by default this is "
                                + "'" + "localhost" + "'" + "."),

                new SBExpressionPropertyDescriptor(SERVER_PORT_PROPERTY_NAME, FTPTransferOperator.class, 0)
                        .displayName("Server Port").description("The control port on the FTP server to " + "which you wish to connect; "
                                + "by default this is " + "21"),

                new SBExpressionPropertyDescriptor(USERNAME_PROPERTY_NAME, FTPTransferOperator.class, 0)
                        .displayName("Username").optional().description("The username to be used to login to the FTP server"),

                new SBExpressionPropertyDescriptor(PASSWORD_PROPERTY_NAME, FTPTransferOperator.class, 0)
                        .displayName("Password").optional().description("The password to be used to login to the FTP server"),

                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, FTPTransferOperator.class, Operator.LogLevel.class).optional()
                        .displayName("Log Level")
                        .description("The log level used by the adapter. Operates independently " + "of the top-level StreamBase log level value."),

                new SBPropertyDescriptor(PASSIVE_PROPERTY_NAME, FTPTransferOperator.class).setUIHints(connectionTab)
                        .displayName("Local Passive Mode").optional()
                        .description("If checked, the FTP client will run in Local Passive Mode; this means the "
                                + "client will send a PASV command before making a data connection " + "with the server. If you are having trouble "
                                + "connecting to the server in Active Mode, try checking this property."),

                new SBPropertyDescriptor(TRANSFER_TIMEOUT_PROPERTY_NAME, FTPTransferOperator.class).setUIHints(connectionTab)
                        .displayName("Transfer Timeout").optional()
                        .description("The time, in seconds, that GET operation may be idle before being aborted. "
                                + "0 is considered infinite. PUT operations will not timeout based on this property."),

                new SBPropertyDescriptor(RETRY_PROPERTY_NAME, FTPTransferOperator.class).setUIHints(connectionTab).displayName("Retry Count")
                        .description("Number of times the operator should retry to execute " + "the command on the server. 0 means retry "
                                + "indefinitely")
                        .optional(),

                new SBPropertyDescriptor(POLL_PERIOD_PROPERTY_NAME, FTPTransferOperator.class).setUIHints(connectionTab).displayName("Poll Period")
                        .description("The interval, in seconds, to wait between retry attempts").optional(),

                new SBPropertyDescriptor(BUFFER_SIZE_PROPERTY_NAME, FTPTransferOperator.class).setUIHints(connectionTab).displayName("Buffer Size")
                        .description("Set the internal buffer size for buffered data streams").optional(),

                new SBExpressionPropertyDescriptor(LOCAL_FILE_PROPERTY_NAME, FTPTransferOperator.class, 0)
                        .setUIHints(transferTab).displayName("Local File").optional()
                        .description("The local file to use with the FTP command. This should be an absolute filepath. If the command requires "
                                + "a write to the server, this will be the source file; if the command requires a read from the server this "
                                + "will be the destination file."),

                new SBExpressionPropertyDescriptor(LOCAL_FILE_IS_RESOURCE_PROPERTY_NAME, FTPTransferOperator.class, 0)
                        .setUIHints(transferTab).displayName("Local File Is Resource").optional().description(
                                "If this field evaluates to true and the FTP command is 'PUT' the local file is assumed to be on the StreamBase server's operator-resource-search path."),

                new SBExpressionPropertyDescriptor(REMOTE_FILE_PROPERTY_NAME, FTPTransferOperator.class, 0)
                        .setUIHints(transferTab).optional().displayName("Remote File")
                        .description("The file on the server to use with the FTP command. This can be " + "relative to the user's home directory on the "
                                + "FTP server, or absolute. If the command requires a " + "write to the server, this will be the destination "
                                + "file; if the command requires " + "a read from the server this will be the source file."),

                new EnumPropertyDescriptor(FILETYPE_PROPERTY_NAME, FTPTransferOperator.class, FTPTransfer.FileType.getFileTypes()).setUIHints(transferTab)
                        .displayName("File Type")
                        .description("The file type to use in the transfer. You must ensure that " + "the server you are communicating with "
                                + "supports the chosen file type."),

                new SBExpressionPropertyDescriptor(PROTOCOL_CMD_PROPERTY_NAME, FTPTransferOperator.class, 0)
                        .setUIHints(protocolTab).displayName("FTP Command").optional()
                        .description("The actual File Transfer Protocol command (e.g. DELE) to send to "
                                + "the server. This is only necessary if the Command specified in the "
                                + "Operator Properties tab is 'Free Form'."),

                new SBExpressionPropertyDescriptor(PROTOCOL_PARAMS_PROPERTY_NAME, FTPTransferOperator.class, 0)
                        .setUIHints(protocolTab).optional().displayName("FTP Params")
                        .description("The parameters to the FTP command; this should be a string. "
                                + "This field is parsed at the protocol level. This is only necessary "
                                + "if the Command specified in the Operator Properties tab is 'Free Form'.") };

        // The array also drives which properties the operator treats as settable, so a new
        // operator field needs a descriptor here to be configurable.
        return props;
    }
}
