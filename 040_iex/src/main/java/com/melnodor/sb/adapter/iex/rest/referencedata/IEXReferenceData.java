/*
 * A StreamBase operator with one control input port that runs one of three IEX reference-data
 * requests for each incoming command and emits the result on that request's own output port. Each
 * handler's enabled flag is the operator property, so the same flags decide the output port count,
 * the port numbering in typecheck, and which commands processTuple accepts. typecheck must run
 * before tuples arrive, because it is what assigns each enabled handler its port. A command tuple
 * goes from processTuple to the matching handler through handleRequest, which reads the optional
 * Date and forwards the handler's tuple.
 */
package com.melnodor.sb.adapter.iex.rest.referencedata;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.iex.IEXBase;
import com.melnodor.sb.adapter.iex.rest.referencedata.handler.AbstractIEXHandler;
import com.melnodor.sb.adapter.iex.rest.referencedata.handler.IEXDividendsHandler;
import com.melnodor.sb.adapter.iex.rest.referencedata.handler.IEXSymbolDirectoryHandler;
import com.melnodor.sb.adapter.iex.rest.referencedata.handler.SymbolsHandler;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Class IEXReferenceData.
 */
public class IEXReferenceData extends IEXBase {
	
	/** The Constant FIELD_REFERENCE_DATA_DATE. */
	public static final String FIELD_REFERENCE_DATA_DATE = "Date";
	
	/** The display name. */
	private String displayName = "TIBCO StreamBase Adapter For IEX Reference Data";
	
	/** The short display name. */
	private String shortDisplayName = "IEX Reference Data";
	
	/** The symbols handler. */
	private SymbolsHandler symbolsHandler;
	
	/** The iex dividends handler. */
	private IEXDividendsHandler iexDividendsHandler;
	
	/** The iex symbol directory handler. */
	private IEXSymbolDirectoryHandler iexSymbolDirectoryHandler;	

	/**
	 * Instantiates a new IEX reference data operator.
	 */
	public IEXReferenceData() {
		// Port hints of one input and up to four outputs match getNumOutputPorts: one base port
		// plus at most three handler ports.
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setPortHints(1, 4);		
		
		// The handlers must exist before any enable setter runs, since the setters and getters
		// below keep their state only in the handlers.
		symbolsHandler = new SymbolsHandler(this);
		iexDividendsHandler = new IEXDividendsHandler(this);
		iexSymbolDirectoryHandler = new IEXSymbolDirectoryHandler(this);
	}	
	
	@Override
	public int getNumInputPorts() {
		return 1;
	}
	
	@Override
	public int getNumOutputPorts() {

		// Counting starts at one for the port not tied to a handler. For example, with Symbols and
		// IEX Dividends enabled the result is 3.
		int outputPortcount = 1;
		
		if (getEnableSymbols()) outputPortcount++;
		
		if (getEnableIexDividends()) outputPortcount++;

		if (getEnableIexSymbolDirectory()) outputPortcount++;
		
		return outputPortcount;
	}
	
	/**
	 * Creates the control schema.
	 *
	 * @param mainName the main name
	 * @return the schema
	 */
	private Schema createControlSchema(String mainName){
		// Typecheck passes an empty name, giving an unnamed schema. The Command field's
		// description lists all three commands whether or not they are enabled.
		return new Schema(((mainName.length() > 0) ? mainName + "ControlSchema" : ""),
				new Schema.Field("Command", getHumandReadableCommands(false), CompleteDataType.forString()),
				new Schema.Field(FIELD_REFERENCE_DATA_DATE, CompleteDataType.forTimestamp()));		
	}
	
	/**
	 * When true only lists the available command that are enables.
	 *
	 * @param checkEnabled the check enabled
	 * @return the human readable commands
	 */
	private String getHumandReadableCommands(boolean checkEnabled) {
		
		// With checkEnabled only enabled commands are joined. For example, if only dividends is
		// enabled the result is "IEXDividends", and if nothing is enabled it is an empty string.
		List<String> commands = new ArrayList<>();
		
		if (checkEnabled){
			if (getEnableSymbols()) commands.add(AbstractIEXHandler.COMMAND_SYMBOLS);
			if (getEnableIexDividends()) commands.add(AbstractIEXHandler.COMMAND_IEX_DIVIDENDS);
			if (getEnableIexSymbolDirectory()) commands.add(AbstractIEXHandler.COMMAND_IEX_SYMOBL_DIRECTORY);
		} else {
			// The fixed-size list from Arrays.asList is fine here because nothing is added to it
			// afterwards.
			commands = Arrays.asList(
					new String[]{
							AbstractIEXHandler.COMMAND_SYMBOLS,
							AbstractIEXHandler.COMMAND_IEX_DIVIDENDS,
							AbstractIEXHandler.COMMAND_IEX_SYMOBL_DIRECTORY});
		}

		return String.join(", ", commands);
	}

	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[]{createControlSchema(mainName)};
	}

	@Override
	public void typecheck() throws TypecheckException {
		
		super.typecheck();
		
		// Checks input port 0 against the control schema (Command string, Date timestamp) before
		// any output schemas are set.
		AdapterUtil.validateSchema(
				IEXReferenceData.this,
				"",
				createControlSchema(""),
				getInputSchema(0),
				true, 0,
				"Control",
				true,
				false,
				null);
		
		// Ports are handed out in the fixed order Symbols, Dividends, Symbol Directory, starting
		// at 1 and skipping disabled handlers. For example, with only Dividends and Directory
		// enabled they get ports 1 and 2, which matches the count from getNumOutputPorts.
		int port = 1;
		
		if (getEnableSymbols()){
			symbolsHandler.setPort(port++);
			setOutputSchema(symbolsHandler.getPort(), symbolsHandler.getSchema());			
		}

		if (getEnableIexDividends()){
			iexDividendsHandler.setPort(port++);
			setOutputSchema(iexDividendsHandler.getPort(), iexDividendsHandler.getSchema());			
		}

		if (getEnableIexSymbolDirectory()){
			iexSymbolDirectoryHandler.setPort(port++);
			setOutputSchema(iexSymbolDirectoryHandler.getPort(), iexSymbolDirectoryHandler.getSchema());
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		
		// A missing or null Command becomes an empty string. That matches no command and falls
		// through to the error branch.
		String command = 
				tuple.getSchema().hasField("Command")
				&& !tuple.isNull("Command")
				? tuple.getString("Command") : "";
				

		// Matching ignores case, and a valid command whose handler is disabled is reported as
		// invalid, like an unknown one.
		if (getEnableSymbols() && command.equalsIgnoreCase(AbstractIEXHandler.COMMAND_SYMBOLS)) {
			handleRequest(symbolsHandler, tuple);
		} else if (getEnableIexDividends() && command.equalsIgnoreCase(AbstractIEXHandler.COMMAND_IEX_DIVIDENDS) ) {
			handleRequest(iexDividendsHandler, tuple);
		} else if (getEnableIexSymbolDirectory() && command.equalsIgnoreCase(AbstractIEXHandler.COMMAND_IEX_SYMOBL_DIRECTORY)){
			handleRequest(iexSymbolDirectoryHandler, tuple);
		} else {
			// The error lists only the enabled commands, so the reader sees what this
			// configuration accepts.
			getStatusPort().onStatus(			
					Operator.LogLevel.ERROR,
					"Command Error",
					new String[]{
							"Control",
							command,
							"Error",
							String.format("Invalid command, valid commands are: %s", getHumandReadableCommands(true))});						
		}
		
	}

		
	/**
	 * Run the request and output the tuple, if the output is not null
	 *
	 * @param handler the handler
	 * @param tuple the tuple
	 * @throws StreamBaseException the stream base exception
	 */
	private void handleRequest(AbstractIEXHandler handler, Tuple tuple) throws StreamBaseException {
		
		// A missing or null Date passes null, and the handlers then send their request without a
		// date.
		Timestamp date =
				tuple.getSchema().hasField(FIELD_REFERENCE_DATA_DATE)
				&& !tuple.isNull(FIELD_REFERENCE_DATA_DATE)				
				? tuple.getTimestamp(FIELD_REFERENCE_DATA_DATE) : null;
				
		Tuple output = handler.request(date);
		
		// Output is dropped when the handler returned null, has been disabled, or has a negative
		// port.
		if (output != null && handler.getEnabled() && handler.getPort() >= 0){
			sendOutput(handler.getPort(), output);
		}
	}
	
	public void setEnableSymbols(boolean enabled){
		symbolsHandler.setEnabled(enabled);
	}
	
	public boolean getEnableSymbols(){
		return symbolsHandler.getEnabled();
	}

	public void setEnableIexDividends(boolean enabled){
		iexDividendsHandler.setEnabled(enabled);
	}
	
	public boolean getEnableIexDividends(){
		return iexDividendsHandler.getEnabled();
	}

	public void setEnableIexSymbolDirectory(boolean enabled){
		iexSymbolDirectoryHandler.setEnabled(enabled);
	}
	
	public boolean getEnableIexSymbolDirectory(){
		return iexSymbolDirectoryHandler.getEnabled();
	}
		
}
