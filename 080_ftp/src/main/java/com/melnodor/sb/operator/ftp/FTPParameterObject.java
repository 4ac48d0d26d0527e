/*
 * Bundles everything one FTP operation needs for one input tuple: connection settings, local and
 * remote paths, file type, free-form command text, retry and timing limits, the logger and the
 * owning operator. The short constructor pulls every setting from the operator. The long
 * constructor stores them, maps a zero retry count to UNLIMITED, and converts the poll period and
 * transfer timeout from seconds to milliseconds. FTPTransfer reads these values while it connects
 * and runs a command, and writes the server's latest reply back through setReply, so one instance
 * carries state across all retries of one call.
 */
package com.melnodor.sb.operator.ftp;

import com.melnodor.sb.Tuple;

import org.slf4j.Logger;

public class FTPParameterObject {
    /**
     * Number of attempts FTPTransfer makes in total; UNLIMITED means it keeps trying until
     * success, and the constructor never leaves this at 0 because it maps 0 to UNLIMITED.
     */
    private int numRetries;
    private boolean passiveMode;
    /**
     * Pause between attempts, held in milliseconds; a configured 5 seconds becomes 5000, and since
     * the product must fit in an int, inputs above 2147483 seconds wrap.
     */
    private int pollPeriod;
    private int bufferSize;
    private String hostname;
    private int port;
    private String username;
    private String password;
    private String localFile;
    private boolean localFileIsResource;
    private String remoteFile;
    private Logger logger;
    private FTPTransfer.FileType fileType;
    private String operatorName;
    private String ftpCommand;
    private String ftpParams;
    /**
     * Data-connection timeout in milliseconds, handed to FTPClient.setDataTimeout during
     * configuration.
     */
    private int transferTimeout;
    /**
     * Latest server reply text, or the message of an exception that ended the transfer; null until
     * a command has run.
     */
    private String reply = null;
    private FTPTransferOperator operator;
    /**
     * Tuple that triggered this operation, passed along with every progress update.
     */
    private Tuple inputTuple;
    /**
     * Sentinel retry count; the retry loop decrements only when the count differs from this value,
     * so an unlimited count never reaches 0.
     */
    public static final int UNLIMITED = -1;
    /** For converting between seconds and milliseconds */
    private static final int TO_MILLIS = 1000;
        
    /**
     * Copies every setting from the operator and then applies the same conversions as the full
     * constructor.
     */
    public FTPParameterObject (Tuple tuple, FTPTransferOperator operator) {
        this (tuple, operator, operator.getNumRetries(), operator.isPassiveMode(), operator.getPollPeriod(), operator.getBufferSize(),
                operator.getHostname(), operator.getPort(), operator.getUsername(), operator.getPassword(), 
                operator.getLocalFile(), operator.getLocalFileIsResource(), operator.getRemoteFile(), operator.getLogger(), operator.getRealFileType(), operator.getName(), 
                operator.getProtocolCommand(), operator.getProtocolParams(), operator.getTransferTimeout());
    }
    
    public FTPParameterObject (Tuple tuple, FTPTransferOperator operator, int numRetries, boolean passiveMode, int pollPeriod, int bufferSize, String hostname, 
            int port, String username, String password, String localFile, boolean localFileIsResource, String remoteFile, Logger logger, FTPTransfer.FileType fileType,
            String operatorName, String ftpCommand, String ftpParams, int transferTimeout) {

        this.inputTuple = tuple;
        this.operator = operator;
        // Worked example: 0 becomes -1 and the retry loop never counts down, while 3 stays 3 and
        // allows exactly three attempts.
        this.numRetries = (numRetries == 0) ? UNLIMITED : numRetries;
        this.passiveMode = passiveMode;
        // pollPeriod is converted from seconds to milliseconds.
        this.pollPeriod = pollPeriod * TO_MILLIS;
        this.bufferSize = bufferSize;
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
        this.localFile = localFile;
        this.localFileIsResource = localFileIsResource;
        this.remoteFile = remoteFile;
        this.logger = logger;
        this.fileType = fileType;
        this.operatorName = operatorName;
        this.ftpCommand = ftpCommand;
        this.ftpParams = ftpParams;
        // transferTimeout is converted from seconds to milliseconds.
        this.transferTimeout = transferTimeout * TO_MILLIS;
    }

    public FTPTransferOperator getOperator () {
        return this.operator;
    }
    
    public Tuple getInputTuple () {
        return inputTuple;
    }

    public String getOperatorName () {
        return operatorName;
    }

    public void setOperatorName (String operatorName) {
        this.operatorName = operatorName;
    }

    public int getNumRetries () {
        return numRetries;
    }

    /**
     * Stores the value as given, without the 0-to-UNLIMITED mapping; with 0, executeFTPCommand
     * makes no attempt and throws at once.
     */
    public void setNumRetries (int numRetries) {
        this.numRetries = numRetries;
    }

    public boolean isPassiveMode () {
        return passiveMode;
    }

    public void setPassiveMode (boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    public int getPollPeriod () {
        return pollPeriod;
    }

    /**
     * Takes milliseconds directly, unlike the constructor, which multiplies seconds by 1000.
     */
    public void setPollPeriod (int pollPeriod) {
        this.pollPeriod = pollPeriod;
    }

    public int getBufferSize () {
        return bufferSize;
    }

    public void setBufferSize (int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public String getHostname () {
        return hostname;
    }

    public void setHostname (String hostname) {
        this.hostname = hostname;
    }

    public int getPort () {
        return port;
    }

    public void setPort (int port) {
        this.port = port;
    }

    public String getUsername () {
        return username;
    }

    public void setUsername (String username) {
        this.username = username;
    }

    public String getPassword () {
        return password;
    }

    public void setPassword (String password) {
        this.password = password;
    }

    public String getLocalFile () {
        return localFile;
    }

    public void setLocalFile (String localFile) {
        this.localFile = localFile;
    }

    /**
     * When true, the local name is resolved through the operator's getResourceContents instead of
     * the file system, and only for reading commands.
     */
    public boolean getLocalFileIsResource () {
        return localFileIsResource;
    }

    public void setLocalFileIsResource (boolean localFileIsResource) {
        this.localFileIsResource = localFileIsResource;
    }

    public String getRemoteFile () {
        return remoteFile;
    }

    public void setRemoteFile (String remoteFile) {
        this.remoteFile = remoteFile;
    }

    public Logger getLogger () {
        return logger;
    }

    public void setLogger (Logger logger) {
        this.logger = logger;
    }
    
    public FTPTransfer.FileType getFileType () {
        return fileType;
    }

    public void setFileType (FTPTransfer.FileType fileType) {
        this.fileType = fileType;
    }

    public String getFtpCommand () {
        return ftpCommand;
    }

    public void setFtpCommand (String ftpCommand) {
        this.ftpCommand = ftpCommand;
    }

    /**
     * Argument string for free-form commands; it also appears in failure messages.
     */
    public String getFtpParams () {
        return ftpParams;
    }

    public void setFtpParams (String ftpParams) {
        this.ftpParams = ftpParams;
    }

    public int getTransferTimeout () {
        return transferTimeout;
    }

    /**
     * Takes milliseconds directly, unlike the constructor, which converts from seconds.
     */
    public void setTransferTimeout (int transferTimeout) {
        this.transferTimeout = transferTimeout;
    }

    public String getReply () {
        return reply;
    }

    /**
     * FTPTransfer sets this after each executed command and before rethrowing a non-retryable
     * exception.
     */
    public void setReply (String reply) {
        this.reply = reply;
    }
}
