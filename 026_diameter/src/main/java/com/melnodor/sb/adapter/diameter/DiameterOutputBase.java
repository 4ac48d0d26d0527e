/*
 * Validates and routes tuples that carry Diameter messages to a client connection for writing.
 * typecheck and init walk the configured application/command pairs in the same order, giving each
 * pair a nested message field numbered from index 2 and checking that field's schema against the
 * dictionary. When diameter errors are handled, index 2 goes to the error message instead.
 * processTuple reads the applicationId and commandCode strings, finds the matching nested field
 * and hands it to processMessageTuple. That method picks a client, completes the header, starts
 * latency tracking for requests and writes the tuple, with subclasses supplying the client used
 * when a tuple names no socket.
 */
package com.melnodor.sb.adapter.diameter;

import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.diameter.avp.MsgHeader;
import com.melnodor.sb.adapter.diameter.client.DiameterClientHandler;
import com.melnodor.sb.adapter.diameter.dictionary.Command;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.Map;
import java.util.Set;

/**
 * Common output handling for diameter adapters
 */
public abstract class DiameterOutputBase extends DiameterBase {

    public static final int DATA_OUTPUT_PORT = 0;
    public static final int DATA_INPUT_PORT = 0;

    /**
     * When true the adapter exposes one output port with the input schema, and the shared instance
     * checks this flag before emitting a filled tuple after a write.
     */
    protected boolean outputFilledTuple = false;

    @Override
    public int getNumInputPorts() {
        return getApplicationCommandCodes() == null ? 0 : 1;
    }

    @Override
    public int getNumOutputPorts() {
        return getOutputFilledTuple() ?  1 : 0;
    }

    @Override
    public void typecheck() throws Operator.PropertyTypecheckException, TypecheckException {
        super.typecheck();

        // Port 0
        Schema inputSchema = getInputSchema(DATA_INPUT_PORT);

        try {
            // Both routing fields must be strings because processTuple reads them with getString
            // and matches them against dictionary names and the fixed pair "Base"/"Error".
            if( !inputSchema.hasField("applicationId") || !inputSchema.hasField("commandCode") || !inputSchema.getField("applicationId").getDataType().equals(DataType.STRING) || !inputSchema.getField("commandCode").getDataType().equals(DataType.STRING) ) {
                throw new TypecheckException( String.format("The input tuple must contain a %s field and %s field and both be of type %s",
                    "applicationId", "commandCode", DataType.STRING) );
            }
        }
        catch( TupleException e ) {
            // Field access can raise TupleException, which is rethrown as a typecheck failure so
            // callers see a single exception type.
            throw new TypecheckException( e );
        }


        if( dictionary != null ) {
            // Message fields are numbered from 2, after the two routing fields. Example: with
            // errors handled and application 4 with commands {272, 271}, the error message takes 2
            // and the commands take 3 and 4 in the set's iteration order.
            int messageFieldIndex = 2;

            // The pair -1/-1 is the key for Diameter error messages throughout, and processTuple
            // and the shared instance both look it up by this pair.
            if( getHandleDiameterErrors() )
                addDiameterApplicationIdAndCodeToPort( -1L, -1, messageFieldIndex++ );

            for( Map.Entry<Long, Set<Integer>> applicationCommands : getApplicationCommandsSet().entrySet() ) {
                for( Integer command : applicationCommands.getValue() ) {

                    Schema schema = dictionary.getSchema( applicationCommands.getKey(), command );
                    // A missing field is tolerated here and the pair is still registered; init is
                    // where an absent field becomes an error.
                    if( inputSchema.getFieldCount() > messageFieldIndex && inputSchema.getField( messageFieldIndex ) != null ) {
                        Schema tupleSchema = inputSchema.getField( messageFieldIndex ).getSchema();
                        if( schema != null && tupleSchema != null ) {
                            try {
                                // Compares the dictionary's schema for this command with the
                                // schema of the nested tuple field at this index.
                                AdapterUtil.validateSchema( this, schema, tupleSchema, true, DiameterOutputBase.DATA_INPUT_PORT, "data", null, false, null );
                            }
                            catch( StreamBaseException e ) {
                                throw new TypecheckException( String.format( "Field %s error: %s", inputSchema.getField( messageFieldIndex ).getName(), e.getMessage() ), e );
                            }
                        }
                    }

                    // Records which input field index holds this pair's message so processTuple
                    // can find it later; the index advances even when the field was absent.
                    addDiameterApplicationIdAndCodeToPort( applicationCommands.getKey(), command, messageFieldIndex );
                    messageFieldIndex++;

                }

            }

        }

        // The filled tuple is the input tuple itself, so the output port copies the input schema.
        if( getOutputFilledTuple() )
            setOutputSchema( DATA_OUTPUT_PORT, getInputSchema( DATA_INPUT_PORT ) );
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();

        // Port 0
        Schema inputSchema = getRuntimeInputSchema( DATA_INPUT_PORT );

        if( dictionary != null ) {
            // Uses the same numbering as typecheck, but the error field at index 2 is skipped
            // because only command fields are checked here.
            int messageFieldIndex = getHandleDiameterErrors() ? 3 : 2;
            for( Map.Entry<Long, Set<Integer>> applicationCommands : getApplicationCommandsSet().entrySet() ) {
                for( Integer command : applicationCommands.getValue() ) {
                    Schema schema = dictionary.getSchema( applicationCommands.getKey(), command );
                    // Unlike typecheck, every configured pair must have a field at its index at
                    // runtime, or startup fails naming the command.
                    if( inputSchema.getFieldCount() > messageFieldIndex && inputSchema.getField( messageFieldIndex ) != null ) {
                        Schema tupleSchema = inputSchema.getField( messageFieldIndex ).getSchema();
                        if( schema != null && tupleSchema != null ) {
                            try {
                                AdapterUtil.validateSchema( this, schema, tupleSchema, true, DiameterOutputBase.DATA_INPUT_PORT, "data", null, false, null );
                            }
                            catch( TypecheckException e ) {
                                // validateSchema reports a TypecheckException, which is converted
                                // to StreamBaseException, the type init declares.
                                throw new StreamBaseException( String.format( "Field %s error: %s", inputSchema.getField( messageFieldIndex ).getName(), e.getMessage() ), e );
                            }
                        }

                        messageFieldIndex++;
                    }
                    else {
                        Command cmd = dictionary.getCommand( applicationCommands.getKey(), command );
                        // Names come from the dictionary when it knows the pair, and are "Unknown"
                        // otherwise.
                        throw new StreamBaseException( String.format( "Missing field for application [%s] and commandCode [%s] on the input schema", cmd == null ? "Unknown" : cmd.getApplicationName(), cmd == null ? "Unknown" : cmd.getName() ) );
                    }
                }
            }
        }

    }

    @Override
    public void processTuple( int inputPortNumber, Tuple tuple ) throws StreamBaseException {
        // Null routing fields become empty strings, which match no command, so the tuple is
        // dropped with only a debug log.
        String applicationName = tuple.isNull( "applicationId" ) ? "" : tuple.getString( "applicationId" );
        String commandCode = tuple.isNull( "commandCode" ) ? "" : tuple.getString( "commandCode" );

        Command command;
        int fieldIndex;
        // "Base"/"Error" is the fixed name pair for Diameter errors and maps straight to the -1/-1
        // field registered in typecheck, with no dictionary lookup needed to find the index.
        if( applicationName.equals( "Base" ) && commandCode.equals( "Error" ) ) {
            fieldIndex = getDiameterApplicationIdAndCodeFieldIndex( -1L, -1 );

            if( fieldIndex < 0 ) {
                if( getStatusPort().getLogger().isDebugEnabled() )
                    getStatusPort().getLogger().debug( String.format( "Unable to find command for applicationId [%s] and commandCode [%s]", applicationName, commandCode ) );

                return; // The message does not need to be sent because there is no application exposed
            }

            Tuple msgTuple = tuple.getTuple( fieldIndex );
            command = dictionary.getCommand( "Base", "Error" );

            processMessageTuple( msgTuple, command );
        }
        else {
            // Resolves the names to a command; an unknown pair, or a known one this adapter
            // registered no field for, is dropped with only a debug log.
            command = dictionary.getCommand( applicationName, commandCode );
            if( command == null ) {
                if( getStatusPort().getLogger().isDebugEnabled() )
                    getStatusPort().getLogger().debug( String.format( "Unable to find command for applicationId [%s] and commandCode [%s]", applicationName, commandCode ) );

                return; // The message does not need to be sent because there is no application exposed
            }

            // Field indexes are keyed by the numeric ids, so the names are resolved to ids first.
            fieldIndex = getDiameterApplicationIdAndCodeFieldIndex( command.getApplicationId(), command.getCode() );

            if( fieldIndex < 0 ) {
                if( getStatusPort().getLogger().isDebugEnabled() )
                    getStatusPort().getLogger().debug( String.format( "Unable to find command for applicationId [%s] and commandCode [%s]", applicationName, commandCode ) );

                return; // The message does not need to be sent because there is no application exposed
            }

            Tuple msgTuple = tuple.getTuple( fieldIndex );

            processMessageTuple( msgTuple, command );
        }
    }

    /**
     * Sends one nested message tuple. Bad input, such as no client or a bad sendType, is reported
     * on the status port and the tuple is dropped, while a failing fill is rethrown as
     * StreamBaseException.
     */
    private void processMessageTuple( Tuple tuple, Command command ) throws StreamBaseException {
        DiameterClientHandler diameterClientHandler = getClientHandler( tuple );
        if( diameterClientHandler == null ) {
            getStatusPort().onStatus( LogLevel.ERROR, "Write Error", new String[] {
                    "Error", "No client can be found to handle the current message",
                    "SocketIdentifier", "",
                    "Tuple", tuple == null ? "" : tuple.toString(),
                    "ApplicationId", tuple == null ? "" : "" + command.getApplicationId(),
                    "CommandCode", tuple == null ? "" : "" + command.getCode()
            } );
            return;
        }

        String sendType = tuple.isNull( "sendType" ) ? "" : tuple.getString( "sendType" );
        String receiveType = tuple.isNull( "receiveType" ) ? "" : tuple.getString( "receiveType" );
        // A tuple received as an answer is skipped before sendType is checked, when it has no
        // sendType.
        if( receiveType.equalsIgnoreCase( "answer" ) && Util.isEmpty( sendType ) ) {
            if( getStatusPort().getLogger().isTraceEnabled() )
                getStatusPort().getLogger().trace( "Ignoring send of received answer message with no send type: " + tuple.toString( true ) );

            return;
        }

        // Any other sendType, including empty, is rejected with a Write Error status.
        if( !sendType.equalsIgnoreCase( "request" ) && !sendType.equalsIgnoreCase( "answer" ) ) {
            getStatusPort().onStatus( LogLevel.ERROR, "Write Error", new String[] {
                "Error", "The sendType must have a value of request or answer",
                "SocketIdentifier", diameterClientHandler.getSocketId(),
                "Tuple", tuple == null ? "" : tuple.toString(),
                "ApplicationId", "",
                "CommandCode", ""
            } );
            return;
        }

        //0. Make sure all the header properties are filled
        //1. Fill in the connection information, using the client
        //2. Write the value to the output stream
        //3. Send the event for latency calculation

        //0. Make sure all the header properties are filled
        Tuple requestAnswerMessageTuple = getRequestOrAnswerMessageTuple( tuple );

        // A null header is allocated so the ids and endToEnd can be written into it.
        Tuple messageHeader = requestAnswerMessageTuple.isNull( "header" ) ? requestAnswerMessageTuple.getAllocatedTuple( "header" ) : requestAnswerMessageTuple.getTuple( "header" );
        // A command whose application id and code are both -1 leaves the header ids as the tuple
        // supplied them.
        if( command.getApplicationId() != -1 || command.getCode() != -1 )
            MsgHeader.setApplicationIdAndCommandCode( messageHeader, command );

        //1. Fill in the connection information, using the client
        if( messageHeader.isNull( "endToEnd" ) ) {
            try {
                diameterClientHandler.fillOutputMessage( tuple );
            }
            catch( Exception e ) {
                throw new StreamBaseException( "Error sending message: " + e.getMessage(), e );
            }
        }

        //3. Send the event for latency calculation
        if( sendType.equalsIgnoreCase( "request" ) )
            diameterClientHandler.startLatency( MsgHeader.getEndToEnd( messageHeader ) );

        //2. Write the value to the output stream
        diameterClientHandler.write( tuple );
    }

    /**
     * Returns requestMessage when sendType is "request" in any case, and answerMessage otherwise,
     * so an empty or unknown sendType falls to the answer side. Null sub-tuples, including the
     * nested message, are allocated so callers can write into them.
     */
    protected Tuple getRequestOrAnswerMessageTuple( Tuple tuple ) throws NullValueException, TupleException {
        String sendType = tuple.isNull( "sendType" ) ? "" : tuple.getString( "sendType" );

        Tuple messageTuple;
        if( sendType.equalsIgnoreCase( "request" ) )
            messageTuple = tuple.isNull( "requestMessage" ) ? tuple.getAllocatedTuple( "requestMessage" ) : tuple.getTuple( "requestMessage" );
        else
            messageTuple = tuple.isNull( "answerMessage" ) ? tuple.getAllocatedTuple( "answerMessage" ) : tuple.getTuple( "answerMessage" );

        if( messageTuple.isNull( "message" ) )
            messageTuple.getAllocatedTuple( "message" );

        return messageTuple;
    }

    /**
     * Supplies the client used when the tuple has no socketIdentifier; a null result is reported
     * by processMessageTuple as a write error.
     */
    protected abstract DiameterClientHandler getDefaultClientHandler( Tuple tuple ) throws NullValueException, TupleException;

    private DiameterClientHandler getClientHandler( Tuple tuple ) throws StreamBaseException {
        DiameterClientHandler diameterClientHandler;

        String socketId = tuple.isNull( "socketIdentifier" ) ? "" : tuple.getString( "socketIdentifier" );

        // An empty or null socketIdentifier selects the subclass default; any other value is
        // looked up by socket id in the shared instance, where an unknown id gives null.
        if( Util.isEmpty( socketId ) )
            diameterClientHandler = getDefaultClientHandler( tuple );
        else
            diameterClientHandler = getDiameterSharedInstance().getClientHandler( socketId );

        if( diameterClientHandler == null ) {
            // This is not an exception, but just a lack of output to send
            if( getStatusPort().getLogger().isDebugEnabled() )
                getStatusPort().getLogger().debug( "Unable to find socket: " + socketId );
        }

        return diameterClientHandler;
    }

    public boolean getOutputFilledTuple() {
        return outputFilledTuple;
    }

    public void setOutputFilledTuple( boolean outputFilledTuple ) {
        this.outputFilledTuple = outputFilledTuple;
    }

}
