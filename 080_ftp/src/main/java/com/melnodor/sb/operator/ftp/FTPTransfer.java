/*
 * Runs one FTP operation against a server through Apache Commons Net, with retries: an append, put
 * or get of a file, or a free-form protocol command. Each attempt in executeFTPCommand gets a
 * fresh FTPClient that is connected, logged in and configured by connectAndConfig. Command.execute
 * then opens the local stream, resumes at an offset if earlier attempts already copied bytes, and
 * calls the command's Executor. Interrupted transfers, closed connections and other IOExceptions
 * are retried after the poll period, while any other exception ends the loop at once. The client
 * is disconnected after every attempt, and the server's reply text is stored in the parameter
 * object.
 */
package com.melnodor.sb.operator.ftp;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;

import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.CopyStreamListener;
import org.slf4j.Logger;

public class FTPTransfer {
    
    /**
     * Returns normally only when one attempt succeeds; otherwise it throws StreamBaseException.
     * With a count of 3, attempts run at counts 3, 2 and 1, and the loop exits at 0. With
     * UNLIMITED the count is never decremented, so the loop ends only on success, on a
     * non-retryable exception, or on an interrupt during the wait.
     */
    public static void executeFTPCommand (final FTPParameterObject params, final Command command) throws StreamBaseException {
        FTPClient ftp = null;
        Logger logger = params.getLogger ();
        // One listener is shared by every client this call creates.
        SBLogCommandListener cmdLogger = new SBLogCommandListener (logger, params.getOperatorName ());
        
        int numRetries = params.getNumRetries ();

        // Bytes already moved by earlier interrupted attempts, passed as the start offset so the
        // next attempt resumes rather than restarting. If the first attempt stops after 4096 bytes
        // and the second after another 1024, the third starts at 5120.
        long totalBytesCopied = 0;
        boolean success = false;
        String message = "";
        while ( (numRetries != 0) && (success != true)) {
            // Built before the attempt, so it reports the count that will remain after this
            // attempt.
            String retryString = " " + (numRetries - 1) + " retry attempts remaining.";
            try {
                ftp = connectAndConfig (params, cmdLogger);

                command.execute (ftp, params, totalBytesCopied);
                success = true;
            } catch (CopyStreamException ce) {
                totalBytesCopied += ce.getTotalBytesTransferred ();
                message = params.getOperatorName () + " was interrupted in file transfer. " + totalBytesCopied + " have been successfully copied so far." + retryString;
            } catch (FTPConnectionClosedException fe) {
                message = "Server has closed connection to client operator: " + params.getOperatorName () + retryString;
            } catch (IOException ie) {
                message = "Failed to execute "+ Command.getCommandString(command, params) + " on the local" + (params.getLocalFileIsResource () ? " resource " : " ") 
                    + "file: " + (params.getLocalFile () == null ? "null" : params.getLocalFile ()) + " and the remote file: " + (params.getRemoteFile () == null ? "null" : params.getRemoteFile ())
                    + " due to IOException." + retryString;
            } catch (Exception e) {
                // Exceptions that are not IOExceptions are not retried. This includes the
                // StreamBaseException for a rejected login, a refused REST or a false command
                // result. The message is kept as the reply and the loop is left by throwing.
                params.setReply(e.getMessage());
                throw new StreamBaseException ("Failed to execute "+ Command.getCommandString(command, params) + " on the local file: " + params.getLocalFile () + " and the remote file: "
                        + params.getRemoteFile () +  " due to Exception", e);
            } finally {
                try {
                    if (ftp != null && ftp.isConnected ()) {
                        // Disconnecting after every attempt means each retry opens a new
                        // connection and login.
                        ftp.disconnect ();
                    }
                } catch (IOException e) {
                    // disconnect failed. The connection will be closed so safe to ignore the error.
                }
            }

            // Decrement number of retries if finite number of retries allowed.
            if (numRetries != FTPParameterObject.UNLIMITED) {
                --numRetries;
            }

            // Did not succeed and there are still retries to go.
            if ( (success == false) && (numRetries != 0)) {
                // Only failures that lead to another attempt are logged here; the final failure is
                // logged after the loop.
                if (logger.isInfoEnabled ()) {
                    logger.info (message);
                }

                // Wait for the poll period before retrying.
                try {
                    // The poll period is already in milliseconds.
                    Thread.sleep (params.getPollPeriod ());
                } catch (InterruptedException ie) {
                    // Thread interrupted in sleep. Keep the interrupt status and stop retrying.
                    Thread.currentThread ().interrupt ();
                    // Leaving with success still false falls through to the final failure
                    // exception below.
                    break;
                }
            }
        }

        // Reached when the retry count is used up or the wait was interrupted.
        if (success != true) {
            if (logger.isInfoEnabled ()) {
                logger.info (params.getOperatorName () + " is out of retry attempts and could not establish a connection to the FTP server");
            }
            throw new StreamBaseException ("Failed to execute "+ Command.getCommandString(command, params) + " on the local file: " + params.getLocalFile () + " and the remote file: "
                    + params.getRemoteFile ());
        }
    }
    
    /**
     * Login and configuration run only on a connected client. If either throws, the finally block
     * disconnects the half-set-up client and the exception goes on to the retry loop. The progress
     * listener is attached only after both succeed.
     */
    private static FTPClient connectAndConfig (FTPParameterObject params, ProtocolCommandListener cmdLogger) throws StreamBaseException, FTPConnectionClosedException, IOException {
        FTPClient ftp = connect (params, cmdLogger);
        
        boolean configured = false;
        try {
            ftpLogin (ftp, params);
            ftpConfig (ftp, params);
            configured = true;
        } finally {
            if (!configured && ftp.isConnected ()) {
                try {
                    ftp.disconnect ();
                } catch (IOException e) {
                    // disconnect failed. The connection will be closed so safe to ignore the error.
                }
            }
        }

        // Setup the progress listener
        if (params.getOperator ().isEnableProgressUpdates ()) {
            // Progress updates are optional and controlled by the operator.
            setupCopyStreamListener (ftp, params);
        }
        return ftp;
    }

    private static void setupCopyStreamListener (FTPClient ftp, final FTPParameterObject params) {
        CopyStreamListener progressListener = new CopyStreamListener () {
            // Both overloads forward byte counts to the operator together with the input tuple, so
            // progress is reported per tuple.
            public void bytesTransferred (long totalBytesTransferred, int bytesTransferred, long streamSize) {
                params.getOperator ().sendProgressUpdate (totalBytesTransferred, bytesTransferred, params.getInputTuple ());
            }

            public void bytesTransferred (CopyStreamEvent event) {
                params.getOperator ().sendProgressUpdate (event.getTotalBytesTransferred (), event.getBytesTransferred (), params.getInputTuple ());
            }

        };
        ftp.setCopyStreamListener (progressListener);
    }
    
    private static FTPClient connect (FTPParameterObject params, ProtocolCommandListener cmdLogger) throws StreamBaseException, IOException {
        // A new client per attempt, so no state from a failed connection carries over.
        FTPClient ftp = new FTPClient ();
        ftp.addProtocolCommandListener (cmdLogger);
        
        return connect (ftp, params);
    }
    /**
     * Returns a client whose greeting was a positive completion reply. A negative greeting becomes
     * an IOException, which the retry loop retries. An unresolvable hostname becomes a
     * StreamBaseException, which ends retrying.
     */
    private static FTPClient connect (FTPClient ftp, FTPParameterObject params) throws StreamBaseException, IOException {
        Logger logger = params.getLogger ();
        String hostname = params.getHostname ();
        int port = params.getPort ();

        try {
            // will throw UnknownHostException if it cannot resolve hostname
            ftp.connect (hostname, port);
            int reply = ftp.getReplyCode ();
            // On a negative greeting the client is disconnected and the refusal is reported as an
            // IOException.
            if( !FTPReply.isPositiveCompletion (reply) ) {
                String refusal = ftp.getReplyString ();
                ftp.disconnect ();
                String msg = params.getOperatorName () + " connection refused by " + hostname + ":" + port + ". Server replied: " + refusal;
                if (logger.isWarnEnabled ()) {
                    logger.warn (msg);
                }
                throw new IOException (msg);
            } else if (logger.isTraceEnabled ()) {
                String msg = params.getOperatorName ();
                msg = msg + " Connected to " + hostname + ":" + port;
                logger.trace (msg);
            }
            return ftp;
        } catch (UnknownHostException un) {
            if (logger.isWarnEnabled ()) {
            String msg = params.getOperatorName ();
            msg = msg + " could not resolve " + hostname + " to a valid hostname.";
            logger.warn (msg);
            }
            throw new StreamBaseException ("Could not connect to server due to invalid hostname: " + hostname, un);
        }
    }
    
    /**
     * Runs after login and applies the timeout, file type, passive mode and buffer size to this
     * connection.
     */
    private static void ftpConfig (FTPClient ftp, FTPParameterObject params) throws FTPConnectionClosedException, IOException {
        // set transfer timeout. transfer timeout is set in milliseconds
        ftp.setDataTimeout (params.getTransferTimeout ());

        // Set the File Type
        FileType fType = params.getFileType ();
        // A refused file type is only logged, and the transfer still goes ahead.
        boolean success = ftp.setFileType (fType.getFileType());
        Logger logger = params.getLogger ();
        if (!success) {
            if (logger.isWarnEnabled ()) {
                String msg = params.getOperatorName ();
                msg = msg + " failed to set server file type to " + fType.toString ();
                logger.warn (msg);
            } 
        }

        // Set Passive Mode
        if (params.isPassiveMode ()) {
            // Passive mode is a client-side setting that affects the data connections opened
            // afterwards.
            ftp.enterLocalPassiveMode ();
        }

        ftp.setBufferSize (params.getBufferSize ());
    }
    
    /**
     * Rejected credentials become a StreamBaseException, so they are not retried. Errors from the
     * logout attempt are discarded so they cannot replace the login failure.
     */
    private static void ftpLogin (FTPClient ftp, FTPParameterObject params) throws StreamBaseException, FTPConnectionClosedException, IOException {
        boolean success = false;
        String username = params.getUsername ();
        String password = params.getPassword ();

        success = ftp.login (username, password);
        if (!success) {
            try {
                ftp.logout ();
            } catch (Exception e) {
                // Ignore this exception.
            }
            throw new StreamBaseException (String.format ("Password is not accepted for username %s", username));
        }
    }
    
    /**
     * Direction of the local stream. LOCALREAD reads a local source to upload, LOCALWRITE writes a
     * download into a local file, and NOREADWRITE uses no local file.
     */
    enum CommandType { LOCALREAD, LOCALWRITE, NOREADWRITE }
    
    
    /**
     * Each constant pairs whether a remote file is required, its local stream direction, and an
     * Executor that calls the matching FTPClient method.
     */
    public enum Command {
        APPEND (true, CommandType.LOCALREAD, new Executor () {
            public boolean execCommand (FTPClient ftp, String remoteFile, final InputStream inStream, final OutputStream outStream, String params) throws IOException, FTPConnectionClosedException {
                return ftp.appendFile (remoteFile, inStream);
            }
        }), 
        PUT (true, CommandType.LOCALREAD, new Executor () {
            public boolean execCommand (FTPClient ftp, String remoteFile, final InputStream inStream, final OutputStream outStream, String params) throws IOException, FTPConnectionClosedException {
                return ftp.storeFile (remoteFile, inStream);
            }
        }), 
        GET (true, CommandType.LOCALWRITE, new Executor () {
            public boolean execCommand (FTPClient ftp, String remoteFile, final InputStream inStream, final OutputStream outStream, String params) throws IOException, FTPConnectionClosedException {
                return ftp.retrieveFile (remoteFile, outStream);
            }
        }),
        /**
         * Here the second argument carries the protocol command name, upper-cased before sending,
         * and params carries its arguments from ftpParams.
         */
        FREE_FORM (false, CommandType.NOREADWRITE, new Executor () {
            public boolean execCommand(FTPClient ftp, String command, final InputStream inStream, final OutputStream outStream, String params) throws IOException, FTPConnectionClosedException {
                return ftp.doCommand(command.toUpperCase(), params);
            }
        });
        
        /**
         * Whether or not this command requires a remoteFile parameter.
         */
        private final boolean needsRemoteFile;
        
        /**
         * Attached executor which actually runs the FTP commands.
         */
        private final Executor executor;

        private final CommandType type;
        
        
        /**
         * Delegates to executeCommand with this constant.
         */
        public void execute(final FTPClient ftp, final FTPParameterObject params, final long startOffset) throws StreamBaseException, FTPConnectionClosedException, CopyStreamException, IOException{
            executeCommand(this, ftp, params, startOffset);
        }

        /**
         * Compares the argument with each constant's name through Util.equalsIgnoreCase and
         * returns the first match, or null when nothing matches.
         */
        public static Command fromString (String s) {
            for (Command c : Command.values ()) {
                if (Util.equalsIgnoreCase (s, c.toString ())) {
                    return c;
                }
            }
            return null;
        }

        public static String[] getNames () {
            // Names are listed in declaration order.
            String[] result = new String [values ().length];
            int i = 0;
            for (Command c : Command.values ()) {
                result[i] = c.toString ();
                ++i;
            }
            return result;
        }
        
        /**
         * Appends ", " after every name and then drops the last two characters, giving "APPEND,
         * PUT, GET, FREE_FORM".
         */
        public static String getNamesAsString () {
            String result = "";
            for (Command c : Command.values ()) {
                result = result + c.toString () + ", ";
            }
            return result.substring (0, result.length () - 2);
        }
        
        public boolean needsRemoteFile() {
            return this.needsRemoteFile;
        }

        Command(boolean needsRemote, CommandType type, Executor executor) {
            this.needsRemoteFile = needsRemote;
            this.executor = executor;
            this.type = type;
        }
        
        public static boolean isLocalRead(Command c) {
            return c.type.equals(CommandType.LOCALREAD);
        }
        
        public static boolean isLocalWrite(Command c) {
            return c.type.equals(CommandType.LOCALWRITE);
        }
        
        /**
         * Opens the local stream the command needs, runs the command, and closes any opened stream
         * in the finally block even when the command throws. A false result becomes a
         * StreamBaseException carrying the server reply. Exceptions from stream setup pass through
         * unchanged, so for example a missing local file surfaces as an IOException that the retry
         * loop retries.
         */
        public static void executeCommand(Command command, FTPClient ftp, FTPParameterObject params, long startOffset) throws StreamBaseException, FTPConnectionClosedException, CopyStreamException, IOException {
            InputStream inStream = null;
            FileOutputStream outStream = null;
            boolean success = false;
            try {
                // command represents the ftp protocol command we're asked to run.
                // cmdArg is the argument passed to that command: the remote file,
                // or the protocol command itself for free-form commands.
                String cmdArg;
                if (command.isLocalRead(command)) {
                    // These checks throw IOException, which the retry loop treats as retryable.
                    if (params.getLocalFile() == null) {
                        throw new IOException ("Invalid local file null");
                    }
                    if (params.getRemoteFile() == null) {
                        throw new IOException ("Invalid remote file null");
                    }
                    if (params.getLocalFileIsResource()) {
                        //  If the local file is a resource, get an InputStream from the operator
                        inStream = params.getOperator().getResourceContents (params.getLocalFile());
                    } else {
                        File localFile = new File (params.getLocalFile());
                        inStream = new FileInputStream (localFile);
                    }
                    // On a resumed upload, the bytes the server already holds are skipped; with an
                    // offset of 5120, reading starts at byte 5120.
                    inStream.skip (startOffset);
                    cmdArg = params.getRemoteFile();
                } else if (command.isLocalWrite(command)) {
                    if (params.getLocalFile() == null) {
                        throw new IOException ("Invalid local file null");
                    }
                    File localFile = new File (params.getLocalFile());
                    // Append to local file if we are resuming the transfer otherwise start from scratch.
                    boolean yesAppend = (startOffset != 0) ? true : false;
                    outStream = new FileOutputStream (localFile,yesAppend);
                    cmdArg = params.getRemoteFile();
                } else {
                    // Free-form commands pass the protocol command itself instead of a file name.
                    cmdArg = params.getFtpCommand();
                }

                success = executeCommandImpl(command, cmdArg, inStream, outStream, params, ftp, startOffset);
            } finally {
                if (inStream != null) inStream.close ();
                if (outStream != null) outStream.close ();
            }

            // Here success is false only when the executor reported failure; exceptions have
            // already left the method.
            if (!success) {
                // Get the FTP server reply.
                String reason =  ftp.getReplyString();
                throw new StreamBaseException(getCommandString(command, params) + " failed. Server replied: " + reason);
            }
        }

        /**
         * Builds the command label used in messages. For FREE_FORM with command "site" and params
         * "chmod 644 f", the result is "FREE_FORM(site chmod 644 f)"; other commands yield just
         * their name.
         */
        protected static String getCommandString(Command command, FTPParameterObject params) {
            String failedCommand = command.toString();
            if (command.equals(FREE_FORM) && !Util.isEmpty(params.getFtpCommand())) {
                failedCommand += "(" + params.getFtpCommand();
                if (params != null && !Util.isEmpty(params.getFtpParams())) {
                    failedCommand += " " + params.getFtpParams();
                }
                failedCommand += ")";
            }
            return failedCommand;
        }

        /**
         * For a resumed transfer, this sets the restart offset and sends REST, then runs the
         * executor. It stores the reply in params and returns the executor's result.
         */
        private static boolean executeCommandImpl(Command command, String cmdArg, InputStream inStream,
                                                  OutputStream outStream, FTPParameterObject params, 
                                                  FTPClient ftp, long startOffset) throws StreamBaseException, FTPConnectionClosedException, 
                                                                                          CopyStreamException, IOException {
            boolean success = false;
            Logger logger = params.getLogger();

            // Free-form commands never resume, even when an offset is passed.
            if (startOffset != 0 && (isLocalRead(command) || isLocalWrite(command))){
                // Resume the transfer at the number of bytes already copied.
                ftp.setRestartOffset(startOffset);
                // If the server reply does not allow the restart, throw exception and abort.
                if (!FTPReply.isPositiveIntermediate(ftp.rest(Long.toString(startOffset)))){
                    // The server must answer REST with a positive intermediate reply. Otherwise
                    // the resume is abandoned with a StreamBaseException, which is not retried.
                    throw new StreamBaseException("Failed to recover data transfer for " + getCommandString(command, params) + ", server does not support the REST command. " +
                                                  startOffset + " bytes were successfuly copied.");

                }
            }

            success = command.executor.execCommand(ftp, cmdArg, inStream, outStream, params.getFtpParams());
            // The reply is stored whether or not the command succeeded.
            params.setReply(ftp.getReplyString());

            // If not successful, log it and pass back the flag to indicate failure.
            if (!success) {
                if (logger.isInfoEnabled ()) {
                    logger.info("Failed to execute command: " + getCommandString(command, params) + ".  FTP server replied: " + ftp.getReplyString());
                }
            }
            return success;
        }
 
        /**
         * Command specific executor for use from executeCommand.
         */
        private static abstract class Executor {
            
            // overriding this method in an anonymous class
            // to be called from executeCommand
            abstract boolean execCommand
            (FTPClient ftp, String remoteFile, final InputStream inStream,
             final OutputStream outStream, String params) throws IOException, FTPConnectionClosedException;
        }
    }
    
    /**
     * Maps each file type name to the Commons Net constant passed to setFileType.
     */
    public enum FileType {
        ASCII  (FTP.ASCII_FILE_TYPE),
        BINARY (FTP.BINARY_FILE_TYPE),
        EBCDIC (FTP.EBCDIC_FILE_TYPE),
        LOCAL  (FTP.LOCAL_FILE_TYPE);

        private int fileType;

        /**
         * Names are listed in declaration order.
         */
        public static String[] getFileTypes () {
            String[] result = new String [values ().length];
            int i = 0;
            for (FileType f : FileType.values ()) {
                result[i] = f.toString ();
                ++i;
            }
            return result;
        }

        public int getFileType () {
            return fileType;
        }

        FileType (int type) {
            this.fileType = type;
        }

        /**
         * Matches against name() through Util.equalsIgnoreCase and returns null when nothing
         * matches.
         */
        public static FileType fromString (String s) {
            for (FileType ft : FileType.values ()) {
                if (Util.equalsIgnoreCase (s, ft.name ())) {
                    return ft;
                }
            }
            return null;
        }
    }
}
