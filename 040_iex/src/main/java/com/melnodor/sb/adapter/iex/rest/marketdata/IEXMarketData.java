/*
 * An operator with one control input port that routes each incoming tuple, by its Command field,
 * to one of five market data handlers. The handler's result is emitted on that handler's own
 * output port. Which handlers are active is held in the handlers' own enabled flags, which the
 * bean setters change. typecheck numbers the enabled handlers' ports consecutively from 1 and
 * assigns their schemas. The port numbers that handleRequest sends to are set only there.
 */
package com.melnodor.sb.adapter.iex.rest.marketdata;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.iex.IEXBase;
import com.melnodor.sb.adapter.iex.rest.marketdata.handler.AbstractIEXHandler;
import com.melnodor.sb.adapter.iex.rest.marketdata.handler.BookHandler;
import com.melnodor.sb.adapter.iex.rest.marketdata.handler.DeepHandler;
import com.melnodor.sb.adapter.iex.rest.marketdata.handler.HistHandler;
import com.melnodor.sb.adapter.iex.rest.marketdata.handler.MarketVolumeHandler;
import com.melnodor.sb.adapter.iex.rest.marketdata.handler.TopsHandler;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Operator that handles IEX market data REST requests
 */
@SuppressWarnings("PMD.ClassNamingConventions")
public class IEXMarketData extends IEXBase {

    // input schema constants
    public static final String FIELD_SYMBOLS = "Symbols";
    public static final String FIELD_DATE = "Date";

    // Display Names
    private String displayName = "TIBCO StreamBase Adapter For IEX Market Data";
    private String shortDisplayName = "IEX Market Data";

    /**
     * Each handler owns its enabled flag, so the enable properties below read and write the
     * handler directly rather than a field of this class.
     */
    private HistHandler histHandler;
    private TopsHandler topsHandler;
    private BookHandler bookHandler;
    private DeepHandler deepHandler;
    private MarketVolumeHandler marketVolumeHandler;

    /**
     * Define the operator
     */
    public IEXMarketData() {
        setDisplayName(this.displayName);
        setShortDisplayName(this.shortDisplayName);
        setPortHints(1, 6);

        // Create a port handler for each port service type
        histHandler = new HistHandler(this);
        topsHandler = new TopsHandler(this);
        bookHandler = new BookHandler(this);
        deepHandler = new DeepHandler(this);
        marketVolumeHandler = new MarketVolumeHandler(this);
    }

    @Override
    public int getNumInputPorts() {
        return 1;
    }

    @Override
    public int getNumOutputPorts() {
        // The count starts at 1 for port 0, which no handler is given, and adds one per enabled
        // handler. With Hist and Book enabled it is 3, matching the ports 1 and 2 that typecheck
        // assigns.
        int outputPortcount = 1;

        if (getEnableHist()) outputPortcount++;
        if (getEnableTOPS()) outputPortcount++;
        if (getEnableBook()) outputPortcount++;
        if (getEnableDeep()) outputPortcount++;
        if (getEnableMarketVolume()) outputPortcount++;

        return outputPortcount;
    }

    private Schema createControlSchema(final String mainName) {
        // The Command field's description always lists all five commands, whichever are enabled,
        // because it is built with checkEnabled false.
        final Schema.Field[] fields = {
            new Schema.Field("Command",
                getHumandReadableCommands(false),
                CompleteDataType.forString()),
            new Schema.Field(FIELD_DATE,
                "Used with the Hist command",
                CompleteDataType.forTimestamp()),
            new Schema.Field(FIELD_SYMBOLS,
                "Used with the TOPS, Book, and Deep commands to specify symbols",
                CompleteDataType.forStringList())
            };

        // An empty mainName yields an unnamed schema, which is how typecheck builds the reference
        // schema it checks the actual input schema against.
        return new Schema(mainName.length() > 0 ? mainName + "ControlSchema" : "", fields);
    }

    /**
     * With checkEnabled true only enabled commands are listed, so with none enabled the result is
     * an empty string. With false the fixed list "Hist, TOPS, Book, Deep, MarketVolume" is
     * returned.
     */
    private String getHumandReadableCommands(final boolean checkEnabled) { 
        List<String> commands = new ArrayList<String>();
        if (checkEnabled) {
            if (getEnableHist()) commands.add("Hist");
            if (getEnableTOPS()) commands.add("TOPS");
            if (getEnableBook()) commands.add("Book");
            if (getEnableDeep()) commands.add("Deep");
            if (getEnableMarketVolume()) commands.add("MarketVolume");
        } else {
            commands = Arrays.asList("Hist", "TOPS", "Book", "Deep", "MarketVolume");
        }
        return String.join(", ", commands);
    }

    public Schema[] getProposedInputSchemas(final String mainName) {
        return (new Schema[] {
            createControlSchema(mainName)
        });
    }

    @Override
    public void typecheck() throws TypecheckException {
        super.typecheck();

        // validate the control port schema
        AdapterUtil.validateSchema(this,
            "",
            createControlSchema(""),
            getInputSchema(0),
            true, 0, "Control", true, false, null);

        // Calculate the generated output ports and setup then with schemas
        int port = 1;
        // Ports are handed out in the fixed order Hist, TOPS, Book, Deep, MarketVolume, skipping
        // disabled handlers. Enabling only TOPS and Deep gives TOPS port 1 and Deep port 2.
        // Changing this order changes which port each output appears on.
        if (getEnableHist()) {
            histHandler.setPort(port++);
            setOutputSchema(histHandler.getPort(), histHandler.getSchema());
        }
        if (getEnableTOPS()) {
            topsHandler.setPort(port++);
            setOutputSchema(topsHandler.getPort(), topsHandler.getSchema());
        }
        if (getEnableBook()) {
            bookHandler.setPort(port++);
            setOutputSchema(bookHandler.getPort(), bookHandler.getSchema());
        }
        if (getEnableDeep()) {
            deepHandler.setPort(port++);
            setOutputSchema(deepHandler.getPort(), deepHandler.getSchema());
        }
        if (getEnableMarketVolume()) {
            marketVolumeHandler.setPort(port++);
            setOutputSchema(marketVolumeHandler.getPort(), marketVolumeHandler.getSchema());
        }
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        String command = "";
        // A missing or null Command field leaves command empty, which matches no branch and so
        // falls through to the error report.
        if (tuple.getSchema().hasField("Command") && !tuple.isNull("Command")) {
            command = tuple.getString("Command");
        }

        // send the tuple to the logic port handler
        if (getEnableHist() && command.equalsIgnoreCase("Hist")) {
            // Commands compare without regard to case, and a disabled handler's command is treated
            // as invalid. So "tops" reaches the TOPS handler only while TOPS is enabled.
            handleRequest(histHandler, tuple);
        } else if (getEnableTOPS() && command.equalsIgnoreCase("TOPS")) {
            handleRequest(topsHandler, tuple);
        } else if (getEnableBook() && command.equalsIgnoreCase("Book")) {
            handleRequest(bookHandler, tuple);
        } else if (getEnableDeep() && command.equalsIgnoreCase("Deep")) {
            handleRequest(deepHandler, tuple);
        } else if (getEnableMarketVolume() && command.equalsIgnoreCase("MarketVolume")) {
            handleRequest(marketVolumeHandler, tuple);
        } else  {
            // The message names only the enabled commands, so it reflects the current
            // configuration.
            getStatusPort().onStatus(Operator.LogLevel.ERROR,
                "Command Error",
                "Control", command, "Error", String.format("Invalid command, valid commands are: %s", getHumandReadableCommands(true)));
        }
    }

    private void handleRequest(AbstractIEXHandler handler, Tuple tuple) throws StreamBaseException {
        // Symbols and Date are optional. Each is read only when the field exists and is not null,
        // otherwise the handler receives null for it.
        List<?> symbols = null;
        Timestamp date = null;
        if (tuple.getSchema().hasField(FIELD_SYMBOLS) && !tuple.isNull(FIELD_SYMBOLS)) {
            symbols = tuple.getList(FIELD_SYMBOLS);
        }
        if (tuple.getSchema().hasField(FIELD_DATE) && !tuple.isNull(FIELD_DATE)) {
            date = tuple.getTimestamp(FIELD_DATE);
        }
        Tuple output = handler.request(date, symbols);
        // Output is sent only when the handler returned a tuple, is enabled and holds a
        // non-negative port.
        if (output != null && handler.getEnabled() && handler.getPort() >= 0) {
            sendOutput(handler.getPort(), output);
        }
    }

    // Setter and Getter Methods
    public void setEnableHist(boolean enabled) {
        this.histHandler.setEnabled(enabled);
    }
    public boolean getEnableHist() {
        return this.histHandler.getEnabled();
    }

    public void setEnableTOPS(boolean enabled) {
        this.topsHandler.setEnabled(enabled);
    }
    public boolean getEnableTOPS() {
        return this.topsHandler.getEnabled();
    }

    public void setEnableBook(boolean enabled) {
        this.bookHandler.setEnabled(enabled);
    }
    public boolean getEnableBook() {
        return this.bookHandler.getEnabled();
    }

    public void setEnableDeep(boolean enabled) {
        this.deepHandler.setEnabled(enabled);
    }
    public boolean getEnableDeep() {
        return this.deepHandler.getEnabled();
    }

    public void setEnableMarketVolume(boolean enabled) {
        this.marketVolumeHandler.setEnabled(enabled);
    }
    public boolean getEnableMarketVolume() {
        return this.marketVolumeHandler.getEnabled();
    }

}
