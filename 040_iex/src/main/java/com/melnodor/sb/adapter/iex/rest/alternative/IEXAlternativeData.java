/*
 * An operator that reads control tuples on one input port and answers each with a single IEX
 * alternative-data query: a cryptocurrency book, price or quote, or social sentiment. Each query
 * kind has its own handler and, when enabled, its own output port after the status port at 0.
 * typecheck checks the input against the control schema and numbers the ports of the enabled
 * handlers. processTuple routes each Command to the matching enabled handler and reports anything
 * else on the status port. The enable flags must be set before typecheck, because both the port
 * numbering and the routing read them.
 */
package com.melnodor.sb.adapter.iex.rest.alternative;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.iex.IEXBase;
import com.melnodor.sb.adapter.iex.rest.alternative.handler.AbstractIEXHandler;
import com.melnodor.sb.adapter.iex.rest.alternative.handler.CryptoBookHandler;
import com.melnodor.sb.adapter.iex.rest.alternative.handler.CryptoPriceHandler;
import com.melnodor.sb.adapter.iex.rest.alternative.handler.CryptoQuoteHandler;
import com.melnodor.sb.adapter.iex.rest.alternative.handler.SentimentHandler;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IEXAlternativeData extends IEXBase {
	
	public static final String FIELD_SYMBOL = "Symbol";
	public static final String FIELD_DATE = "Date";
	public static final String FIELD_SENTIMENT_TYPE = "SentimentType";

	private String displayName = "TIBCO StreamBase Adapter For IEX Alternative Data";
	private String shortDisplayName = "IEX Alternative Data";
	private CryptoBookHandler cryptoBookHandler;
	private CryptoPriceHandler cryptoPriceHandler;
	private CryptoQuoteHandler cryptoQuoteHandler;
	private SentimentHandler sentimentHandler;
	private boolean enableCryptoBook;
	private boolean enableCryptoPrice;
	private boolean enableCryptoQuote;
	private boolean enableSocialSentiment;

	public IEXAlternativeData() {
		this.setDisplayName(displayName);
        this.setShortDisplayName(shortDisplayName);
        // The hints allow the full layout of one control input and five outputs: the status port
        // plus one for each handler. The real output count comes from getNumOutputPorts.
        setPortHints(1, 5);
        // Each handler receives this operator as its IIEXOperator, so it reads the current tokens
        // and API version when it builds a client.
        this.cryptoBookHandler = new CryptoBookHandler(this);
        this.cryptoPriceHandler = new CryptoPriceHandler(this);
        this.cryptoQuoteHandler = new CryptoQuoteHandler(this);
        this.sentimentHandler = new SentimentHandler(this);
	}
	
	public int getNumInputPorts() {
		return 1;
	}

	@Override
	public int getNumOutputPorts() {
		// Starts at 1 for the status port and adds one for each enabled handler; with book and
		// sentiment enabled, the count is 3.
		int outputPortcount = 1;
		if (isEnableCryptoBook()) {
			outputPortcount++;
		}
		if (isEnableCryptoPrice()) {
			outputPortcount++;
		}
		if (isEnableCryptoQuote()) {
			outputPortcount++;
		}
		if (isEnableSocialSentiment()) {
			outputPortcount++;
		}
		return outputPortcount;
	}

	private Schema createControlSchema(String mainName) {
		// An empty main name yields an unnamed schema, which is how typecheck builds its reference
		// schema; any other name gets a ControlSchema suffix.
		return new Schema(mainName.length() > 0 ? mainName + "ControlSchema" : "", 
				new Schema.Field[] {
					new Schema.Field(FIELD_COMMAND, getHumandReadableCommands(false), CompleteDataType.forString()),
					new Schema.Field(FIELD_SYMBOL, "Used with the CryptoBook, CryptoPrice, CryptoQuote and Sentiment commands to specified symbol", CompleteDataType.forString()),
					new Schema.Field(FIELD_SENTIMENT_TYPE, "Used with the Sentiment command to specified type: Minute, or Daily", CompleteDataType.forString()),

				});		
	}
	
	/**
	 * With checkEnabled false, all four commands are listed, as the schema field description uses
	 * them. With true, only the enabled ones are listed for the invalid-command message, so with
	 * only price enabled the result is just CryptoPrice.
	 */
	private String getHumandReadableCommands(boolean checkEnabled) {
		List<String> commands = new ArrayList<>();
		if (checkEnabled) {
			if (isEnableCryptoBook()) {
				commands.add("CryptoBook");
			}
			if (isEnableCryptoPrice()) {
				commands.add("CryptoPrice");
			}
			if (isEnableCryptoQuote()) {
				commands.add("CryptoQuote");
			}
			if (isEnableSocialSentiment()) {
				commands.add("Sentiment");
			}
		} else {
			commands = Arrays.asList("CryptoBook", "CryptoPrice", "CryptoQuote", "Sentiment");
		}

		return String.join(", ", commands);
	}

	public Schema[] getProposedInputSchemas(String mainName){
		return new Schema[]{ 
				// Control
				createControlSchema(mainName)
		};
	}

	public void typecheck() throws TypecheckException {
		super.typecheck();
		
		// check input schema
		AdapterUtil.validateSchema(this, "", createControlSchema(""), getInputSchema(0), true, 0, "Control", true, false, null);
		
		// port 0 is the status port
		int port = 1;
		// Ports are handed out from 1 in a fixed order, skipping disabled handlers. With price and
		// sentiment enabled, price gets 1 and sentiment gets 2, which matches the count from
		// getNumOutputPorts.
		if (isEnableCryptoBook()) {
			this.cryptoBookHandler.setPort(port++);
			setOutputSchema(cryptoBookHandler.getPort(), cryptoBookHandler.getSchema());
		}
		if (isEnableCryptoPrice()) {
			this.cryptoPriceHandler.setPort(port++);
			setOutputSchema(cryptoPriceHandler.getPort(), cryptoPriceHandler.getSchema());
		}
		if (isEnableCryptoQuote()) {
			this.cryptoQuoteHandler.setPort(port++);
			setOutputSchema(cryptoQuoteHandler.getPort(), cryptoQuoteHandler.getSchema());
		}
		if (isEnableSocialSentiment()) {
			this.sentimentHandler.setPort(port++);
			setOutputSchema(sentimentHandler.getPort(), sentimentHandler.getSchema()); 
		}
	}
	
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// A missing or null Command field becomes an empty string, which matches no command and
		// falls through to the error report.
		String command = (tuple.getSchema().hasField(FIELD_COMMAND) && !tuple.isNull(FIELD_COMMAND)) ? tuple.getString(FIELD_COMMAND) : "";
		// Matching ignores case, and a command whose handler is disabled is treated as invalid,
		// the same as an unknown one.
		if (isEnableCryptoBook() && command.equalsIgnoreCase("CryptoBook")) {
			handleRequest(cryptoBookHandler, tuple);
		} else if (isEnableCryptoPrice() && command.equalsIgnoreCase("CryptoPrice")) {
			handleRequest(cryptoPriceHandler, tuple);
		} else if (isEnableCryptoQuote() && command.equalsIgnoreCase("CryptoQuote")) {
			handleRequest(cryptoQuoteHandler, tuple);
		} else 	if (isEnableSocialSentiment() && command.equalsIgnoreCase("Sentiment")) {
			handleRequest(sentimentHandler, tuple);			
		} else {
			// The detail array carries the offending command and a message that lists only the
			// enabled commands.
			getStatusPort().onStatus(Operator.LogLevel.ERROR, "Command Error", new String[] {"Control", command, "Error", String.format("Invalid command, valid commands are: %s", getHumandReadableCommands(true))});
		}
	}
	
	private void handleRequest(AbstractIEXHandler handler, Tuple tuple) throws StreamBaseException {
		// Symbol and sentiment type are null when the field is absent or null, and every handler
		// receives both values whatever its kind.
		String symbol = (tuple.getSchema().hasField(FIELD_SYMBOL) && !tuple.isNull(FIELD_SYMBOL)) ? tuple.getString(FIELD_SYMBOL) : null;
		String sentimentType = (tuple.getSchema().hasField(FIELD_SENTIMENT_TYPE) && !tuple.isNull(FIELD_SENTIMENT_TYPE)) ? tuple.getString(FIELD_SENTIMENT_TYPE) : null;
		Tuple output = handler.request(symbol, sentimentType);
		// A null result sends nothing, and the port check skips a handler whose port was never
		// assigned and still holds -1.
		if (output != null && handler.getEnabled() && handler.getPort() >= 0) {
			sendOutput(handler.getPort(), output);
		}
	}

	public boolean isEnableCryptoBook() {
		return enableCryptoBook;
	}

	public void setEnableCryptoBook(boolean enableCryptoBook) {
		this.enableCryptoBook = enableCryptoBook;
	}

	public boolean isEnableCryptoPrice() {
		return enableCryptoPrice;
	}

	public void setEnableCryptoPrice(boolean enableCryptoPrice) {
		this.enableCryptoPrice = enableCryptoPrice;
	}

	public boolean isEnableCryptoQuote() {
		return enableCryptoQuote;
	}

	public void setEnableCryptoQuote(boolean enableCryptoQuote) {
		this.enableCryptoQuote = enableCryptoQuote;
	}

	public boolean isEnableSocialSentiment() {
		return enableSocialSentiment;
	}

	public void setEnableSocialSentiment(boolean enableSocialSentiment) {
		this.enableSocialSentiment = enableSocialSentiment;
	}
}
