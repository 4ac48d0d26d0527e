/*
 * Turns Subscribe and Unsubscribe control tuples from a single input port into calls on one of
 * seventeen stream handlers. Each handler holds its own enabled flag, output port and output
 * schema. Every enable property reads and writes its handler, so the output port count, the schema
 * checks, the list of valid types and the command dispatch all see the same flags. Typecheck
 * numbers the enabled handlers' ports from 1 upward in a fixed order, and no handler is given port
 * 0. Handlers later emit through sendTuple. Bad control input is reported as an ERROR status
 * rather than thrown.
 */
package com.melnodor.sb.adapter.iex.streaming.marketdata;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.iex.IEXBase;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.AuctionHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.BookHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.CryptoBookEventHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.CryptoEventsHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.CryptoQuoteHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.LastTradeHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.NewsHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.OpHaltStatusHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.QuoteHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.SecurityEventHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.SentimentHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.SsrStatusHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.SystemEventHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.TopsHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.TradeBrakeHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.TradeHandler;
import com.melnodor.sb.adapter.iex.streaming.marketdata.handler.TradeStatusHandler;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IEXStreamingMarketData extends IEXBase implements IStreamingMarketDataOperator {
    
	//Control Port Constants
	// Field Values
    public static final String FIELD_TYPE = "Type";
    /**
     * Declared as a string list in the control schema; processTuple passes this field to subscribe
     * as it is, or passes null when the field is absent or null.
     */
    public static final String FIELD_SYMBOLS = "Symbols";
    public static final String FIELD_DATE = "Date";

    // Command Values
    public static final String COMMAND_SUBSCRIBE = "Subscribe";
    /**
     * Both command constants are compared case-insensitively in processTuple, so "subscribe" or
     * "UNSUBSCRIBE" also match.
     */
    public static final String COMMAND_UNSUBSCRIBE = "Unsubscribe";

    /**
     * Passed to setDisplayName and setShortDisplayName in the constructor.
     */
    private String displayName = "TIBCO StreamBase Adapter For IEX Streaming Market Data";
    private String shortDisplayName = "IEX Streaming Market Data";
    
    /**
     * Each handler is assigned only in the constructor here, with this operator passed in. It
     * keeps its stream's enabled flag, the output port typecheck gives it and the schema set on
     * that port.
     */
    protected TopsHandler topsHandler;
    protected LastTradeHandler lastTradeHandler;
    protected TradeStatusHandler tradeStatusHandler;
    protected BookHandler bookHandler;
    protected TradeHandler tradeHandler;
    protected OpHaltStatusHandler opHaltStatusHandler;
    protected SecurityEventHandler securityEventHandler;
    protected AuctionHandler auctionHandler;
    protected SsrStatusHandler ssrStatusHandler;
    protected SystemEventHandler systemEventHandler;
    protected TradeBrakeHandler tradeBrakeHandler;

    /**
     * These six handlers follow the same enable, port and subscribe pattern as the eleven above.
     */
    private CryptoBookEventHandler cryptoBookEventHandler;
    private CryptoEventsHandler cryptoEventsHandler;
    private CryptoQuoteHandler cryptoQuoteHandler;

    private SentimentHandler sentimentHandler;
    private NewsHandler newsHandler;
    private QuoteHandler quoteHandler;


    /**
     * Handlers must exist before any setEnable or getEnable call, because those properties
     * delegate straight to them with no null check.
     */
    public IEXStreamingMarketData() {        
        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);

        //Allow one input port for the control port
        setPortHints(1, 18);

        // The hint of 18 output ports above equals the largest value getNumOutputPorts can return:
        // one plus all seventeen flags. Each handler below receives this operator as its owner.
        topsHandler = new TopsHandler(this);
        lastTradeHandler = new LastTradeHandler(this); 
        tradeStatusHandler = new TradeStatusHandler(this);
        bookHandler = new BookHandler(this);
        tradeHandler = new TradeHandler(this);
        opHaltStatusHandler = new OpHaltStatusHandler(this);
        securityEventHandler = new SecurityEventHandler(this);
        auctionHandler = new AuctionHandler(this);
        ssrStatusHandler = new SsrStatusHandler(this);
        systemEventHandler = new SystemEventHandler(this);
        tradeBrakeHandler = new TradeBrakeHandler(this);
        
        cryptoBookEventHandler = new CryptoBookEventHandler(this);
        cryptoEventsHandler = new CryptoEventsHandler(this);
        cryptoQuoteHandler = new CryptoQuoteHandler(this);
        sentimentHandler = new SentimentHandler(this);
        newsHandler = new NewsHandler(this);
        quoteHandler = new QuoteHandler(this);
    }

    /**
     * Fixed at one; processTuple never looks at its inputPort argument and treats every tuple as a
     * control tuple.
     */
    @Override
    public int getNumInputPorts() {
        // A single input port for control purposes
        return 1;
    }

    /**
     * Counts port 0 plus one port per enabled handler, so with TOPS, Book and News enabled it
     * returns 4. This must agree with the ports typecheck assigns, which run from 1 to the count
     * minus one; the order of the checks here does not matter, only how many are true.
     */
    @Override
    public int getNumOutputPorts() {        
        //Start with one port for the status tuples
        int outputPortcount = 1;

        if(this.getEnableTOPS())
            outputPortcount++;

        if(this.getEnableLast())
            outputPortcount++;

        if(this.getEnableTradeStatus())
            outputPortcount++;

        if(this.getEnableBook())
            outputPortcount++;

        if(this.getEnableTrade())
            outputPortcount++;

        if(this.getEnableOpHaltStatus())
            outputPortcount++;

        if(this.getEnableSecurityEvent())
            outputPortcount++;

        if(this.getEnableAuction())
            outputPortcount++;

        if(this.getEnableSsrStatus())
            outputPortcount++;

        if(this.getEnableSystemEvent())
            outputPortcount++;

        if(this.getEnableTradeBrake())
            outputPortcount++;

        if (this.getEnableSentiment())
            outputPortcount++;

        if (this.getEnableCryptoBookEvent())
            outputPortcount++;

        if (this.getEnableCryptoEvents())
            outputPortcount++;

        if (this.getEnableCryptoQuote())
            outputPortcount++;

        if (this.getEnableNews())
            outputPortcount++;

        if (this.getEnableQuote())
            outputPortcount++;

        return outputPortcount;
    }

    /**
     * Builds the three-field control schema used both as the proposed input schema and as the
     * reference in typecheck. A non-empty mainName such as "IEX" gives the name
     * "IEXControlSchema"; an empty one leaves the name empty. The Type description lists every
     * type, not only enabled ones.
     */
    private Schema createControlSchema(String mainName) {
        return new Schema(mainName.length() > 0 ? mainName + "ControlSchema" : "",
                new Schema.Field("Command", getHumandReadableCommands(), CompleteDataType.forString()),
                new Schema.Field(FIELD_TYPE, getHumandReadableCommandTypes(false), CompleteDataType.forString()),
                new Schema.Field(FIELD_SYMBOLS, "A list of symbols to subscribe to or null/empty for all", CompleteDataType.forStringList()));
    }

    /**
     * Yields "Subscribe, Unsubscribe", used in the Command field description and in the
     * invalid-command error.
     */
    private String getHumandReadableCommands() {
        return String.join(", ", COMMAND_SUBSCRIBE, COMMAND_UNSUBSCRIBE);
    }

    /**
     * With checkEnabled true, lists only the enabled types, in the order typecheck assigns ports,
     * for error messages; with false, returns the fixed full list for the schema description. The
     * strings are the exact Type values processTuple accepts, and some differ from the property
     * names, for example OperationalHaltStatus, SentimentEvent and CryptoQuotes. With nothing
     * enabled the checked result is an empty string.
     */
    private String getHumandReadableCommandTypes(boolean checkEnabled) {

        List<String> commands = new ArrayList<String>();

        if(checkEnabled) {

            if (this.getEnableTOPS()) {
                commands.add("TOPS");
            }

            if (this.getEnableLast()) {
                commands.add("Last");
            }

            if (this.getEnableTradeStatus())  {
                commands.add("TradeStatus");
            }

            if (this.getEnableBook()) {
                commands.add("Book");
            }

            if (this.getEnableTrade()) {
                commands.add("Trade");
            }

            if (this.getEnableOpHaltStatus()) {
                commands.add("OperationalHaltStatus");
            }

            if (this.getEnableSecurityEvent()) {
                commands.add("SecurityEvent");
            }

            if (this.getEnableAuction()) {
                commands.add("Auction");
            }

            if (this.getEnableSsrStatus()) {
                commands.add("SsrStatus");
            }

            if (this.getEnableSystemEvent()) {
                commands.add("SystemEvent");
            }

            if (this.getEnableTradeBrake()) {
                commands.add("TradeBrake");
            }

            if (this.getEnableSentiment()) {
                commands.add("SentimentEvent");
            }

            if (this.getEnableCryptoBookEvent()) {
                commands.add("CryptoBookEvent");
            }

            if (this.getEnableCryptoEvents()) {
                commands.add("CryptoEvents");
            }

            if (this.getEnableCryptoQuote()) {
                commands.add("CryptoQuotes");
            }

            if (this.getEnableNews()) {
                commands.add("News");
            }

            if (this.getEnableQuote()) {
                commands.add("Quote");
            }
        } else {
            // Arrays.asList gives a fixed-size list, which is fine because this branch only joins
            // it and never adds to it.
            commands = Arrays.asList("TOPS","Last","TradeStatus","Book","Trade","OperationalHaltStatus",
                "SecurityEvent","Auction","SsrStatus","SystemEvent","TradeBrake", "CryptoEvents", "CryptoBookEvent",
                "CryptoQuotes", "SentimentEvent", "News", "Quote");
        }
            
        return String.join(", ", commands);
    }

	/**
	 * Offers the control schema as the proposed schema for the one input port.
	 */
	public Schema[] getProposedInputSchemas(String mainName) {
        return new Schema[] {createControlSchema(mainName)};
    }
    
    @Override
    public void typecheck() throws TypecheckException {

        // Base checks run first; then the schema arriving on input port 0 is validated against the
        // unnamed control schema.
        super.typecheck();

        AdapterUtil.validateSchema(this, "", createControlSchema(""), this.getInputSchema(0), true, 0, "Control", true, false, null);

        // Ports are handed out in this fixed sequence, and each enabled handler takes the next
        // number and then has its schema set on that port. Disabling one stream shifts every later
        // stream down by one; with only Last, Trade and Quote enabled they get ports 1, 2 and 3.
        int port = 1;

        // A disabled handler's port is left untouched by this method; only enabled handlers are
        // numbered on each typecheck.
        if(this.getEnableTOPS()) {
            topsHandler.setPort(port++);
            setOutputSchema(topsHandler.getPort(), topsHandler.getSchema());
        }
        
        if(this.getEnableLast()) {
            lastTradeHandler.setPort(port++);
            setOutputSchema(lastTradeHandler.getPort(), lastTradeHandler.getSchema());
        }

        if(this.getEnableTradeStatus()) {
            tradeStatusHandler.setPort(port++);
            setOutputSchema(tradeStatusHandler.getPort(), tradeStatusHandler.getSchema());
        }

        if(this.getEnableBook()) {
            bookHandler.setPort(port++);
            setOutputSchema(bookHandler.getPort(), bookHandler.getSchema());
        }

        if(this.getEnableTrade()) {
            tradeHandler.setPort(port++);
            setOutputSchema(tradeHandler.getPort(), tradeHandler.getSchema());
        }

        if(this.getEnableOpHaltStatus()) {
            opHaltStatusHandler.setPort(port++);
            setOutputSchema(opHaltStatusHandler.getPort(), opHaltStatusHandler.getSchema());
        }
        
        if(this.getEnableSecurityEvent()) {
            securityEventHandler.setPort(port++);
            setOutputSchema(securityEventHandler.getPort(), securityEventHandler.getSchema());
        }

        if(this.getEnableAuction()) {
            auctionHandler.setPort(port++);
            setOutputSchema(auctionHandler.getPort(), auctionHandler.getSchema());
        }

        if(this.getEnableSsrStatus()) {
            ssrStatusHandler.setPort(port++);
            setOutputSchema(ssrStatusHandler.getPort(), ssrStatusHandler.getSchema());
        }

        if(this.getEnableSystemEvent()) {
            systemEventHandler.setPort(port++);
            setOutputSchema(systemEventHandler.getPort(), systemEventHandler.getSchema());
        }

        if(this.getEnableTradeBrake()) {
            tradeBrakeHandler.setPort(port++);
            setOutputSchema(tradeBrakeHandler.getPort(), tradeBrakeHandler.getSchema());
        }

        // From here the order is Sentiment, the three crypto streams, News, then Quote; changing
        // this order changes which port each stream uses.
        if (this.getEnableSentiment()) {
            sentimentHandler.setPort(port++);
            setOutputSchema(sentimentHandler.getPort(), sentimentHandler.getSchema());
        }

        if (this.getEnableCryptoBookEvent()) {
            cryptoBookEventHandler.setPort(port++);
            setOutputSchema(cryptoBookEventHandler.getPort(), cryptoBookEventHandler.getSchema());
        }

        if (this.getEnableCryptoEvents()) {
            cryptoEventsHandler.setPort(port++);
            setOutputSchema(cryptoEventsHandler.getPort(), cryptoEventsHandler.getSchema());
        }

        if (this.getEnableCryptoQuote()) {
            cryptoQuoteHandler.setPort(port++);
            setOutputSchema(cryptoQuoteHandler.getPort(), cryptoQuoteHandler.getSchema());
        }

        if (this.getEnableNews()) {
            newsHandler.setPort(port++);
            setOutputSchema(newsHandler.getPort(), newsHandler.getSchema());
        }

        if (this.getEnableQuote()) {
            quoteHandler.setPort(port++);
            setOutputSchema(quoteHandler.getPort(), quoteHandler.getSchema());
        }
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // Each field is read defensively. A missing or null Command or Type becomes "", which
        // matches no command or type and ends in an error status. A missing or null Symbols
        // becomes null.
        String command = tuple.getSchema().hasField("Command") && !tuple.isNull("Command") ? tuple.getString("Command") : "";
        String dataType = tuple.getSchema().hasField(FIELD_TYPE) && !tuple.isNull("Type") ? tuple.getString("Type") : "";
        List<?> symbols = tuple.getSchema().hasField(FIELD_SYMBOLS) && !tuple.isNull(FIELD_SYMBOLS) ? tuple.getList(FIELD_SYMBOLS) : null;

        // Matching is case-insensitive and tests the enable flag first, so a type naming a
        // disabled stream falls through to the error just like an unknown one. Only the first
        // matching branch runs. The symbols list goes to the handler unchanged, null included; the
        // control schema describes null or empty as meaning all symbols.
        if(command.equalsIgnoreCase(COMMAND_SUBSCRIBE)) {
            //Check dataType and Subscribe
            if(this.getEnableTOPS() && dataType.equalsIgnoreCase("TOPS")){
                topsHandler.subscribe(symbols);
            } else if(this.getEnableLast() && dataType.equalsIgnoreCase("Last")) {
                lastTradeHandler.subscribe(symbols);
            } else if (this.getEnableTradeStatus() && dataType.equalsIgnoreCase("TradeStatus")) {
                tradeStatusHandler.subscribe(symbols);
            }  else if (this.getEnableBook() && dataType.equalsIgnoreCase("Book")) {
                bookHandler.subscribe(symbols);
            }  else if (this.getEnableTrade() && dataType.equalsIgnoreCase("Trade")) {
                tradeHandler.subscribe(symbols);
            }  else if (this.getEnableOpHaltStatus() && dataType.equalsIgnoreCase("OperationalHaltStatus")) {
                opHaltStatusHandler.subscribe(symbols);
            }
            else if (this.getEnableSecurityEvent() && dataType.equalsIgnoreCase("SecurityEvent")) {
                securityEventHandler.subscribe(symbols);
            }
            else if (this.getEnableAuction() && dataType.equalsIgnoreCase("Auction")) {
                auctionHandler.subscribe(symbols);
            }
            else if (this.getEnableSsrStatus() && dataType.equalsIgnoreCase("SsrStatus")) {
                ssrStatusHandler.subscribe(symbols);
            }
            else if (this.getEnableSystemEvent() && dataType.equalsIgnoreCase("SystemEvent")) {
                systemEventHandler.subscribe(symbols);
            }
            else if (this.getEnableTradeBrake() && dataType.equalsIgnoreCase("TradeBrake")) {
                tradeBrakeHandler.subscribe(symbols);
            } else if (this.getEnableSentiment() && dataType.equalsIgnoreCase("SentimentEvent")) {
                sentimentHandler.subscribe(symbols);
            } else if (getEnableCryptoBookEvent() && dataType.equalsIgnoreCase("CryptoBookEvent")) {
                cryptoBookEventHandler.subscribe(symbols);
            } else if (getEnableCryptoEvents() && dataType.equalsIgnoreCase("CryptoEvents")) {
                cryptoEventsHandler.subscribe(symbols);
            } else if (getEnableCryptoQuote() && dataType.equalsIgnoreCase("CryptoQuotes")) {
                cryptoQuoteHandler.subscribe(symbols);
            } else if (this.getEnableNews() && dataType.equalsIgnoreCase("News")) {
                newsHandler.subscribe(symbols);
            } else if (this.getEnableQuote() && dataType.equalsIgnoreCase("Quote")) {
                quoteHandler.subscribe(symbols);
            } else {
                // The error names only the currently enabled types, so the message follows the
                // configuration; no handler is called for this tuple.
                getStatusPort().onStatus(Operator.LogLevel.ERROR, "Command Error",
                    new String[] { "Control", command, "DataType", dataType, "Error", 
                            String.format("Invalid subscribe type, valid types are: %s", getHumandReadableCommandTypes(true)) });
            }
        } else if(command.equalsIgnoreCase("Unsubscribe")) {
            //Check dataType and UnSubscribe
            if(this.getEnableTOPS() && dataType.equalsIgnoreCase("TOPS")){
                // Unsubscribe takes no symbols: each handler's unsubscribe is called with no
                // arguments, behind the same enable checks and type names as Subscribe.
                topsHandler.unsubscribe();
            } else if(this.getEnableLast() && dataType.equalsIgnoreCase("Last")) {
                lastTradeHandler.unsubscribe();
            } else if (this.getEnableTradeStatus() && dataType.equalsIgnoreCase("TradeStatus")) {
                tradeStatusHandler.unsubscribe();
            } else if (this.getEnableBook() && dataType.equalsIgnoreCase("Book")) {
                bookHandler.unsubscribe();
            }  else if (this.getEnableTrade() && dataType.equalsIgnoreCase("Trade")) {
                tradeHandler.unsubscribe();
            } else if (this.getEnableOpHaltStatus() && dataType.equalsIgnoreCase("OperationalHaltStatus")) {
                opHaltStatusHandler.unsubscribe();
            }
            else if (this.getEnableSecurityEvent() && dataType.equalsIgnoreCase("SecurityEvent")) {
                securityEventHandler.unsubscribe();
            }
            else if (this.getEnableAuction() && dataType.equalsIgnoreCase("Auction")) {
                auctionHandler.unsubscribe();
            }
            else if (this.getEnableSsrStatus() && dataType.equalsIgnoreCase("SsrStatus")) {
                ssrStatusHandler.unsubscribe();
            }
            else if (this.getEnableSystemEvent() && dataType.equalsIgnoreCase("SystemEvent")) {
                systemEventHandler.unsubscribe();
            }
            else if (this.getEnableTradeBrake() && dataType.equalsIgnoreCase("TradeBrake")) {
                tradeBrakeHandler.unsubscribe();
            } else if (this.getEnableSentiment() && dataType.equalsIgnoreCase("SentimentEvent")) {
                sentimentHandler.unsubscribe();
            } else if (getEnableCryptoBookEvent() && dataType.equalsIgnoreCase("CryptoBookEvent")) {
                cryptoBookEventHandler.unsubscribe();
            } else if (getEnableCryptoEvents() && dataType.equalsIgnoreCase("CryptoEvents")) {
                cryptoEventsHandler.unsubscribe();
            } else if (getEnableCryptoQuote() && dataType.equalsIgnoreCase("CryptoQuotes")) {
                cryptoQuoteHandler.unsubscribe();
            } else if (this.getEnableNews() && dataType.equalsIgnoreCase("News")) {
                newsHandler.unsubscribe();
            } else if (this.getEnableQuote() && dataType.equalsIgnoreCase("Quote")) {
                quoteHandler.unsubscribe();
            } else {
                // Reported the same way as a bad subscribe type, with the text naming unsubscribe.
                getStatusPort().onStatus(Operator.LogLevel.ERROR, "Command Error",
                    new String[] { "Control", command, "DataType", dataType, "Error", 
                            String.format("Invalid unsubscribe type, valid types are: %s", getHumandReadableCommandTypes(true)) });
            }
        } else {
            // Reached for an empty, missing or unrecognised Command, including one whose Type is
            // valid; the message lists the two accepted commands.
            getStatusPort().onStatus(Operator.LogLevel.ERROR, "Command Error",
                new String[] { "Control", command, "DataType", dataType, "Error", 
                        String.format("Invalid command, valid commands are: %s", getHumandReadableCommands()) });
        }
    }

    /**
	 * Sends the tuple to the output port, and logs any exceptions thrown by the operator's output to {@link #logger}.
	 */
	@Override
	public void sendTuple(int port, Tuple tuple, String tupleType) {
		// Exceptions from sendOutput are logged and not rethrown, so a failed send loses that
		// tuple and the calling handler carries on; tupleType only labels the log line.
		try {
			sendOutput(port, tuple);
		} catch (StreamBaseException e) {
			logger.error(String.format("Error outputting %s: %s", tupleType, e.getMessage()), e);
		}
	}

    // Start Stream Enablement Properties
    public void setEnableTOPS(boolean enabled) {
        // No enable property is stored on the operator. Each setter and getter forwards to its
        // handler's flag, which is what typecheck, getNumOutputPorts and processTuple all read.
        topsHandler.setEnabled(enabled);
    }
    public boolean getEnableTOPS() {
        return topsHandler.getEnabled();
    }

    public void setEnableLast(boolean enabled) {
        lastTradeHandler.setEnabled(enabled);
    }
    public  boolean getEnableLast() {
        return lastTradeHandler.getEnabled();
    }

    public void setEnableTradeStatus(boolean enabled) {
        tradeStatusHandler.setEnabled(enabled);
    }
    public boolean getEnableTradeStatus() {
        return tradeStatusHandler.getEnabled();
    }

    public void setEnableBook(boolean enabled) {
        bookHandler.setEnabled(enabled);
    }
    public boolean getEnableBook() {
        return bookHandler.getEnabled();
    }

    public void setEnableTrade(boolean enabled) {
        tradeHandler.setEnabled(enabled);
    }
    public boolean getEnableTrade() {
        return tradeHandler.getEnabled();
    }

    /**
     * This property controls the control type spelled OperationalHaltStatus, not OpHaltStatus.
     */
    public void setEnableOpHaltStatus(boolean enabled) {
        opHaltStatusHandler.setEnabled(enabled);
    }
    public boolean getEnableOpHaltStatus() {
        return opHaltStatusHandler.getEnabled();
    }

    public void setEnableSecurityEvent(boolean enabled) {
        securityEventHandler.setEnabled(enabled);
    }
    public boolean getEnableSecurityEvent() {
        return securityEventHandler.getEnabled();
    }

    public void setEnableAuction(boolean enabled) {
        auctionHandler.setEnabled(enabled);
    }
    public boolean getEnableAuction() {
        return auctionHandler.getEnabled();
    }

    public void setEnableSsrStatus(boolean enabled) {
        ssrStatusHandler.setEnabled(enabled);
    }
    public boolean getEnableSsrStatus() {
        return ssrStatusHandler.getEnabled();
    }

    public void setEnableSystemEvent(boolean enabled) {
        systemEventHandler.setEnabled(enabled);
    }
    public boolean getEnableSystemEvent() {
        return systemEventHandler.getEnabled();
    }

    /**
     * This property controls the control type spelled SentimentEvent.
     */
    public void setEnableSentiment(boolean enabled) {
        sentimentHandler.setEnabled(enabled);
    }
    public boolean getEnableSentiment() {
        return sentimentHandler.getEnabled();
    }

    public void setEnableCryptoBookEvent(boolean enabled) {
        cryptoBookEventHandler.setEnabled(enabled);
    }
    public boolean getEnableCryptoBookEvent() {
        return cryptoBookEventHandler.getEnabled();
    }

    public void setEnableCryptoEvents(boolean enabled) {
        cryptoEventsHandler.setEnabled(enabled);
    }
    public boolean getEnableCryptoEvents() {
        return cryptoEventsHandler.getEnabled();
    }

    /**
     * This property is named in the singular, but the control type it enables is spelled
     * CryptoQuotes.
     */
    public void setEnableCryptoQuote(boolean enabled) {
        cryptoQuoteHandler.setEnabled(enabled);
    }
    public boolean getEnableCryptoQuote() {
        return cryptoQuoteHandler.getEnabled();
    }

    /**
     * TradeBrake sits after the crypto properties here but takes its port before Sentiment in
     * typecheck; the order of properties in this section has no effect on port numbers.
     */
    public void setEnableTradeBrake(boolean enabled) {
        tradeBrakeHandler.setEnabled(enabled);
    }
    public boolean getEnableTradeBrake() {
        return tradeBrakeHandler.getEnabled();
    }

    public void setEnableNews(boolean enabled) {
        newsHandler.setEnabled(enabled);
    }
    public boolean getEnableNews() {
        return newsHandler.getEnabled();
    }

    /**
     * Quote is last in typecheck's port order, so turning it on or off never moves any other
     * stream's port.
     */
    public void setEnableQuote(boolean enabled) {
        quoteHandler.setEnabled(enabled);
    }
    public boolean getEnableQuote() {
        return quoteHandler.getEnabled();
    }
 }
