/*
 * Abstract base for PI operators that run their logic in a .NET assembly through DotNETBase. The
 * constructor names the assembly and takes the class and display names from subclass hooks, so
 * those hooks run before any subclass field initializer. Connection and behaviour settings live in
 * fields set by bean setters and read back as text through getParameterAsString. Input schemas are
 * proposed for a command port and a data port. typecheck validates the data input, creates the
 * status output once when piStatus is on, then checks the command fields. The output count follows
 * piStatus, so piStatus must be set before typecheck.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.dotnet.DotNETBase;
import com.melnodor.sb.util.security.DecipherException;
import com.melnodor.sb.util.security.SBDecipherImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for all PI Operators
 * 
 * 
 */
public abstract class OsiPiBase extends DotNETBase implements Parameterizable {

	// Fields in the control input port (0)

	protected static final String FLD_CMDIN_CMD = "command";
	/**
	 * These field names and descriptions both build the proposed command schema and check the
	 * connected one, so renaming one changes both.
	 */
	protected static final String FLDDESC_CMDIN_CMD = "Command to execute. Currently, only valid value is: server";

	protected static final String FLD_CMDIN_SERVER = "server";
	protected static final String FLDDESC_CMDIN_SERVER = "The server to which to connect";

	protected static final String FLD_CMDIN_USER = "user";
	protected static final String FLDDESC_CMDIN_USER = "User name to use when connecting";

	protected static final String FLD_CMDIN_PWD = "password";
	protected static final String FLDDESC_CMDIN_PWD = "Password to use when connecting";

	protected static final String FLD_CMDIN_DOMAIN = "domain";
	protected static final String FLDDESC_CMDIN_DOMAIN = "Domain to which to connect";

	protected static final String FLD_DATAOUT_DATA = "data";

	/**
	 * Input and output numbering are separate: input 0 carries commands and input 1 data, while
	 * output 0 carries data and output 1 status tuples, the latter only when piStatus is on.
	 */
	protected static final int INPUT_CMD_PORT_NUMBER = 0;
	protected static final int INPUT_DATA_PORT_NUMBER = 1;
	protected static final int DATA_PORT_NUMBER = 0;
	protected static final int STATUS_PORT_NUMBER = 1;

	protected Operator.LogLevel logLevel = Operator.LogLevel.INFO;
	protected boolean piConnectOnStartup = false;
	/**
	 * Connection settings default to empty strings rather than null, so getParameterAsString
	 * returns null for them only if a setter has stored null.
	 */
	protected String piServer = "";
	protected String piUser = "";
	/**
	 * Holds whatever the property editor stored; getParameterAsString tries to decipher it before
	 * handing it out.
	 */
	protected String piPassword = "";
	protected String piDomain = "";
	protected boolean piStatus = false;
	protected boolean piPassthrough = false;
	/**
	 * Retry settings are only stored and reported here; the property descriptions define 0 as no
	 * retries, -1 as unlimited, and waitRetry in seconds.
	 */
	protected int numRetry=0;
	protected int waitRetry=0;
	
	/**
	 * Created lazily by typecheck and then kept, so turning piStatus off later does not discard
	 * it.
	 */
	protected StatusPort statusPort = null;
	protected boolean queryResultAsSingleTuple = false;

	/**
	 * Constructor
	 * 
	 */
	public OsiPiBase() {
		this.assemblyName = "OsiPiAdapter.dll";
		this.className = this.getOsiPiClassName();
		// Hints two inputs and one output; getPortCounts may report a second output when status is
		// enabled.
		this.setPortHints(2, 1);
		this.setShortDisplayName(this.getOsiPiShortDisplayName());
		this.setDisplayName(this.getOsiPiDisplayName());
	}

	public abstract String getOsiPiShortDisplayName();

	public abstract String getOsiPiDisplayName();

	public abstract String getOsiPiClassName();

	public PortCounts getPortCounts() throws TypecheckException {
		// Example: with piStatus false there are 2 inputs and 1 output; with it true there are 2
		// inputs and 2 outputs, with status on output 1.
		return new PortCounts(2, this.piStatus ? 2 : 1);
	}

    /** Choose an icon to represent this operator on the application palette
     * and/or canvas. This method will be the same for each PI operator.
     * @param iconType one of <tt>PALETTE_ICON_LARGE</tt>, <tt>PALETTE_ICON_SMALL</tt>,
     * or <tt>CANVAS_OVERLAY_ICON</tt>
     * @return a URL to the icon resource.
     */
    public URL getIconResource(Operator.IconKind iconType) {
        switch (iconType) {
            case PALETTE_ICON_SMALL:
                return getClass().getResource("OsiPiAdapter-16x16.png");

            case PALETTE_ICON_LARGE:
                return getClass().getResource("OsiPiAdapter-32x32.png");

            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("OsiPiAdapter-48x48.png");
        }
        // Any other icon kind gets no icon.
        return null;
    }

    /**
	 * Create the standard command input schema
	 * 
	 * @return The command input schema
	 */
	protected Schema createCommandPortSchema(String mainName) {
		// Prefixes the schema name with mainName when it is non-empty: "Query" gives
		// "QueryCommandInputSchema", while null or "" gives "CommandInputSchema". All five fields
		// are strings.
		return new Schema((mainName != null && mainName.length() > 0 ? mainName : "") + "CommandInputSchema",
				new Schema.Field[] {
				new Schema.Field(FLD_CMDIN_CMD, FLDDESC_CMDIN_CMD, CompleteDataType.forString()),
				new Schema.Field(FLD_CMDIN_SERVER, FLDDESC_CMDIN_SERVER, CompleteDataType.forString()),
				new Schema.Field(FLD_CMDIN_USER, FLDDESC_CMDIN_USER, CompleteDataType.forString()),
				new Schema.Field(FLD_CMDIN_PWD, FLDDESC_CMDIN_PWD, CompleteDataType.forString()),
				new Schema.Field(FLD_CMDIN_DOMAIN, FLDDESC_CMDIN_DOMAIN, CompleteDataType.forString()) });
	}

	/**
	 * May return null, in which case getProposedInputSchemas leaves the data schema out.
	 */
	protected abstract Schema createDataPortSchema(String mainName);

	/**
	 * Hook for schemas placed ahead of the command and data schemas in the proposed list.
	 */
	protected void addExtraSchemas(List<Schema> schemas, String mainName) {
		// does nothing, to be overridden by subclasses
	}

	public Schema[] getProposedInputSchemas(String mainName) {
		Schema commandSchema = createCommandPortSchema(mainName);
		Schema dataSchema = createDataPortSchema(mainName);
		List<Schema> schemas = new ArrayList<Schema>();
		// Extras are added first, so the command schema's index in the returned array shifts by
		// the number of extras; null command or data schemas are skipped.
		addExtraSchemas(schemas, mainName);
		if (commandSchema != null) {
			schemas.add(commandSchema);
		}
		if (dataSchema != null) {
			schemas.add(dataSchema);
		}
		return schemas.toArray(new Schema[0]);
	}

	public void typecheck() throws TypecheckException {
		// schema of the data input port
		typecheckDataInputSchema();

		// schema of the status output port
		if (this.piStatus && this.statusPort == null) {
			// Built only on the first typecheck with piStatus on, and its schema is published on
			// output 1 to match the second port that getPortCounts reports.
			this.statusPort = new StatusPort(STATUS_PORT_NUMBER, this, logger, null, false, true);
			setOutputSchema(STATUS_PORT_NUMBER, this.statusPort.getSchema());
		}

		// schema of the command input port
		typecheckControlInputSchema();
	}

	/**
	 * Empty by default; subclasses override it to validate input port 1.
	 */
	protected void typecheckDataInputSchema() throws TypecheckException {
	}

	/**
	 * The standard command input schema. Only verify fields whose names begin
	 * with fld_cmdIn_*
	 */
	protected void typecheckControlInputSchema() throws TypecheckException {
		Schema cmdInputSchema = getInputSchema(INPUT_CMD_PORT_NUMBER);
		// The command field's flag comes from isCommandFieldRequired, which is false here, while
		// server, user, password and domain always pass true; every field is checked as a string.
		AdapterUtil.ensureFieldExists(cmdInputSchema, DataType.STRING, FLD_CMDIN_CMD, isCommandFieldRequired());
		AdapterUtil.ensureFieldExists(cmdInputSchema, DataType.STRING, FLD_CMDIN_SERVER, true);
		AdapterUtil.ensureFieldExists(cmdInputSchema, DataType.STRING, FLD_CMDIN_USER, true);
		AdapterUtil.ensureFieldExists(cmdInputSchema, DataType.STRING, FLD_CMDIN_PWD, true);
		AdapterUtil.ensureFieldExists(cmdInputSchema, DataType.STRING, FLD_CMDIN_DOMAIN, true);
	}

	protected void addDataFieldsAsTupleOrList(List<Schema.Field> fields, Schema.Field... inputFields) {
		if (this.getQueryResultAsSingleTuple()) {
			// Copies the varargs into a list so they can become the fields of an unnamed tuple
			// schema. Example: fields a and b become one field "data" of type list of tuple(a, b);
			// with the option off, a and b are appended as they are.
			final List<Schema.Field> subFields = new ArrayList<>(Arrays.asList(inputFields));
			fields.add(new Schema.Field(FLD_DATAOUT_DATA,
					CompleteDataType.forList(CompleteDataType.forTuple(new Schema("", subFields)))));
		} else {
			fields.addAll(Arrays.asList(inputFields));
		}
	}
	/**
	 * Default for the flag passed when checking the command field; subclasses return true to
	 * tighten it.
	 */
	protected boolean isCommandFieldRequired(){
		return false;
	}
	public String getParameterAsString(final String paramName) {
		// Names with no branch below yield the empty string; a null name throws
		// NullPointerException at the first equals call.
		String res = "";

		if (paramName.equals("piServer")) {
			res = this.piServer;
		} else if (paramName.equals("piUser")) {
			res = this.piUser;
		} else if (paramName.equals("piPassword")) {
			res = this.piPassword;
			// Falls back to the stored value when deciphering fails, so a value that was never
			// enciphered is returned unchanged.
			try {
				res = (new SBDecipherImpl()).getClearText(this.piPassword);
			} catch (DecipherException e) {
				res = this.piPassword;
			}
		} else if (paramName.equals("piDomain")) {
			res = this.piDomain;
		} else if (paramName.equals("piPassthrough")) {
			res = this.piPassthrough ? "true" : "false";
		} else if (paramName.equals("piConnectOnStartup")) {
			res = this.piConnectOnStartup ? "true" : "false";
		} else if (paramName.equals("piStatus")) {
			res = this.piStatus ? "true" : "false";
		} else if (paramName.equals("numRetry")){
			// Integers are rendered in decimal: for example, 3 becomes "3" and -1 becomes "-1".
			res = Integer.valueOf(this.numRetry).toString();
		} else if (paramName.equals("waitRetry")){
			res = Integer.valueOf(this.waitRetry).toString();
		} else if (paramName.equals("queryResultAsSingleTuple")) {
			// Reads through the getter, so a subclass override of getQueryResultAsSingleTuple
			// decides this value too.
			res = Boolean.valueOf(getQueryResultAsSingleTuple()).toString();
		}

		if (logger.isDebugEnabled()){
			// never write the clear-text password to the log
			logger.debug("GetStringParam(" + paramName + ") = " + (paramName.equals("piPassword") ? "********" : res));
		}
		return res;

	}

	public String getPiServer() {
		return piServer;
	}

	public void setPiServer(final String piServer) {
		this.piServer = piServer;
	}

	public String getPiUser() {
		return piUser;
	}

	public void setPiUser(final String piUser) {
		this.piUser = piUser;
	}

	public String getPiPassword() {
		return piPassword;
	}

	public void setPiPassword(final String piPassword) {
		this.piPassword = piPassword;
	}

	public String getPiDomain() {
		return piDomain;
	}

	public void setPiDomain(final String piDomain) {
		this.piDomain = piDomain;
	}

	public boolean getPiPassthrough() {
		return piPassthrough;
	}

	public void setPiPassthrough(final boolean piPassthrough) {
		this.piPassthrough = piPassthrough;
	}

	public boolean getPiStatus() {
		return piStatus;
	}

	public void setPiConnectOnStartup(final boolean piConnectOnStartup) {
		this.piConnectOnStartup = piConnectOnStartup;
	}
	public boolean getPiConnectOnStartup() {
		return piConnectOnStartup;
	}

	/**
	 * Changes the output port count and, on the next typecheck, whether the status port is
	 * created.
	 */
	public void setPiStatus(final boolean piStatus) {
		this.piStatus = piStatus;
	}
	
	public Operator.LogLevel getLogLevel(){
		return logLevel;
	}
	
	public void setLogLevel(final Operator.LogLevel logLevel){
		this.logLevel = logLevel;
	}
        
    public int getNumRetry(){
          	return numRetry;
    }
    
    public void setNumRetry(final int numRetry){
    	this.numRetry=numRetry;
    }
   
    public int getWaitRetry(){
      	return waitRetry;
	}
	   
    public void setWaitRetry(final int waitRetry){
		this.waitRetry=waitRetry;
	}

	/**
	 * Also consulted by addDataFieldsAsTupleOrList to choose between one list field and separate
	 * fields.
	 */
	public boolean getQueryResultAsSingleTuple() {
		return queryResultAsSingleTuple;
	}

	public void setQueryResultAsSingleTuple(boolean queryResultAsSingleTuple) {
		this.queryResultAsSingleTuple = queryResultAsSingleTuple;
	}
	
        

}
