/*
 * Defines a deprecated operator that reads command tuples on input port 0 and emits AF attribute
 * results on output port 0; everything beyond the hooks shown here comes from OsiPiBase. typecheck
 * validates the piLevels and piPagesize properties first, then the command fields, and only then
 * builds the output schema. In that schema, childAttributes is a list of tuples carrying the same
 * attribute fields one level deep. The inherited piStatus flag must be read the same way by
 * getPortCounts and typecheck: one reports a second output port, the other builds a StatusPort on
 * it. getParameterAsString reports the seven piXxx properties as strings and defers to the
 * superclass for every other name.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a StreamBase operator that calls the base class to
 * implement the detailed functionality of the operator.  It uses an input
 * port for commands and an output port for results, plus an optional status
 * port.  This class defines constants that are the values for the OSIPI
 * CLASS property the AF Query command and descriptive names of the operator.
 * This class is public and non-final so a different SB operator may
 * implement a different subset of the functionality as a subclass of this
 * class.
 * <P>
 * The input schema looks like this:
 * <pre>
 * com.melnodor.sb.Schema(Schema:schemaName,
 *              Field(string:command,...),
 *              Field(string:server),
 *              Field(string:user),
 *              Field(string:password),
 *              Field(string:domain),
 *              Field(string:queryBase),
 *              Field(string:databaseName),
 *              Field(string:filterString),
 *              Field(bool:preloadElements),
 *              Field(string:timestamp,...),
 *              Field(int:pageSize),
 *              Field(int:depth),
 *              Field(bool:leavesOnly))
 * </pre>
 * Fields marked with ... are mandatory.
 * <p>
 * The output schema looks like this:
 * <pre>
 * com.melnodor.sb.Schema(Schema:schemaName,
 *              Field(string:attributeName),
 *              Field(string:attributeID),
 *              Field(string:value),
 *              Field(string:valueType),
 *              Field(string:elementName),
 *              Field(string:elementID),
 *              Field(string:parentAttributeName),
 *              Field(string:parentAttributeID),
 *              Field(string:description),
 *              Field(string:categories),
 *              Field(string:uom),
 *              Field(timestamp:timestamp),
 *              Field(string:status),
 *              Field(string:dataReferenceValue),
 *              Field(string:dataReferenceType), 
 *              Field(list:childAttributes),
 *              Field(tuple:passthrough)) -- only when passthrough is enabled
 * </pre>
 *
 * @see OsiPiBase
 * 
 * @deprecated This operator functionality for querying the PI AF system 
 *         is deprecated.
 */
@Deprecated
public class OsiPiAf extends OsiPiBase {

    /**
     * Short and long display names, returned by the two display-name overrides below.
     */
    private static final String OPERATOR_SHORT_NAME = "OSI AF";
    private static final String OPERATOR_NAME = "TIBCO StreamBase Adapter for OSIsoft PI AF System";
    /**
     * Returned unchanged by getOsiPiClassName for the base class to use as the OSIPI CLASS value.
     */
    private static final String OSIPI_CLASS_NAME = "OsiPiAdapter.OSIPIAFAdapter";

    // Common command fields
    private static final String CMD_COMMAND = "command";
    private static final String CMDDESC_COMMAND = "Command to execute. One of: server, query, database, filter, preload, dateTime, pageSize, level. leavesOnly";
    private static final String CMD_SERVER = "server";
    private static final String CMDDESC_SERVER = "The server to which to connect";
    private static final String CMD_USER = "user";
    private static final String CMDDESC_USER = "User name to use when connecting";
    private static final String CMD_PWD = "password";
    private static final String CMDDESC_PWD = "Password to use when connecting";
    private static final String CMD_DOMAIN = "domain";
    private static final String CMDDESC_DOMAIN = "Domain to which to connect";
    private static final String CMD_QUERYBASE = "queryBase";
    /**
     * In Java source '\\' is a single backslash, so the text shown to users reads 'A\B' and 'C\D'.
     */
    private static final String CMDDESC_QUERYBASE = "Base to use for each query. For a query base of 'A\\B', a subsequent query of 'C\\D' would query the nodes at 'A\\B\\C\\D'";

    // AF-specific command fields
    private static final String CMD_DBNAME = "databaseName";
    private static final String CMDDESC_DBNAME = "The AF database to query";
    private static final String CMD_FILTER = "filterString";
    private static final String CMDDESC_FILTER = "The string against which to filter queries";
    private static final String CMD_PRELOAD = "preloadElements";
    private static final String CMDDESC_PRELOAD = "Whether to preload the child elements and attributes of all traversed elements";
    private static final String CMD_TS = "timestamp";
    private static final String CMDDESC_TS = "The time index to use in queries";
    private static final String CMD_PAGESIZE = "pageSize";
    private static final String CMDDESC_PAGESIZE = "";
    private static final String CMD_DEPTH = "depth";
    private static final String CMDDESC_DEPTH = "The # of levels to traverse down each element returned by a query. A depth of 0 returns the immediate attributes of the elements returned by the query.";
    private static final String CMD_LEAVESONLY = "leavesOnly";
    private static final String CMDDESC_LEAVESONLY = "Whether to only include attribute values from leaf elements, or include attributes of elements tyraversed along the way. Only meaningful when depth > 0.";
    
    // Output data fields
    private static final String OUT_ATTNAME = "attributeName";
    private static final String OUT_ATTID = "attributeID";
    private static final String OUT_VAL = "value";
    private static final String OUT_VALTYPE = "valueType";
    private static final String OUT_ELEMNAME = "elementName";
    private static final String OUT_ELEMEID = "elementID";
    private static final String OUT_PARENTNAME = "parentAttributeName";
    private static final String OUT_PARENTID = "parentAttributeID";
    private static final String OUT_DESC = "description";
    private static final String OUT_CAT = "categories";
    private static final String OUT_UOM = "uom";
    private static final String OUT_TS = "timestamp";
    private static final String OUT_STATUS = "status";
    private static final String OUT_DATAREFVAL = "dataReferenceValue";
    private static final String OUT_DATAREFTYPE = "dataReferenceType";
    private static final String OUT_CHILDATTR = "childAttributes";
    private static final String OUT_PASSTHRU = "passthrough";
    
    // Properties:
    // piDatabase, piQuery
    private String piDatabase = "";
    /**
     * Database and query properties, reported as plain strings by getParameterAsString.
     */
    private String piQuery = "";
    // piFilter, piLevels, piLeaves
    private String piFilter = "";
    /**
     * Defaults pass the checks in typecheck: levels 0 meets >= 0 and page size 100 meets >= 10.
     */
    private int piLevels = 0;
    private boolean piLeaves = true;
    // piPagesize, piPreload
    private int piPagesize = 100;
    /**
     * Reported as "false" until set, since getParameterAsString maps booleans to "true" or
     * "false".
     */
    private boolean piPreload = false;

    @Override
    public String getOsiPiShortDisplayName() {
        return OPERATOR_SHORT_NAME;
    }

    @Override
    public String getOsiPiDisplayName() {
        return OPERATOR_NAME;
    }

    @Override
    public String getOsiPiClassName() {
        return OSIPI_CLASS_NAME;
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // One command input; outputs are the data port plus, when piStatus is set, the status port
        // at index 1 that typecheck creates, so both methods must read the same flag.
        return new PortCounts(1, piStatus ? 2 : 1);
    }
    
    @Override
    protected Schema createCommandPortSchema(String mainName) {
        // The schema name is mainName with "CommandInputSchema1" appended, e.g. "Pi" gives
        // "PiCommandInputSchema1"; the fields mirror the names that typecheck later looks for.
        Schema s = new Schema(mainName + "CommandInputSchema1",
                                new Field (CMD_COMMAND, CMDDESC_COMMAND, CompleteDataType.forString()),
                                new Field (CMD_SERVER, CMDDESC_SERVER, CompleteDataType.forString()),
                                new Field (CMD_USER, CMDDESC_USER, CompleteDataType.forString()),
                                new Field (CMD_PWD, CMDDESC_PWD, CompleteDataType.forString()),
                                new Field (CMD_DOMAIN, CMDDESC_DOMAIN, CompleteDataType.forString()),
                                new Field (CMD_QUERYBASE, CMDDESC_QUERYBASE, CompleteDataType.forString()),
                                new Field (CMD_DBNAME, CMDDESC_DBNAME, CompleteDataType.forString()),
                                new Field (CMD_FILTER, CMDDESC_FILTER, CompleteDataType.forString()),
                                new Field (CMD_PRELOAD, CMDDESC_PRELOAD, CompleteDataType.forBoolean()),
                                new Field (CMD_TS, CMDDESC_TS, CompleteDataType.forString()),
                                new Field (CMD_PAGESIZE, CMDDESC_PAGESIZE, CompleteDataType.forInt()),
                                new Field (CMD_DEPTH, CMDDESC_DEPTH, CompleteDataType.forInt()),
                                new Field (CMD_LEAVESONLY, CMDDESC_LEAVESONLY, CompleteDataType.forBoolean()));
        return s;
    }

    @Override
    protected Schema createDataPortSchema(String mainName) {
        // Returns null because this operator builds its output schema in typecheck instead of from
        // a data port schema.
        return null;
    }
    
    @Override
    public void typecheck() throws TypecheckException {
        // Check the Java properties
        if (piLevels < 0) {
            // The setters do no range checks, so a bad value such as setPiLevels(-1) is accepted
            // and is only rejected here.
            throw new Operator.PropertyTypecheckException(this, "piLevels", "Levels must be >= 0.");
        }
        // The boundary is inclusive: 10 passes, 9 throws, and the default of 100 passes.
        if (piPagesize < 10) {
            throw new Operator.PropertyTypecheckException(this, "piPagesize", "Page size must be >= 10.");
        }

        // Check the command input port
        Schema inputSchema = getInputSchema(0);

        // Make sure important fields exist and that's about it --
        // user/password are not required, everything is determined by the incoming tuple
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_COMMAND, true);
        // Only the command check passes true as its last argument; the optional fields below pass
        // false, because each tuple carries only what its command needs.
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_USER, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_PWD, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_DOMAIN, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_SERVER, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_QUERYBASE, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_DBNAME, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.STRING, CMD_FILTER, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.BOOL, CMD_PRELOAD, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.INT, CMD_PAGESIZE, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.INT, CMD_DEPTH, false);
        AdapterUtil.ensureFieldExists(inputSchema, DataType.BOOL, CMD_LEAVESONLY, false);
        
        // The timestamp field may be of type timestamp or string
        Field tsField = AdapterUtil.findFieldIgnoreCase(inputSchema, CMD_TS);
        // No timestamp field at all passes this check, because tsField is null; a field of any
        // type other than timestamp or string throws, e.g. an int field.
        if (tsField != null && tsField.getDataType() != DataType.TIMESTAMP && tsField.getDataType() != DataType.STRING) {
            throw new TypecheckException(String.format("Field %s must of type timestamp or string", tsField.getName()));
        }

        // Define the nested and top-level schemas of the data output port
        List<Field> nestedOutFields = new ArrayList<Field>();
        // These 15 per-attribute fields form the element type of the childAttributes list; the
        // top-level schema repeats them in the same order.
        nestedOutFields.add (new Field (OUT_ATTNAME, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_ATTID, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_VAL, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_VALTYPE, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_ELEMNAME, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_ELEMEID, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_PARENTNAME, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_PARENTID, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_DESC, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_CAT, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_UOM, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_TS, CompleteDataType.forTimestamp()));
        nestedOutFields.add (new Field (OUT_STATUS, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_DATAREFVAL, CompleteDataType.forString()));
        nestedOutFields.add (new Field (OUT_DATAREFTYPE, CompleteDataType.forString()));
        // The nested schema has no childAttributes field, so each child tuple cannot carry its own
        // children.
        Schema nestedSchema = new Schema(null, nestedOutFields.toArray(new Field[0]));

        List<Field> outFields = new ArrayList<Field>();
        // The top-level fields repeat the nested ones and then add childAttributes, giving 16
        // fields, or 17 with passthrough.
        outFields.add (new Field (OUT_ATTNAME, CompleteDataType.forString()));
        outFields.add (new Field (OUT_ATTID, CompleteDataType.forString()));
        outFields.add (new Field (OUT_VAL, CompleteDataType.forString()));
        outFields.add (new Field (OUT_VALTYPE, CompleteDataType.forString()));
        outFields.add (new Field (OUT_ELEMNAME, CompleteDataType.forString()));
        outFields.add (new Field (OUT_ELEMEID, CompleteDataType.forString()));
        outFields.add (new Field (OUT_PARENTNAME, CompleteDataType.forString()));
        outFields.add (new Field (OUT_PARENTID, CompleteDataType.forString()));
        outFields.add (new Field (OUT_DESC, CompleteDataType.forString()));
        outFields.add (new Field (OUT_CAT, CompleteDataType.forString()));
        outFields.add (new Field (OUT_UOM, CompleteDataType.forString()));
        outFields.add (new Field (OUT_TS, CompleteDataType.forTimestamp()));
        outFields.add (new Field (OUT_STATUS, CompleteDataType.forString()));
        outFields.add (new Field (OUT_DATAREFVAL, CompleteDataType.forString()));
        outFields.add (new Field (OUT_DATAREFTYPE, CompleteDataType.forString()));
        // Each list element is a tuple of nestedSchema, holding the child attributes of the row's
        // attribute.
        outFields.add (new Field (OUT_CHILDATTR, CompleteDataType.forList(CompleteDataType.forTuple(nestedSchema))));

        if (piPassthrough) {
            // The whole command input schema is embedded as one tuple field, so every input field
            // is copied through with the results.
            outFields.add(new Field (OUT_PASSTHRU, CompleteDataType.forTuple(inputSchema)));
        }
        // The output schema carries no name, so it is defined afresh by each typecheck pass.
        setOutputSchema(0, new Schema(null, outFields.toArray(new Field[0])));
        
        if (piStatus) {
            // Instantiate and typecheck the Status port
            statusPort = new StatusPort(1, this, logger, null, false, true);
            // A new StatusPort is built on every typecheck and placed on output port 1, the port
            // that getPortCounts adds when piStatus is true.
            setOutputSchema(1, statusPort.getSchema());
        }
    }

    //
    // OSI-PI adapter related parameters
    //
    @Override
    public String getParameterAsString(String paramName) {
        // The superclass value is the default; it survives only when paramName is none of the
        // seven names checked below.
        String val = super.getParameterAsString(paramName);

        if (paramName.equals("piDatabase")) {
            val = this.piDatabase;
        } else if (paramName.equals("piQuery")) {
            val = this.piQuery;
        } else if (paramName.equals("piFilter")) {
            val = this.piFilter;
        } else if (paramName.equals("piLevels")) {
            // Ints become decimal text, e.g. piLevels 3 becomes "3".
            val = Integer.valueOf(this.piLevels).toString();
        } else if (paramName.equals("piLeaves")) {
            // Booleans become exactly "true" or "false".
            val = this.piLeaves ? "true" : "false";
        } else if (paramName.equals("piPagesize")) {
            val = Integer.valueOf(this.piPagesize).toString();
        } else if (paramName.equals("piPreload")) {
            val = this.piPreload ? "true" : "false";
        }
        // The check avoids building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("getParameterAsString(" + paramName + ") = " + val);
        }
        return val;
    }

    // Getter and setter methods for the OSIPI specific properties (piXxx)
    public String getPiDatabase() { return piDatabase; }
    /**
     * The setters store values as given; range rules for levels and page size live in typecheck,
     * not here.
     */
    public void setPiDatabase(String db) { this.piDatabase = db; }
    public String getPiQuery() { return piQuery; }
    public void setPiQuery(String query) { this.piQuery = query; }
    public String getPiFilter() { return piFilter; }
    public void setPiFilter(String filter) { this.piFilter = filter; }
    public int getPiLevels() { return piLevels; }
    public void setPiLevels(int levels) { this.piLevels = levels; }
    public boolean getPiLeaves() { return piLeaves; }
    public void setPiLeaves(boolean leaves) { this.piLeaves = leaves; }
    public int getPiPagesize() { return piPagesize; }
    public void setPiPagesize(int pagesize) { this.piPagesize = pagesize; }
    public boolean getPiPreload() { return piPreload; }
    public void setPiPreload(boolean preload) { this.piPreload = preload; }
}
