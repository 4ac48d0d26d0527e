package com.melnodor.sb.adapter.exegy;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * This class implements an Adapter for connecting to an Exegy ticker plant.
 */
public class ExegyInputAdapter extends InputAdapter implements Parameterizable
{
    /**
     * Short and long display names set in the constructor; the long name is also quoted in the
     * license failure message thrown by typecheck.
     */
    private static final String ADAPTER_SHORT_NAME = "Exegy Input";
    private static final String ADAPTER_NAME = "TIBCO StreamBase Input Adapter for Exegy";

    /**
     * Every port number field starts at this value and is only replaced when typecheck assigns it,
     * so a getter that returns -1 means that port is not configured on this instance (its enable
     * flag was off or typecheck has not run).
     */
    public static final int UNDEFINED = -1;
    public static final int INVALID_PORT = UNDEFINED;

    /**
     * Inclusive bounds checked by typecheck against priceBookDepth; a depth of 0 or 101 fails with
     * a message such as "Price Book Depth (0) must be between 1 and 100".
     */
    private static final int MIN_PRICE_BOOK_DEPTH = 1;
    private static final int MAX_PRICE_BOOK_DEPTH = 100;

    /**
     * Inclusive bounds for maxSymbols, checked in typecheck; the default of 50000 lies inside
     * them.
     */
    private static final int MIN_SUBSCRIPTION_SYMBOLS = 1;
    private static final int MAX_SUBSCRIPTION_SYMBOLS = 100000;

    /**
     * Inclusive bounds for throttleSubscriptionsPerSecond, enforced by typecheck only while
     * throttleSubscriptions is true, so any value is accepted when throttling is off.
     */
    private static final int MIN_SYMBOLS_PER_SECOND = 1;
    private static final int MAX_SYMBOLS_PER_SECOND = 10000;

    public static final int KEY_LIST_DEFINITION_SAVE_CONTAINER_SLOT_COUNT = 1;
    public static final int KEY_LIST_DEFINITION_SAVE_CONTAINER_SLOT_NUMBER = 0;
    public static final int KEY_LIST_DEFINITION_REFRESH_CONTAINER_SLOT_COUNT = 1000;

    public static final int BASKET_CONTAINER_SLOT_COUNT = 1000;
    public static final int BASKET_LIST_CONTAINER_SLOT_NUMBER = 0;

    /**
     * Both pass-thru names are the same string, which is why createPassThruField, built from the
     * subscribe name, also matches what the basket input check expects.
     */
    public static final String SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME = "PassThru";
    public static final String BASKET_INPUT_PASS_THRU_FIELD_NAME = "PassThru";

    // Input port names
    public static final String COMMAND_FIELD_NAME = "command";

    // Subscribe port names
    public static final String SYMBOL_FIELD_NAME = "symbol";
    /**
     * Subscription type and container type are written as strings produced by ExegyInputManager in
     * createSubscriptionTuple, one chosen by the level one flag and the other by the equity flag.
     */
    public static final String SUBSCRIPTION_TYPE_FIELD_NAME = "subscriptionType";

    // Schema for dump of the Exegy field dictionary
    public static final String DICT_FIELDS_FIELD = "fields";
    /**
     * Field names of the tuple element inside the dictionary output's list field; createDictSchema
     * builds that element from these six names in this order.
     */
    public static final String DICT_NAME_FIELD = "name";
    public static final String DICT_DATA_TYPE_FIELD = "dataType";
    public static final String DICT_IN_LEVEL_ONE_EQUITY = "inLevelOneEquity";
    public static final String DICT_IN_LEVEL_ONE_COMMODITY = "inLevelOneCommodity";
    public static final String DICT_IN_PRICE_BOOK_TOP = "inPriceBookTop";
    public static final String DICT_IN_PRICE_BOOK_SUB_LEVEL = "inPriceBookSubLevel";

    // Price book field names
    public static final String PRICE_BOOK_SYMBOL_FIELD_NAME = "XC_SYMBOL";
    /**
     * These three plus bids, asks, isAggregated, includeImplied and containerType form the fixed
     * leading fields that typecheck synthesizes for the price book output schema.
     */
    public static final String PRICE_BOOK_MESSAGE_TYPE_FIELD_NAME = "XC_MESSAGE_TYPE";
    public static final String PRICE_BOOK_SEQUENCE_FIELD_NAME = "XC_SEQUENCE";
    public static final String PRICE_BOOK_BIDS_FIELD_NAME = "bids";
    public static final String PRICE_BOOK_ASKS_FIELD_NAME = "asks";
    public static final String PRICE_BOOK_COMMAND_FIELD_NAME = "command";
    /**
     * isAggregated, includeImplied, maxQuoteRate and containerType are shared between the
     * subscribe input schema and, except maxQuoteRate, the price book output schema.
     */
    public static final String AGGREGATED_FIELD_NAME = "isAggregated";
    public static final String IMPLIED_FIELD_NAME = "includeImplied";
    public static final String MAX_QUOTE_RATE_FIELD_NAME = "maxQuoteRate";
    public static final String CONTAINER_TYPE_NAME = "containerType";

    // Basket field names
    public static final String CONSTITUENTS_FIELD_NAME = "constituents";
    /**
     * Names used by the basket input, basket output and nav basket output schemas; the symbol and
     * weight names form each constituent tuple.
     */
    public static final String ASK_AWAY_FIELD_NAME = "askAway";
    public static final String ASK_FIELD_NAME = "ask";
    public static final String BID_AWAY_FIELD_NAME = "bidAway";
    public static final String BID_FIELD_NAME = "bid";
    public static final String LAST_FIELD_NAME = "last";
    public static final String MOMENTUM_FIELD_NAME = "momentum";
    public static final String BASKET_NAME_FIELD_NAME = "basketName";
    public static final String BASKET_UPDATE_TYPE_NAME = "updateType";
    public static final String BASKET_DIVISOR_FIELD_NAME = "divisor";
    public static final String BASKET_CASH_POSITION_FIELD_NAME = "cashPosition";
    public static final String BASKET_SYMBOL_FIELD_NAME = "symbol";
    public static final String BASKET_WEIGHT_FIELD_NAME = "weight";

    // Halted price field names
    public static final String HALTED_PRICE_SYMBOL_FIELD_NAME = "symbol";
    /**
     * Field names of the halted price input, a symbol string followed by a double price.
     */
    public static final String HALTED_PRICE_FIELD_NAME = "haltedPrice";

    // Order imbalance field names
    public static final String ORDER_IMBALANCE_FIELD_SYMBOL = "symbol";
    /**
     * Field names of the order imbalance output, added in this order by
     * createOrderImbalanceSchema.
     */
    public static final String ORDER_IMBALANCE_FIELD_TYPE = "type";
    public static final String ORDER_IMBALANCE_FIELD_AUCTION_TYPE = "auctionType";
    public static final String ORDER_IMBALANCE_FIELD_PAIRED_VOLUME = "pairedVolume";
    public static final String ORDER_IMBALANCE_FIELD_REFERENCE_PRICE = "referencePrice";
    public static final String ORDER_IMBALANCE_FIELD_NEAR_PRICE = "nearPrice";
    public static final String ORDER_IMBALANCE_FIELD_FAR_PRICE = "farPrice";
    public static final String ORDER_IMBALANCE_FIELD_SYMBOL_TYPE = "symbolType";
    public static final String ORDER_IMBALANCE_FIELD_PRICE_TYPE = "priceType";
    public static final String ORDER_IMBALANCE_FIELD_LINE_ID = "lineId";
    public static final String ORDER_IMBALANCE_FIELD_BOUNDARY = "isBoundary";
    public static final String ORDER_IMBALANCE_FIELD_SHORT_SALE_RESTRICTED = "shortSaleRestricted";
    public static final String ORDER_IMBALANCE_FIELD_SEQUENCE = "sequence";
    public static final String ORDER_IMBALANCE_FIELD_INSTRUMENT_STATUS = "instrumentStatus";
    public static final String ORDER_IMBALANCE_FIELD_MARKET_STATUS = "marketStatus";
    public static final String ORDER_IMBALANCE_FIELD_IMBALANCE_VOLUME = "imbalanceVolume";

    // Key list definition field names
    public static final String KEY_FIELD_NAME = "key";
    /**
     * Key and values appear on both the key list input (after the command) and the key list
     * output, where values is a list of strings.
     */
    public static final String KEY_VALUES_FIELD_NAME = "values";

    // Performance fields
    private static final String ADAPTER_LATENCY_FIELD = "XC_ADAPTER_LATENCY_NANOS";
    /**
     * LONG fields that typecheck appends to level one and price book output schemas when
     * includeAdapterLatency, includeCallbackNanotime or includeTickerPlantLatency is set.
     */
    private static final String ADAPTER_CALLBACK_NANOTIME_FIELD = "XC_ADAPTER_CALLBACK_NANOTIME";
    private static final String TICKER_PLANT_LATENCY_FIELD = "XC_TICKER_PLANT_LATENCY_NANOS";

    /**
     * Set to 1 by typecheck, since the admin port always takes input 0 and the subscribe port is
     * always assigned next.
     */
    private int subscribeInputPortNumber = INVALID_PORT;

    /**
     * Returns -1 until typecheck has assigned the port; the other port getters below follow the
     * same rule.
     */
    public int getSubscribeInputPortNumber() {
		return subscribeInputPortNumber;
	}

    // Admin port names
    private int adminCommandInputPortNumber = INVALID_PORT;

    public int getAdminCommandInputPortNumber() {
		return adminCommandInputPortNumber;
	}

    // Key List Definition input port names
    private int keyListDefinitionInputPortNumber = INVALID_PORT;

    public int getKeyListDefinitionInputPortNumber() {
		return keyListDefinitionInputPortNumber;
	}

    // Basket input port names
    private int basketInputPortNumber = INVALID_PORT;

    public int getBasketInputPortNumber() {
		return basketInputPortNumber;
	}

    // Halted price input port names
    private int setHaltedPriceInputPortNumber = INVALID_PORT;

    public int getSetHaltedPriceInputPortNumber() {
		return setHaltedPriceInputPortNumber;
	}

    // Level One Equity output port names
    private int levelOneEquityOutputPortNumber = INVALID_PORT;

    public int getLevelOneEquityOutputPortNumber() {
		return levelOneEquityOutputPortNumber;
	}

    // Level One Commodity output port names
    private int levelOneCommodityOutputPortNumber = INVALID_PORT;

    public int getLevelOneCommodityOutputPortNumber() {
		return levelOneCommodityOutputPortNumber;
	}

    // Price Book output port names
    private int priceBookOutputPortNumber = INVALID_PORT;

    public int getPriceBookOutputPortNumber() {
		return priceBookOutputPortNumber;
	}

    // Dump Dictionary output port names
    private int dumpDictionaryOutputPortNumber = INVALID_PORT;

    public int getDumpDictionaryOutputPortNumber() {
		return dumpDictionaryOutputPortNumber;
	} 

    // Status port names
    private int statusOutputPortNumber = INVALID_PORT;

    // Key List Definition output port names
    
    private int keyListDefinitionOutputPortNumber = INVALID_PORT;

    public int getKeyListDefinitionOutputPortNumber() {
		return keyListDefinitionOutputPortNumber;
	}

    // Basket output port names
    private int basketOutputPortNumber = INVALID_PORT;

    public int getBasketOutputPortNumber() {
		return basketOutputPortNumber;
	}

    // Nav Basket output port names
    private int navBasketOutputPortNumber = INVALID_PORT;

    public int getNavBasketOutputPortNumber() {
		return navBasketOutputPortNumber;
	}

    // Order Imbalance output port names
    private int orderImbalanceOutputPortNumber = INVALID_PORT;

    public int getOrderImbalanceOutputPortNumber() {
		return orderImbalanceOutputPortNumber;
	}


    // Status port 
    private ExegyStatusPort statusPort = null;

    // Forwards status events to the status port
    public void onStatus(ExegyStatusPort.EventType eventType,
                         ExegyStatusPort.Action action,
                         String object,
                         String message) {
        statusPort.onStatus(eventType, action, object, message);
    }


    // Options
    private int priceBookDepth = 5;
    private boolean enableKeyListDefinition = true;
    private boolean enableBaskets = false;
    private boolean dumpDictionaryOnStartup = true;
    private boolean includeCallbackNanotime = false;
    private boolean includeAdapterLatency = false;
    private boolean includeTickerPlantLatency = false;
    private boolean includeSubscribePassThruField = false;
    private boolean includeBasketPassThruField = false;
    private boolean enabledOrderImbalance = false;
    /**
     * Kept as an option only; the subscription tuples built here carry their own maxQuoteRate per
     * tuple.
     */
    private int maxQuoteRate = 0;
    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
    /**
     * Resolved by typecheck to the PassThru field of the actual subscribe or basket input schema,
     * and left null when the include flag is off or the field is absent; init passes both to the
     * ExegyInputManager.
     */
    private Schema.Field subscribePassThruField = null;
    private Schema.Field basketPassThruField = null;

    /**
     * Credentials and address start null but the constructor replaces them with empty strings, so
     * getters return "" unless configured.
     */
    private String serverAddress = null;
    private String username = null;
    private String password = null;
    private boolean connectOnStartup = true;
    /**
     * Default subscription limit, validated by typecheck against 1..100000.
     */
    private int maxSymbols = 50000;
    private boolean throttleSubscriptions = true;
    /**
     * Because throttling defaults to on, typecheck requires this rate to be set within 1..10000
     * unless throttling is switched off.
     */
    private int throttleSubscriptionsPerSecond = 0;
    private boolean refreshOnly = false;

    // Possible custom schema parameters
    private Schema levelOneEquitySchema = null;
    private Schema levelOneCommoditySchema = null;
    private Schema priceBookSchema = null;

    /**
     * Returns the published price book schema after typecheck, or null when price book output is
     * disabled.
     */
    public Schema getPriceBookSchema() {
		return priceBookSchema;
	}

	/**
	 * Configured single price level schema; typecheck builds the bids and asks element type from
	 * it, and createPriceLevelTuple creates tuples directly from this field.
	 */
	private Schema priceLevelSchema = null;
    
    public Tuple createPriceLevelTuple() {
        return priceLevelSchema.createTuple();
    }
    

    // Schemas used to generate output tuples
    Schema keyListDefinitionOutputSchema = null;
    
    public Tuple createKeyListDefinitionOutputTuple() {
        return keyListDefinitionOutputSchema.createTuple();
    }

    /**
     * Set by typecheck only when baskets are enabled, with a symbol string and an int weight;
     * createConstituentTuple relies on that.
     */
    Schema constituentSchema = null;
    
    public Tuple createConstituentTuple() {
        return constituentSchema.createTuple();
    }

    /**
     * Replaced by typecheck with the schema returned when the dictionary output is published.
     */
    Schema dictSchema = null;

    public Schema getDictSchema()
    {
        return dictSchema;
    }

    /**
     * Published by typecheck when baskets are enabled; createBasketOutputTuple builds tuples from
     * it.
     */
    Schema basketOutputSchema = null;
    
    public Tuple createBasketOutputTuple() {
        return basketOutputSchema.createTuple();
    }

    /**
     * Both are published by typecheck under their enable flags and read lazily by the matching
     * thread-local tuples below.
     */
    Schema navBasketOutputSchema = null;
    Schema orderImbalanceSchema = null;

    // Set these to false to restrict the port count
    private boolean enableLevelOne = true;
    private boolean enablePriceBook = true;
    private boolean enableEquities = true;
    private boolean enableCommodities = true;
    private boolean enableImplied = true;


    // All output tuples should be allocated using one of these ThreadLocal
        
    // Level One Equity
    public final ThreadLocal<Tuple> threadLocalLevelOneEquityTuple = new ThreadLocal<Tuple>() {
        @Override
        protected Tuple initialValue() {
            return levelOneEquitySchema.createTuple();
        } };
        
    // Level One Commodity
    public final ThreadLocal<Tuple> threadLocalLevelOneCommodityTuple = new ThreadLocal<Tuple>() {
        @Override
        protected Tuple initialValue() {
            return levelOneCommoditySchema.createTuple();
        } };
        
    // Level 2 Price Book
    public final ThreadLocal<Tuple> threadLocalPriceBookTuple = new ThreadLocal<Tuple>() {
        @Override
        protected Tuple initialValue() {
            return priceBookSchema.createTuple();
        } };
        
    // Basket Update
    public final ThreadLocal<Tuple> threadLocalNavBasketUpdateTuple = new ThreadLocal<Tuple>() {
        @Override
        protected Tuple initialValue() {
            return navBasketOutputSchema.createTuple();
        } };
        
    // Order imbalance
    public final ThreadLocal<Tuple> threadLocalOrderImbanaceTuple = new ThreadLocal<Tuple>() {
        @Override
        protected Tuple initialValue() {
            return orderImbalanceSchema.createTuple();
        } };
    	
 
    // Additional fields in price book
    public Schema.Field priceBookSymbolField = null;
    public Schema.Field priceBookMessageTypeField = null;
    public Schema.Field priceBookSequenceField = null;
    public Schema.Field priceBookBidsField = null;
    public Schema.Field priceBookAsksField = null;
    public Schema.Field priceBookIsAggregatedField = null;
    public Schema.Field priceBookIncludeImpliedField = null;
    public Schema.Field priceBookContainerField = null;
    /**
     * The three performance handles stay null when their include flags are off, so writers must
     * check the flags before using them.
     */
    public Schema.Field priceBookAdapterLatencyField = null;
    public Schema.Field priceBookAdapterCallbackNanotimeField = null;
    public Schema.Field priceBookTickerPlantLatencyField = null;

    /**
     * Taken from getLogger in the constructor and replaced in init by a logger set to the
     * configured log level.
     */
    private Logger logger;

    /**
     * Created in init; suspend, resumed and processTuple dereference it without a check, so they
     * require init, while shutdown tolerates a null manager.
     */
    ExegyInputManager exegyInputManager = null;

    // Known symbols for testing
    private static final String KEY_LIST_DEFINITION_KEY1 = "XX:UX:TESTLISTA";
    /**
     * Keys used by the standalone key list tests; keyDefinitionMap maps each to the symbols saved
     * under it.
     */
    private static final String KEY_LIST_DEFINITION_KEY2 = "XX:UX:TESTLISTB";
    private static final String KEY_LIST_DEFINITION_BAD_KEY = "MY:BAD:KEY";

    /**
     * Symbols used by the standalone key list, basket and halted price tests.
     */
    private static final String SYMBOL_BOEING = "US:N:BA";
    private static final String SYMBOL_FORD = "US:AX:F";
    private static final String SYMBOL_IBM = "US:N:IBM";

    /**
     * Sets port hints, display names and empty-string defaults for address and credentials; the
     * port layout itself comes from getPortCounts.
     */
    public ExegyInputAdapter() {
        logger = getLogger();
        setPortHints(2, 2);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The Adapter for Exegy allows a StreamBase application to receive and process real-time market data from the Exegy Ticker Plant.");

        // Set defaults
        setServerAddress("");
        setUsername("");
        setPassword("");
        // Repeats the field default so that dumping the dictionary on startup is on for every new
        // instance.
        setDumpDictionaryOnStartup(true);

    }

    /**
     * Counts ports from the enable flags: 2 inputs (admin, subscribe) and 2 outputs (status,
     * dictionary), plus one output each for equities and commodities under level one, one for
     * price book, one input and one output for key lists, two of each for baskets, and one output
     * for order imbalance. With the defaults this yields 3 inputs and 6 outputs; enabling baskets
     * as main does gives 5 and 8.
     */
    public PortCounts getPortCounts()
    {
        // Set the port counts based on the configuration
        int inputPortCount = 2; // command, subscribe

        int outputPortCount = 2; // status, dictionary

        if (this.enableLevelOne)
        {
            if (this.enableEquities)
            {
                ++outputPortCount; // Equities
            }
            if (this.enableCommodities)
            {
                ++outputPortCount; // Commodities
            }
        }

        if (this.enablePriceBook)
        {
            ++outputPortCount; // PriceBook
        }

        if (this.enableKeyListDefinition)
        {
            ++outputPortCount; // Keylist definition
            ++inputPortCount; // Keylist definition
        }

        if (this.enableBaskets)
        {
            outputPortCount += 2; // Basket, NavBasket
            inputPortCount += 2; // Basket, HaltedPrice
        }

        if (this.enabledOrderImbalance) {
        	++outputPortCount; // OrderImbalance
        }

        return new PortCounts(inputPortCount, outputPortCount);
    }

    /**
     * Checks the license and numeric options, then walks the ports in a fixed order, incrementing
     * local input and output counters to assign each port number, validating inputs and publishing
     * outputs. The order here must match getPortCounts, since the final counters equal those
     * counts.
     */
    public void typecheck() throws TypecheckException
    {
        // Check the license
        if (!LicenseHolder.allowFeature("Exegy adapter"))
        {
            throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }

        // Validate the parameters
        if (this.priceBookDepth < MIN_PRICE_BOOK_DEPTH ||
            this.priceBookDepth > MAX_PRICE_BOOK_DEPTH)
        {
            throw new PropertyTypecheckException(this, "bookDepth",
                String.format("Price Book Depth (%d) must be between %d and %d",
                              this.priceBookDepth, MIN_PRICE_BOOK_DEPTH, MAX_PRICE_BOOK_DEPTH));
        }
        if (this.maxSymbols < MIN_SUBSCRIPTION_SYMBOLS ||
            this.maxSymbols > MAX_SUBSCRIPTION_SYMBOLS)
        {
            throw new PropertyTypecheckException(this, "maxSymbols",
                String.format("Maximum Subscription Symbols (%d) must be between %d and %d",
                              this.maxSymbols, MIN_SUBSCRIPTION_SYMBOLS, MAX_SUBSCRIPTION_SYMBOLS));
        }
        if (this.throttleSubscriptions &&
            (this.throttleSubscriptionsPerSecond < MIN_SYMBOLS_PER_SECOND ||
             this.throttleSubscriptionsPerSecond > MAX_SYMBOLS_PER_SECOND))
        {
            throw new PropertyTypecheckException(this, "throttleSubscriptionsPerSecond",
                String.format("Symbols Per Second (%d) must be between %d and %d",
                              this.throttleSubscriptionsPerSecond, MIN_SYMBOLS_PER_SECOND, MAX_SYMBOLS_PER_SECOND));
        }

        // Validate the admin command input schema
        int inputPortCount = 0;
        // Post-increment means admin gets input 0 and the counter moves to 1 for the subscribe
        // port.
        this.adminCommandInputPortNumber = inputPortCount++;
        Schema expectedAdminInputSchema = createExpectedAdminSchema("");
        // When debugging standalone there is no real input port, so the expected schema is
        // validated against itself instead of the port's schema.
        Schema adminInputSchema = debugging ? createExpectedAdminSchema("")
                : this.getInputSchema(this.adminCommandInputPortNumber);
        AdapterUtil.validateSchema(this,
                                   expectedAdminInputSchema,
                                   adminInputSchema,
                                   true,
                                   this.adminCommandInputPortNumber,
                                   "Admin");

        this.subscribeInputPortNumber = inputPortCount++;
        // Reset first so that a repeat typecheck with the flag turned off does not keep a field
        // found earlier.
        this.subscribePassThruField = null;
        Schema subscribeSchema = this.getInputSchema(subscribeInputPortNumber);
        try
        {
            // The pass-thru field is taken from the actual input schema, so its type is whatever
            // the user declared; TupleException from the lookup becomes a TypecheckException.
            if (this.includeSubscribePassThruField &&
                subscribeSchema.hasField(SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME))
            {
                this.subscribePassThruField = subscribeSchema.getField(SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME);
            }
        }
        catch (TupleException ex)
        {
            throw new TypecheckException(getLocation(), ex);
        }

        // Validate the subscribe schema
        Schema expectedSubscribeSchema =
                createExpectedSubscribeSchema(this.includeSubscribePassThruField && this.subscribePassThruField == null ?
                                              createPassThruField() : this.subscribePassThruField, "");

        // maxQuoteRate is always optional; isAggregated and includeImplied become optional only
        // when price book output is disabled, so with price book on the subscribe input must carry
        // them.
        Set<String> optionalFields = this.enablePriceBook
                                     ? new HashSet<String>(Arrays.asList(new String[]{ MAX_QUOTE_RATE_FIELD_NAME }))
                                     : new HashSet<String>(Arrays.asList(new String[]{ AGGREGATED_FIELD_NAME,
                                                                                       IMPLIED_FIELD_NAME,
                                                                                       MAX_QUOTE_RATE_FIELD_NAME }));

        AdapterUtil.validateSchema(this,
                                   expectedSubscribeSchema,
                                   subscribeSchema,
                                   true,
                                   this.subscribeInputPortNumber,
                                   "Subscribe",
                                   optionalFields,
                                   true,
                                   null);

        // Check the status schema
        int outputPortCount = 0;
        this.statusOutputPortNumber = outputPortCount++;
        this.statusPort = new ExegyStatusPort(this.statusOutputPortNumber, this, logger);
        this.statusPort.setSchema(this.setOutputSchema(this.statusOutputPortNumber, this.statusPort.getSchema()));

        // Dump dictionary port
        this.dumpDictionaryOutputPortNumber = outputPortCount++;
        // The dictionary schema is published on output 1 and the returned schema replaces the one
        // built here.
        this.dictSchema = createDictSchema("");
        dictSchema = this.setOutputSchema(this.dumpDictionaryOutputPortNumber, this.dictSchema);

        // Enumerate the level one fields to confirm they match what we expect.
        if (enableLevelOne)
        {
            if (this.enableEquities)
            {
                // Equities take the next output, so with both level one flags on equity is output
                // 2 and commodity output 3.
                this.levelOneEquityOutputPortNumber = outputPortCount++;

                List<Schema.Field> fields = new ArrayList<Schema.Field>();

                // Copies the configured equity schema's fields, so levelOneEqtySchema must be set
                // before typecheck whenever level one equities are enabled.
                for (Schema.Field field : getLevelOneEqtySchema()) {
                    fields.add(field);
                }

                // Check the fields against the expected Equity fields.
                // All of the expected fields are treated as optional.
                Schema expectedSchema = createEquitySchema();
                // The same set held the subscribe port's optional names, so it is cleared before
                // being refilled with every dictionary equity field name.
                optionalFields.clear();
                for (Schema.Field field : expectedSchema.getFields()) {
                    optionalFields.add(field.getName());
                }
                AdapterUtil.validateSchema(this,
                    "levelOneEqtySchema", 
                    expectedSchema,
                    new Schema(null, fields),
                    false, 
                    this.levelOneEquityOutputPortNumber,
                    "Level 1 Equity Schema",
                    optionalFields,
                    true,
                    null);                

                // Add the additional fields that we will add to level one tuples
                if (includeAdapterLatency) {
                    fields.add(Schema.createField(DataType.LONG, ADAPTER_LATENCY_FIELD));
                }
                if (includeCallbackNanotime) {
                    fields.add(Schema.createField(DataType.LONG, ADAPTER_CALLBACK_NANOTIME_FIELD));
                }
                if (includeTickerPlantLatency) {
                    fields.add(Schema.createField(DataType.LONG, TICKER_PLANT_LATENCY_FIELD));
                }
                if (this.subscribePassThruField != null) {
                    fields.add(this.subscribePassThruField);
                }
                // The field now holds the published schema with the extra fields, and the
                // per-thread equity tuples are built from it.
                levelOneEquitySchema = this.setOutputSchema(this.levelOneEquityOutputPortNumber, new Schema(null, fields));
            }

            if (this.enableCommodities)
            {
                // Takes the next output after equities, or output 2 if equities are disabled.
                this.levelOneCommodityOutputPortNumber = outputPortCount++;

                List<Schema.Field> fields = new ArrayList<Schema.Field>();

                // Copies the configured commodity schema's fields, so levelOneCmtySchema must be
                // set before typecheck whenever commodities are enabled.
                for (Schema.Field field : getLevelOneCmtySchema().getFields()) {
                    fields.add(field);
                }

                // Check the fields against the expected Commodity fields.
                // All of the expected fields are treated as optional.
                Schema expectedSchema = createCommoditySchema();
                // Refilled from the dictionary commodity fields, replacing the equity names
                // collected above.
                optionalFields.clear();
                for (Schema.Field field : expectedSchema.getFields()) {
                    optionalFields.add(field.getName());
                }
                AdapterUtil.validateSchema(this,
                    "levelOneCmtySchema",
                    expectedSchema, 
                    new Schema(null, fields),
                    false, 
                    this.levelOneCommodityOutputPortNumber,
                    "Level 1 Commodity Schema",
                    optionalFields,
                    true,
                    null);

                // Add the additional fields that we will add to level one tuples
                if (includeAdapterLatency) {
                    fields.add(Schema.createField(DataType.LONG, ADAPTER_LATENCY_FIELD));
                }
                if (includeCallbackNanotime) {
                    fields.add(Schema.createField(DataType.LONG, ADAPTER_CALLBACK_NANOTIME_FIELD));
                }
                if (includeTickerPlantLatency) {
                    fields.add(Schema.createField(DataType.LONG, TICKER_PLANT_LATENCY_FIELD));
                }
                if (this.subscribePassThruField != null) {
                    fields.add(this.subscribePassThruField);
                }
                // Replaced by the published schema, which the per-thread commodity tuples use.
                levelOneCommoditySchema = this.setOutputSchema(this.levelOneCommodityOutputPortNumber, new Schema(null, fields));
            }
        }
       

        // Enumerate the price book fields to confirm they match what we expect.
        if (enablePriceBook)
        {
            // Price book takes the next output after whatever level one ports were assigned.
            this.priceBookOutputPortNumber = outputPortCount++;

    		// This local shadows the field of the same name and is what gets validated and used as
    		// the price level element type below; the field keeps the configured schema.
    		Schema priceLevelSchema = new Schema(null, getSinglePriceLevelSchema());

            Schema expectedSchema = createPriceLevelSchema();
            
            // Check the fields against the expected price level fields.
            // All of the expected fields are treated as optional.
            optionalFields.clear();
            for (Schema.Field field : expectedSchema.getFields()) {
                optionalFields.add(field.getName());
            }
            AdapterUtil.validateSchema(this,
                "singlePriceLevelSchema", 
                expectedSchema, 
                priceLevelSchema,
                false,
                this.priceBookOutputPortNumber,
                "Price Level Schema",
                optionalFields,
                true,
                null);

            // Tuple type for a single price level
            Schema.Field priceLevelField = Schema.createTupleField("priceLevel", priceLevelSchema);

            // Add the synthesized fields we will set in price book tuples
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            fields.add(Schema.createField(DataType.STRING, PRICE_BOOK_SYMBOL_FIELD_NAME));
            fields.add(Schema.createField(DataType.INT, PRICE_BOOK_MESSAGE_TYPE_FIELD_NAME));
            fields.add(Schema.createField(DataType.LONG, PRICE_BOOK_SEQUENCE_FIELD_NAME));
            fields.add(Schema.createListField(PRICE_BOOK_BIDS_FIELD_NAME, priceLevelField.getCompleteDataType()));
            fields.add(Schema.createListField(PRICE_BOOK_ASKS_FIELD_NAME, priceLevelField.getCompleteDataType()));
            fields.add(Schema.createField(DataType.BOOL, AGGREGATED_FIELD_NAME));
            fields.add(Schema.createField(DataType.BOOL, IMPLIED_FIELD_NAME));
            fields.add(Schema.createField(DataType.STRING, CONTAINER_TYPE_NAME));

            // Add the additional fields that we will add to price book tuples
            if (includeAdapterLatency) {
                fields.add(Schema.createField(DataType.LONG, ADAPTER_LATENCY_FIELD));
            }
            if (includeCallbackNanotime) {
                fields.add(Schema.createField(DataType.LONG, ADAPTER_CALLBACK_NANOTIME_FIELD));
            }
            if (includeTickerPlantLatency) {
                fields.add(Schema.createField(DataType.LONG, TICKER_PLANT_LATENCY_FIELD));
            }
            if (this.subscribePassThruField != null) {
                fields.add(this.subscribePassThruField);
            }

            this.priceBookSchema = new Schema(null, fields);
            // The published schema replaces the locally built one, and the per-thread price book
            // tuples are built from it.
            this.priceBookSchema = this.setOutputSchema(this.priceBookOutputPortNumber, this.priceBookSchema);

            // Save the fields we will set for this schema to avoid the overhead of looking them up each tuple.
            try
            {
                this.priceBookSymbolField = this.priceBookSchema.getField(PRICE_BOOK_SYMBOL_FIELD_NAME);
                this.priceBookMessageTypeField = this.priceBookSchema.getField(PRICE_BOOK_MESSAGE_TYPE_FIELD_NAME);
                this.priceBookSequenceField = this.priceBookSchema.getField(PRICE_BOOK_SEQUENCE_FIELD_NAME);
                this.priceBookBidsField = this.priceBookSchema.getField(PRICE_BOOK_BIDS_FIELD_NAME);
                this.priceBookAsksField = this.priceBookSchema.getField(PRICE_BOOK_ASKS_FIELD_NAME);
                this.priceBookIsAggregatedField = this.priceBookSchema.getField(AGGREGATED_FIELD_NAME);
                this.priceBookIncludeImpliedField = this.priceBookSchema.getField(IMPLIED_FIELD_NAME);
                this.priceBookContainerField = this.priceBookSchema.getField(CONTAINER_TYPE_NAME);
                // Performance field handles are looked up only when their flags put those fields
                // in the schema, otherwise getField would fail.
                if (this.includeAdapterLatency) {
                    this.priceBookAdapterLatencyField = this.priceBookSchema.getField(ADAPTER_LATENCY_FIELD);
                }
                if (includeCallbackNanotime) {
                    this.priceBookAdapterCallbackNanotimeField = this.priceBookSchema.getField(ADAPTER_CALLBACK_NANOTIME_FIELD);
                }
                if (this.includeTickerPlantLatency) {
                    this.priceBookTickerPlantLatencyField = this.priceBookSchema.getField(TICKER_PLANT_LATENCY_FIELD);
                }
            }
            catch (TupleException ex)
            {
               // Any failed lookup becomes a TypecheckException naming the missing field.
               throw new TypecheckException("Missing required field in price book schema: " + ex.getMessage());
            }
        }

        // Key List definition ports
        if (this.enableKeyListDefinition)
        {
            // Key lists take the next input and next output, so with level one and price book on
            // they are input 2 and output 5.
            this.keyListDefinitionInputPortNumber = inputPortCount++;
            this.keyListDefinitionOutputPortNumber = outputPortCount++;

            Schema expectedKeyListDefinitionInputSchema = createExpectedKeyListDefinitionSchema("");
            // Despite its name this variable holds the actual schema on the key list input port,
            // or the expected one when debugging, and it is the schema being validated.
            Schema expectedKeyListDefinitionOutputSchema = debugging ? createExpectedKeyListDefinitionSchema("")
                    : this.getInputSchema(this.keyListDefinitionInputPortNumber);
            AdapterUtil.validateSchema(this,
                                       expectedKeyListDefinitionInputSchema,
                                       expectedKeyListDefinitionOutputSchema,
                                       true,
                                       this.keyListDefinitionInputPortNumber,
                                       "KeyListConfig");
            // The output carries only key and values, the input layout without its leading command
            // field.
            this.keyListDefinitionOutputSchema =
                    this.setOutputSchema(this.keyListDefinitionOutputPortNumber,
                                         new Schema(null,
                                                    new Schema.Field[] { new Schema.Field(KEY_FIELD_NAME,
                                                                                          CompleteDataType.forString()),
                                                                         new Schema.Field(KEY_VALUES_FIELD_NAME,
                                                                                          CompleteDataType.forList(
                                                                                              CompleteDataType.forString()))
                                                    }));
        }

        // Basket Ports
        if (this.enableBaskets)
        {
            // Basket and nav basket take two consecutive outputs and basket and halted price two
            // consecutive inputs.
            this.basketOutputPortNumber = outputPortCount++;
            this.navBasketOutputPortNumber = outputPortCount++;

            this.basketInputPortNumber = inputPortCount++;
            this.setHaltedPriceInputPortNumber = inputPortCount++;

            // Reset so a repeat typecheck with the flag off does not keep a stale field.
            this.basketPassThruField = null;
            Schema basketInputSchema = this.getInputSchema(this.basketInputPortNumber);
            try
            {
                if (this.includeBasketPassThruField &&
                    basketInputSchema.hasField(BASKET_INPUT_PASS_THRU_FIELD_NAME))
                {
                    this.basketPassThruField = basketInputSchema.getField(BASKET_INPUT_PASS_THRU_FIELD_NAME);
                }
            }
            catch (TupleException ex)
            {
                throw new TypecheckException(getLocation(), ex);
            }

            // Same placeholder rule as on the subscribe port: if the flag is on but PassThru is
            // absent, the expected schema names it so validation reports it.
            Schema expectedBasketInputSchema =
                    createExpectedBasketInputSchema(this.includeBasketPassThruField && this.basketPassThruField == null ?
                                                    createPassThruField() : basketPassThruField, "");
            AdapterUtil.validateSchema(this,
                                       expectedBasketInputSchema,
                                       basketInputSchema,
                                       true,
                                       this.basketInputPortNumber,
                                       "Basket");

            // With an empty main name the constituent schema gets an empty name.
            constituentSchema = createConstituentSchema("");

            // Built inline with the same two fields as createExpectedHaltedPriceInputSchema: a
            // symbol string and a double price.
            Schema expectedSetHaltedPriceInputSchema = new Schema(null,
                    new Schema.Field[] { new Schema.Field(HALTED_PRICE_SYMBOL_FIELD_NAME,
                                                          CompleteDataType.forString()),
                                         new Schema.Field(HALTED_PRICE_FIELD_NAME,
                                                          CompleteDataType.forDouble()) });
            // When debugging, the expected halted price schema is used in place of the port's
            // schema.
            Schema setHaltedPriceSchema = debugging ? createExpectedHaltedPriceInputSchema("")
                    : this.getInputSchema(this.setHaltedPriceInputPortNumber);
            AdapterUtil.validateSchema(this,
                                       expectedSetHaltedPriceInputSchema,
                                       setHaltedPriceSchema,
                                       true,
                                       this.setHaltedPriceInputPortNumber,
                                       "HaltedPrice");
            // Both basket outputs carry the basket pass-thru field last when one was found on the
            // basket input.
            basketOutputSchema = createBasketOutputSchema(this.basketPassThruField, "");
            this.basketOutputSchema = this.setOutputSchema(this.basketOutputPortNumber, basketOutputSchema);

            this.navBasketOutputSchema = createNavBasketOutputSchema(this.basketPassThruField, "");
            this.navBasketOutputSchema = this.setOutputSchema(this.navBasketOutputPortNumber, navBasketOutputSchema);
        }

        // Order imbalance port
        if (this.enabledOrderImbalance) {
        	// Order imbalance is always the last output assigned, matching the last increment in
        	// getPortCounts.
        	this.orderImbalanceOutputPortNumber = outputPortCount++;
        	this.orderImbalanceSchema = createOrderImbalanceSchema("");
        	// orderImbalanceSchema is replaced by the published schema, and
        	// threadLocalOrderImbanaceTuple creates its tuples from it.
        	this.orderImbalanceSchema = this.setOutputSchema(this.orderImbalanceOutputPortNumber, this.orderImbalanceSchema);
        }
        
        
        // By now the input counter is 2 plus 1 for key lists plus 2 for baskets, the same input
        // count getPortCounts reports; standalone debugging skips the check because no ports are
        // connected.
        if (!debugging) {
            requireInputPortCount(inputPortCount);
        }
    }

    /**
     * Returns six proposed schemas in a fixed order (basket input, admin, subscribe, halted price,
     * key list, dictionary), all without pass-thru fields and named with mainName as a prefix.
     */
    public Schema[] getProposedInputSchemas(String mainName)
    {
        return new Schema[] { createExpectedBasketInputSchema(null, mainName),
                              createExpectedAdminSchema(mainName),
                              createExpectedSubscribeSchema(null, mainName),
                              createExpectedHaltedPriceInputSchema(mainName),
                              createExpectedKeyListDefinitionSchema(mainName),
                              createDictSchema(mainName)
                            };
    }

    /**
     * With mainName "Main" the schema is named "MainConstituentSchema"; a null or empty mainName
     * gives an empty name, which is the same rule every schema factory below follows.
     */
    public static Schema createConstituentSchema(String mainName) {
        return new Schema(Util.isEmpty(mainName) ? "" : mainName + "ConstituentSchema",
                          new Schema.Field[] { new Schema.Field(BASKET_SYMBOL_FIELD_NAME, CompleteDataType.forString()),
                                               new Schema.Field(BASKET_WEIGHT_FIELD_NAME, CompleteDataType.forInt()) });
    }

    /**
     * Create the Basket schema
     */
    public static Schema createBasketOutputSchema(Schema.Field passThruField, String mainName) {
        // Fields in order: update type, basket name, divisor, cash position, then a list of
        // constituent tuples, with the pass-thru field appended last when given.
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(BASKET_UPDATE_TYPE_NAME, CompleteDataType.forInt()));
        fields.add(new Schema.Field(BASKET_NAME_FIELD_NAME, CompleteDataType.forString()));
        fields.add(new Schema.Field(BASKET_DIVISOR_FIELD_NAME, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(BASKET_CASH_POSITION_FIELD_NAME, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(CONSTITUENTS_FIELD_NAME,
                                    CompleteDataType.forList(CompleteDataType.forTuple(createConstituentSchema(mainName)))));
        if (passThruField != null) {
            fields.add(passThruField);
        }
        return new Schema(Util.isEmpty(mainName) ? "" : mainName + "BasketOutputSchema", fields);
    }

    /**
     * Sixteen fields in fixed order, mixing strings, ints, doubles, booleans and a long sequence.
     */
    public static Schema createOrderImbalanceSchema(String mainName){
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_SYMBOL, CompleteDataType.forString()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_TYPE, CompleteDataType.forString()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_AUCTION_TYPE,CompleteDataType.forString()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_PAIRED_VOLUME,CompleteDataType.forInt()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_REFERENCE_PRICE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_NEAR_PRICE,CompleteDataType.forDouble()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_FAR_PRICE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_SYMBOL_TYPE, CompleteDataType.forString()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_PRICE_TYPE, CompleteDataType.forString()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_LINE_ID,CompleteDataType.forInt()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_BOUNDARY,CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_SHORT_SALE_RESTRICTED,CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_SEQUENCE,CompleteDataType.forLong()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_INSTRUMENT_STATUS, CompleteDataType.forString()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_MARKET_STATUS, CompleteDataType.forString()));
        fields.add(new Schema.Field(ORDER_IMBALANCE_FIELD_IMBALANCE_VOLUME,CompleteDataType.forInt()));

        return new Schema(Util.isEmpty(mainName) ? "" : mainName + "OrderImbalanceSchema", fields);
    }
    

    /**
     * Fields in order: basket name, momentum, then last, bid, bid away, ask and ask away as
     * doubles, with the pass-thru field last when given.
     */
    public static Schema createNavBasketOutputSchema(Schema.Field passThruField, String mainName) {
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(BASKET_NAME_FIELD_NAME, CompleteDataType.forString()));
        fields.add(new Schema.Field(MOMENTUM_FIELD_NAME, CompleteDataType.forInt()));
        fields.add(new Schema.Field(LAST_FIELD_NAME, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(BID_FIELD_NAME, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(BID_AWAY_FIELD_NAME,
                                    CompleteDataType.forDouble()));
        fields.add(new Schema.Field(ASK_FIELD_NAME, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(ASK_AWAY_FIELD_NAME,
                                    CompleteDataType.forDouble()));
        if (passThruField != null) {
            fields.add(passThruField);
        }
        return new Schema(Util.isEmpty(mainName) ? "" : mainName + "NavBasketOutputSchema", fields);
    }

    /**
     * The basket input matches the basket output layout except that a command string replaces the
     * update type, so the tests write command, key, divisor, cash position and constituents at
     * indexes 0 to 4.
     */
    public static Schema createExpectedBasketInputSchema(Schema.Field passThruField, String mainName) {
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()));
        fields.add(new Schema.Field(BASKET_NAME_FIELD_NAME, CompleteDataType.forString()));
        fields.add(new Schema.Field(BASKET_DIVISOR_FIELD_NAME, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(BASKET_CASH_POSITION_FIELD_NAME, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(CONSTITUENTS_FIELD_NAME,
                                    CompleteDataType.forList(CompleteDataType.forTuple(createConstituentSchema(mainName)))));
        if (passThruField != null) {
            fields.add(passThruField);
        }
        return new Schema(Util.isEmpty(mainName) ? "" : mainName + "BasketInputSchema", fields);
    }

    /**
     * Create the administrative schema
     */
    private static Schema createExpectedAdminSchema(String mainName) {
        return new Schema(Util.isEmpty(mainName) ? "" : mainName + "AdminSchema",
                          new Schema.Field[] { new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString())
                                               });
    }

    /**
     * Create an expected subscribe schema
     */
    public static Schema createExpectedSubscribeSchema(Schema.Field passThruField, String mainName) {
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()));
        fields.add(new Schema.Field(SYMBOL_FIELD_NAME, CompleteDataType.forString()));
        fields.add(new Schema.Field(SUBSCRIPTION_TYPE_FIELD_NAME, CompleteDataType.forString()));
        fields.add(new Schema.Field(CONTAINER_TYPE_NAME, CompleteDataType.forString()));
        fields.add(new Schema.Field(AGGREGATED_FIELD_NAME, CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(IMPLIED_FIELD_NAME, CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(MAX_QUOTE_RATE_FIELD_NAME, CompleteDataType.forInt()));
        if (passThruField != null) {
            fields.add(passThruField);
        }
        return new Schema(Util.isEmpty(mainName) ? "" : mainName + "SubscribeSchema", fields);
    }

    /**
     * Placeholder PassThru field with an empty tuple type, used only to make the expected schema
     * name the field when the input lacks it.
     */
    private static Schema.Field createPassThruField() {
        return new Schema.Field(ExegyInputAdapter.SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME,
                                CompleteDataType.forTuple(new Schema(null, new Schema.Field[0])));
    }

    /**
     * Symbol string followed by a double price, the layout setHaltedPriceTest writes at indexes 0
     * and 1.
     */
    private static Schema createExpectedHaltedPriceInputSchema(String mainName) {
        return new Schema(Util.isEmpty(mainName) ? "" : mainName + "HaltedPriceInputSchema",
                          new Schema.Field[] { new Schema.Field(HALTED_PRICE_SYMBOL_FIELD_NAME,
                                                                CompleteDataType.forString()),
                                               new Schema.Field(HALTED_PRICE_FIELD_NAME,
                                                                CompleteDataType.forDouble()) });
    }

    /**
     * Command, key and a list of string values, written at indexes 0 to 2 by the key list tests.
     */
    private static Schema createExpectedKeyListDefinitionSchema(String mainName) {
        return new Schema(Util.isEmpty(mainName) ? "" : mainName + "KeyListDefinitionSchema",
                          new Schema.Field[] { new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()),
                                               new Schema.Field(KEY_FIELD_NAME, CompleteDataType.forString()),
                                               new Schema.Field(KEY_VALUES_FIELD_NAME,
                                                                CompleteDataType.forList(CompleteDataType.forString()))
                                               });
    }


    /**
     * One field holding a list of tuples, each describing a dictionary field by name, data type
     * and four flags saying which outputs contain it.
     */
    private static Schema createDictSchema(String mainName) {
        return new Schema(Util.isEmpty(mainName) ? "" : mainName + "DictionarySchema",
                          new Schema.Field[] { new Schema.Field(DICT_FIELDS_FIELD,
                                                                CompleteDataType.forList(
                                                                    CompleteDataType.forTuple(new Schema(null,
                                                                        new Schema.Field[] { new Schema.Field(DICT_NAME_FIELD, CompleteDataType.forString()),
                                                                                             new Schema.Field(DICT_DATA_TYPE_FIELD, CompleteDataType.forString()),
                                                                                             new Schema.Field(DICT_IN_LEVEL_ONE_EQUITY, CompleteDataType.forBoolean()),
                                                                                             new Schema.Field(DICT_IN_LEVEL_ONE_COMMODITY, CompleteDataType.forBoolean()),
                                                                                             new Schema.Field(DICT_IN_PRICE_BOOK_TOP, CompleteDataType.forBoolean()),
                                                                                             new Schema.Field(DICT_IN_PRICE_BOOK_SUB_LEVEL, CompleteDataType.forBoolean())
                                                                                            }))))
                                               });
    }

    /**
     * Must run after typecheck, because the manager is given the pass-thru fields typecheck
     * resolved and the logger built at the configured level.
     */
    @Override
    public void init() throws StreamBaseException
    {
        super.init();

        // Rebuilds the logger at the configured level, so level changes made after construction
        // take effect here.
        logger = AdapterUtil.getLogger(this, getLogLevel());

        exegyInputManager = new ExegyInputManager(this,
            this.logger,
            this.subscribePassThruField,
            this.basketPassThruField);

        try {
            exegyInputManager.init();
        }
        catch (Exception ex) {
            // Any failure from the manager's init is wrapped in a StreamBaseException that carries
            // the adapter name and the original cause.
            throw new StreamBaseException(String.format("Error inititlizing %s: %s",
                                          this.getName(),
                                          ex.getMessage()),
                                          ex);
        }
    }

    // Wrapper for corresponding exegyInputManager methods.
    public void suspend() throws Exception {
        // Forwards to the manager, which must exist, so this requires init.
        exegyInputManager.suspend();
    }

    /**
     * Forwards to the manager; main calls this right after init to start processing.
     */
    public void resumed() throws StreamBaseException {
        exegyInputManager.resumed();
    }

    /**
     * Every input port routes through here to the manager, which dispatches on the port number
     * assigned in typecheck.
     */
    public void processTuple(int port, Tuple tuple) {
        exegyInputManager.processTuple(port, tuple);
    }

    /**
     * Shorthand for the five-argument form with no exception.
     */
    public void logError(ExegyStatusPort.EventType eventType,
                         ExegyStatusPort.Action action,
                         String object,
                         String message) {
        logError(eventType, action, object, message, null);
    }

    public void logError(ExegyStatusPort.EventType eventType,
                         ExegyStatusPort.Action action,
                         String object,
                         String message,
                         Throwable t) {
        // Only include the exception when debugging
        logger.warn(message, (!debugging && !logger.isDebugEnabled()) ? null : t);
        // Every logged error is also reported on the status port, which requires typecheck to have
        // created it.
        statusPort.onStatus(eventType, action, object, message);
    }

    /**
     * Delegates to the five-argument logError, whose body is the same as the five-argument
     * logWarning below.
     */
    public void logWarning(ExegyStatusPort.EventType eventType,
                         ExegyStatusPort.Action action,
                         String object,
                         String message) {
        logError(eventType, action, object, message, null);
    }

    /**
     * Logs at warn level, including the throwable only when debugging or when debug logging is on,
     * and reports the event on the status port.
     */
    public void logWarning(ExegyStatusPort.EventType eventType,
                         ExegyStatusPort.Action action,
                         String object,
                         String message,
                         Throwable t) {
        // Only include the exception when debugging
        logger.warn(message, (!debugging && !logger.isDebugEnabled()) ? null : t);
        statusPort.onStatus(eventType, action, object, message);
    }

    public void shutdown()
    {
        // The null check lets shutdown run even when init never created the manager.
        if (exegyInputManager != null)
        {
            exegyInputManager.shutdown();
        }
    }

    /**
     * Kept synchronous in name only; every send goes through the asynchronous path below.
     */
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        sendOutputAsync(port, tuple);
    }

    @Override
    public void sendOutputAsync(int port, Tuple tuple) throws StreamBaseException {
        // A debugging run can silence all output so the standalone tests only log their own
        // messages.
        if (debugging && suppressSendOutputMessagesWhenDebugging) {
            return;
        }

        // The message is built only when it will be logged, at trace level if enabled, otherwise
        // at info while debugging.
        if (logger.isTraceEnabled() || debugging) {
            // Ports are shown 1-based, so a tuple sent on port 0 is logged as port 1.
            String message = String.format("Sending tuple on port %d downstream: %s",
                                           port + 1,
                                           (debugging && multiLineSentOutputTupleMessges) ?
                                                Util.join("\n    ", tuple.toString(true).split(","))
                                                : tuple.toString(true));
            if (logger.isTraceEnabled()) {
                logger.trace(message);
            } else {
                logger.info(message);
            }
        }
        super.sendOutputAsync(port, tuple);
    }

    public void setBookDepth(int priceBookDepth) {
        this.priceBookDepth = priceBookDepth;
    }
    
    public int getBookDepth() {
        return priceBookDepth;
    }

    /**
     * The book depth option applies only while price book output is enabled.
     */
    public boolean shouldEnableBookDepth()
    {
        return this.enablePriceBook;
    }

    public boolean isEnableKeyListDefinition() {
		return enableKeyListDefinition;
	}

	public void setEnableKeyListDefinition(boolean enableKeyListDefinition) {
        this.enableKeyListDefinition = enableKeyListDefinition;
	}
	
    public boolean isEnableBaskets() {
		return enableBaskets;
	}

	public void setEnableBaskets(boolean enableBaskets) {
        this.enableBaskets = enableBaskets;
	}
    
    public boolean isEnabledOrderImbalance() {
    	return this.enabledOrderImbalance;
    }
    
    public void setEnabledOrderImbalance(boolean enabledOrderImbalance) {
    	this.enabledOrderImbalance = enabledOrderImbalance;
    }

    public boolean isIncludeBasketPassThruField() 
	{
		return includeBasketPassThruField;
	}

	public void setIncludeBasketPassThruField(boolean includeBasketPassThruField) 
	{
		this.includeBasketPassThruField = includeBasketPassThruField;
	}

    public boolean getDumpDictionaryOnStartup() {
        return this.dumpDictionaryOnStartup;
    }

    public void setDumpDictionaryOnStartup(boolean dumpDictionaryOnStartup) {
        this.dumpDictionaryOnStartup = dumpDictionaryOnStartup;
    }

    /**
     * Maps the receipt nanotime property onto includeCallbackNanotime, which adds the callback
     * nanotime field to level one and price book outputs.
     */
    public boolean isIncludeReceiptNanotime() {
        return includeCallbackNanotime;
    }

    public void setIncludeReceiptNanotime(boolean includeCallbackNanotime) {
        this.includeCallbackNanotime = includeCallbackNanotime;
    }


    /**
     * Maps the performance trace property onto includeAdapterLatency, which adds the adapter
     * latency field to level one and price book outputs.
     */
    public boolean isAddPerformanceTrace() {
        return includeAdapterLatency;
    }

    public void setAddPerformanceTrace(boolean includeAdapterLatency) {
        this.includeAdapterLatency = includeAdapterLatency;
    }

    public boolean isIncludeTickerPlantLatency() {
        return includeTickerPlantLatency;
    }

    public void setIncludeTickerPlantLatency(boolean includeTickerPlantLatency) {
        this.includeTickerPlantLatency = includeTickerPlantLatency;
    }

    public boolean isIncludeSubscribePassThruField() {
		return includeSubscribePassThruField;
	}

	public void setIncludeSubscribePassThruField(boolean includeSubscribePassThruField) {
		this.includeSubscribePassThruField = includeSubscribePassThruField;
	}

    public int getMaxQuoteRate() {
        return maxQuoteRate;
    }

    public void setMaxQuoteRate(int maxQuoteRate) {
        this.maxQuoteRate = maxQuoteRate;
    }

    public Operator.LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Operator.LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isConnectOnStartup() {
		return connectOnStartup;
	}

	public void setConnectOnStartup(boolean connectOnStartup) {
		this.connectOnStartup = connectOnStartup;
	}

	public int getMaxSymbols() {
        return maxSymbols;
    }

    public void setMaxSymbols(int maxSymbols) {
        this.maxSymbols = maxSymbols;
    }

    public boolean isThrottleSubscriptions() {
        return throttleSubscriptions;
    }

    public void setThrottleSubscriptions(boolean throttleSubscriptions) {
        this.throttleSubscriptions = throttleSubscriptions;
    }

    public int getThrottleSubscriptionsPerSecond() {
        return throttleSubscriptionsPerSecond;
    }

    public void setThrottleSubscriptionsPerSecond(int throttleSubscriptionsPerSecond) {
        this.throttleSubscriptionsPerSecond = throttleSubscriptionsPerSecond;
    }

    /**
     * The per-second rate applies only while throttling is on, matching the condition typecheck
     * uses before checking its bounds.
     */
    public boolean shouldEnableThrottleSubscriptionsPerSecond()
    {
        return this.isThrottleSubscriptions();
    }

    public boolean isRefreshOnly() {
        return refreshOnly;
    }

    public void setRefreshOnly(boolean refreshOnly) {
        this.refreshOnly = refreshOnly;
    }

    /**
     * Before typecheck this returns the configured equity schema; afterwards it returns the
     * published one with the extra fields.
     */
    public Schema getLevelOneEqtySchema() {
        return levelOneEquitySchema;
    }

    public void setLevelOneEqtySchema(Schema levelOneEqtySchema) {
        this.levelOneEquitySchema = levelOneEqtySchema;
    }

    /**
     * Before typecheck this returns the configured commodity schema; afterwards it returns the
     * published one with the extra fields.
     */
    public Schema getLevelOneCmtySchema() {
        return levelOneCommoditySchema;
    }

    public void setLevelOneCmtySchema(Schema levelOneCmtySchema) {
        this.levelOneCommoditySchema = levelOneCmtySchema;
    }

    /**
     * Returns the configured single price level schema, which typecheck reads to build the bids
     * and asks element type.
     */
    public Schema getSinglePriceLevelSchema() {
        return priceLevelSchema;
    }

    public void setSinglePriceLevelSchema(Schema singlePriceLevelSchema) {
        this.priceLevelSchema = singlePriceLevelSchema;
    }

    public boolean isEnableLevelOne() {
        return enableLevelOne;
    }
    
    public void setEnableLevelOne(boolean enableLevelOne) {
        this.enableLevelOne = enableLevelOne;
    }
    
    public boolean isEnablePriceBook() {
        return enablePriceBook;
    }

    public void setEnablePriceBook(boolean enablePriceBook) {
        this.enablePriceBook = enablePriceBook;
    }

    public boolean isEnableEquities() {
        return enableEquities;
    }

    public void setEnableEquities(boolean enableEquities) {
        this.enableEquities = enableEquities;
    }

    public boolean isEnableCommodities() {
        return enableCommodities;
    }

    public void setEnableCommodities(boolean enableCommodities) {
        this.enableCommodities = enableCommodities;
    }

    public boolean isEnableImplied() {
        return enableImplied;
    }

    public void setEnableImplied(boolean enableImplied) {
        this.enableImplied = enableImplied;
    }

    /**
     * Builds the expected equity schema from dictionary entries marked as level one equity,
     * skipping performance fields, in dictionary order; typecheck treats every one of these names
     * as optional.
     */
    private static Schema createEquitySchema() {
        List<Schema.Field> fields = new LinkedList<Schema.Field>();
        for (Dictionary.ExegyField exegyField: Dictionary.getDictionary()) {
            if (exegyField.inLevelOneEquity && !exegyField.isPerformanceField()) {
                fields.add(new Schema.Field(exegyField.name, exegyField.type));
            }
        }
        return new Schema(null, fields);
    }

    /**
     * Same selection as the equity schema, but for entries marked as level one commodity.
     */
    private static Schema createCommoditySchema() {
        List<Schema.Field> fields = new LinkedList<Schema.Field>();
        for (Dictionary.ExegyField exegyField: Dictionary.getDictionary()) {
            if (exegyField.inLevelOneCommodity && !exegyField.isPerformanceField()) {
                fields.add(new Schema.Field(exegyField.name, exegyField.type));
            }
        }
        return new Schema(null, fields);
    }


    /**
     * Eight expected price level fields; typecheck treats all of them as optional.
     */
    private static Schema createPriceLevelSchema() {
        return new Schema(null,
                          new Schema.Field[] { 
                              new Schema.Field("XC_LEVEL_ROW_ID", CompleteDataType.forInt()),
                              new Schema.Field("XC_LEVEL_PRICE", CompleteDataType.forDouble()),
                              new Schema.Field("XC_LEVEL_VOLUME", CompleteDataType.forInt()),
                              new Schema.Field("XC_LEVEL_TIME", CompleteDataType.forTimestamp()),
                              new Schema.Field("XC_LEVEL_EXCHANGE", CompleteDataType.forString()),
                              new Schema.Field("XC_LEVEL_COUNTRY", CompleteDataType.forString()),
                              new Schema.Field("XC_LEVEL_ORDER_COUNT", CompleteDataType.forInt()),
                              new Schema.Field("XC_LEVEL_UPDATE_TYPE", CompleteDataType.forInt())
                              
                          });
    }
    
    /**
     * Reads one symbol per line and sends a subscribe tuple for each through the subscribe port
     * with a max quote rate of 0, closing the reader in the finally block even if processing
     * throws.
     */
    private void processInitialSubscriptions(
                 String filename,
                 boolean isLevelOne,
                 boolean isEquity,
                 boolean isAggregated,
                 boolean includeImplied,
                 Object passThru) throws Exception
    {
        BufferedReader input = new BufferedReader(new FileReader(new File(filename)));
        try
        {
            String line = null;
            Schema schema = createExpectedSubscribeSchema(this.subscribePassThruField, "");
            while ((line = input.readLine()) != null)
            {
                // Strip off comments, if any, and whitespace, then process if anything remains
                int commentIndex = line.indexOf('#');
                // Anything from the first '#' on is dropped, so "US::IBM  # note" becomes
                // "US::IBM".
                if (commentIndex != -1)
                {
                    line = line.substring(0, commentIndex).trim();
                }
                if (line.length() > 0)
                {
                    String symbol = line.trim();
                    Tuple tuple = createSubscriptionTuple(schema, symbol, isLevelOne, isEquity, isAggregated, includeImplied, passThru, 0);
                    this.processTuple(this.subscribeInputPortNumber, tuple);
                }
            }
        }
        finally
        {
            input.close();
        }
    }

    /**
     * Reads class names from a text file, loads each by reflection and prints its declared fields
     * and non-native methods; any error is printed and the reader is always closed.
     */
    private static void dumpXCAPIClasses()
    {
        BufferedReader input = null;
        try
        {
            input = new BufferedReader(new FileReader(new File("XCAPI-classes.txt")));
            String line = null;
            while ((line = input.readLine()) != null)
            {
                // Strip off comments, if any, and whitespace, then process if anything remains
                int commentIndex = line.indexOf('#');
                if (commentIndex != -1)
                {
                    line = line.substring(0, commentIndex).trim();
                }
                if (line.length() > 0)
                {
                    String className = line;
                    System.out.println(String.format("\nClass: %s", className));
                    Class<?> c = Class.forName(line);

                    for (Field field : c.getDeclaredFields())
                    {
                        System.out.println(String.format("    Field: %s", field.getName()));
                    }
                    for (Method method : c.getDeclaredMethods())
                    {
                        if (!Modifier.isNative(method.getModifiers()))
                        {
                            String fullMethod = method.toString();
                            // Strips the "className." prefix from the method signature, so "public
                            // int a.B.foo()" prints as "public int foo()".
                            String methodInfo = fullMethod.replace(String.format("%s.", className), "");
                            System.out.println(String.format("    Method: %s", methodInfo));
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException ex)
                {
                  // Ignore
                }
            }
        }
    }

    /**
     * Sends connect, disconnect, a second disconnect and a second connect through the admin port,
     * reusing one tuple and changing its command at index 0.
     */
    private void adminTest() throws Exception
    {
        Tuple tuple = createExpectedAdminSchema("").createTuple();

        // Try connect
        tuple.setString(0, "connect");
        this.processTuple(this.adminCommandInputPortNumber, tuple);
        
        // Try disconnect
        tuple.setString(0, "disconnect");
        this.processTuple(this.adminCommandInputPortNumber, tuple);

        // Try disconnect again
        this.processTuple(this.adminCommandInputPortNumber, tuple);

        // Try connect again
        tuple.setString(0, "connect");
        this.processTuple(this.adminCommandInputPortNumber, tuple);
    }

    /**
     * Level one subscriptions are built with aggregation and implied prices off.
     */
    private Tuple createLevelOneSubscriptionTuple(String symbol, boolean isEquity, Object passThru, int maxQuoteRate) throws TupleException
    {
        boolean IS_LEVEL_ONE = true;
        return createSubscriptionTuple(null,
                                       symbol,
                                       IS_LEVEL_ONE,
                                       isEquity,
                                       false,
                                       false,
                                       passThru,
                                       maxQuoteRate);
    }

    /**
     * Equity price book shorthand with implied prices off and the default subscribe schema.
     */
    private Tuple createPriceBookSubscriptionTuple(String symbol, boolean isEquity, boolean isAggregated, Object passThru, int maxQuoteRate) throws TupleException
    {
        return createPriceBookSubscriptionTuple(null,
                                       symbol,
                                       isEquity,
                                       isAggregated,
                                       false,
                                       passThru,
                                       maxQuoteRate);
    }

    private Tuple createPriceBookSubscriptionTuple(String symbol, boolean isEquity, boolean isAggregated, boolean includeImplied, Object passThru, int maxQuoteRate) throws TupleException
    {
        return createPriceBookSubscriptionTuple(null,
                                       symbol,
                                       isEquity,
                                       isAggregated,
                                       includeImplied,
                                       passThru,
                                       maxQuoteRate);
    }

    /**
     * All price book helpers end here, fixing the subscription type to price book.
     */
    private Tuple createPriceBookSubscriptionTuple(Schema schema, String symbol, boolean isEquity, boolean isAggregated, boolean includeImplied, Object passThru, int maxQuoteRate) throws TupleException
    {
        boolean IS_LEVEL_ONE = false;
        return createSubscriptionTuple(schema,
                                       symbol,
                                       IS_LEVEL_ONE,
                                       isEquity,
                                       isAggregated,
                                       includeImplied,
                                       passThru,
                                       maxQuoteRate);
    }

    /**
     * Fills a subscribe tuple by field name, building the default subscribe schema (with the
     * resolved pass-thru field) when none is given.
     */
    public Tuple createSubscriptionTuple(Schema schema, String symbol, boolean isLevelOne, boolean isEquity, boolean isAggregated, boolean includeImplied, Object passThru, int maxQuoteRate) throws TupleException
    {        
        // Create the tuple
        if (schema == null)
        {
            schema = createExpectedSubscribeSchema(this.subscribePassThruField, "");
        }
        Tuple tuple = schema.createTuple();

        // Set the fields
        tuple.setString(COMMAND_FIELD_NAME, "subscribe");
        tuple.setString(SYMBOL_FIELD_NAME, symbol);
        tuple.setString(SUBSCRIPTION_TYPE_FIELD_NAME, ExegyInputManager.getSubscriptionTypeString(isLevelOne));
        tuple.setString(CONTAINER_TYPE_NAME, ExegyInputManager.getContainerTypeString(isEquity));
        tuple.setBoolean(AGGREGATED_FIELD_NAME, isAggregated);

        // Only set if this is not an equity
        if (!isEquity) {
            tuple.setBoolean(IMPLIED_FIELD_NAME, includeImplied);
        }
        tuple.setInt(MAX_QUOTE_RATE_FIELD_NAME, maxQuoteRate);
        
        // The pass-thru value is written only when the schema has the PassThru field, so the
        // argument is ignored otherwise.
        if (schema.hasField(SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME)) {
            tuple.setField(SUBSCRIBE_INPUT_PASS_THRU_FIELD_NAME, passThru);
        }

        return tuple;
    }
    
    /**
     * Subscribes two equities and one commodity for level one, waits five seconds, flips each
     * tuple's command to unsubscribe, and waits again.
     */
    private void levelOneSubscriptionTest() throws Exception
    {
        // Create some subscription tuples
        final boolean EQUITY = true;
        final boolean COMMODITY = false;
        Tuple[] subscriptionTuples = new Tuple[] { createLevelOneSubscriptionTuple("US::AAPL", EQUITY, null, 0),
                                                   createLevelOneSubscriptionTuple("US::IBM", EQUITY, null, 0),
                                                   createLevelOneSubscriptionTuple("US:CY:NQU0", COMMODITY, null, 0)
                                                 };
        // Subscribe the tuples
        for (Tuple tuple : subscriptionTuples)
        {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Subscribe tuple: %s", tuple.toString(true)));
            }
            processTuple(this.subscribeInputPortNumber, tuple);
        }

        // Pause for a bit to let some updates come in
        Thread.sleep(5000);

        // Unsubscribe the tuples
        for (Tuple tuple : subscriptionTuples) {
            tuple.setString(0, "unsubscribe");
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Subscribe tuple: %s", tuple.toString(true)));
            }
            processTuple(this.subscribeInputPortNumber, tuple);
        }

        // Pause again for a bit to let some updates come in
        Thread.sleep(5000);

    }

    /**
     * Sends the same equity subscription four times, twice back to back, then once more after a
     * pause, before unsubscribing.
     */
    private void levelOneEquitySnapshotTest() throws Exception
    {
        // Create a subscription tuple
        String symbol = "US::AAPL";
        Tuple tuple = createLevelOneSubscriptionTuple(symbol, true, null, 0);

        // Subscribe the tuple
        logger.info(String.format("Subscribing to '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);

        // Requesting snapshot of this symbol
        logger.info(String.format("Requesting snapshot of '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);

        // Requesting it right away again
        logger.info(String.format("Requesting duplicate snapshot of '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);
        Thread.sleep(1000);

        // Requesting it again after a pause
        logger.info(String.format("Requesting snapshot of '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);

        // Pause for a bit to let some updates come in
        Thread.sleep(5000);

        // Unsubscribe the tuple
        tuple.setString(0, "unsubscribe");
        logger.info(String.format("Unsubscribing from '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);
        Thread.sleep(2000);
    }

    /**
     * Same sequence as the equity snapshot test, for a commodity symbol.
     */
    private void levelOneCommoditySnapshotTest() throws Exception
    {
        // Create a subscription tuple
        String symbol = "US:CY:NQU0";
        Tuple tuple = createLevelOneSubscriptionTuple(symbol, false, null, 0);

        // Subscribe the tuple
        logger.info(String.format("Subscribing to '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);

        // Requesting snapshot of this symbol
        logger.info(String.format("Requesting snapshot of '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);

        // Requesting it right away again
        logger.info(String.format("Requesting duplicate snapshot of '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);
        Thread.sleep(1000);

        // Requesting it again after a pause
        logger.info(String.format("Requesting snapshot of '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);

        // Pause for a bit to let some updates come in
        Thread.sleep(5000);

        // Unsubscribe the tuple
        tuple.setString(0, "unsubscribe");
        logger.info(String.format("Unsubscribing from '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);
        Thread.sleep(2000);
    }

    /**
     * Subscribes price books for every combination of the flags: equities aggregated and not, and
     * commodities across aggregated and implied, then unsubscribes all.
     */
    private void priceBookSubscriptionTest() throws Exception
    {
        // Create some subscription tuples
        final boolean EQUITY = true;
        final boolean COMMODITY = false;
        Tuple[] subscriptionTuples = new Tuple[] {
            createPriceBookSubscriptionTuple("US:\\U:IBM", EQUITY, false, null, 0),
            createPriceBookSubscriptionTuple("US:\\U:IBM", EQUITY, true, null, 0),
            createPriceBookSubscriptionTuple("US:CY:NQU0", COMMODITY, false, false, null, 0),
            createPriceBookSubscriptionTuple("US:CY:NQU0", COMMODITY, true, false, null, 0),
            createPriceBookSubscriptionTuple("US:CY:NQU0", COMMODITY, false, true, null, 0),
            createPriceBookSubscriptionTuple("US:CY:NQU0", COMMODITY, true, true, null, 0)
        };

        // Subscribe the tuples
        for (Tuple tuple : subscriptionTuples)
        {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Subscribe tuple: %s", tuple.toString(true)));
            }
            processTuple(this.subscribeInputPortNumber, tuple);
        }

        // Pause for a bit to let some updates come in
        Thread.sleep(5000);

        // Unsubscribe the tuples
        for (Tuple tuple : subscriptionTuples) {
            tuple.setString(0, "unsubscribe");
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Subscribe tuple: %s", tuple.toString(true)));
            }
            processTuple(this.subscribeInputPortNumber, tuple);
        }

        // Pause again for a bit to let some updates come in
        Thread.sleep(5000);
    }

    /**
     * Subscribes one price book, waits, repeats the subscription twice back to back, then
     * unsubscribes.
     */
    private void priceBookSnapshotTest(String symbol, boolean isEquity) throws Exception
    {
        // Create a subscription tuple
        Tuple tuple = createPriceBookSubscriptionTuple(symbol, isEquity, false, null, 0);

        // Subscribe the tuple
        logger.info(String.format("Subscribing to: %s", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);
        Thread.sleep(5000);

        // Requesting snapshot of this symbol
        logger.info(String.format("Requesting snapshot of '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);

        // Requesting it right away again
        logger.info(String.format("Requesting duplicate snapshot of '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);
        Thread.sleep(1000);

        // Unsubscribe the tuple
        tuple.setString(0, "unsubscribe");
        logger.info(String.format("Unsubscribing from '%s'", symbol));
        processTuple(this.subscribeInputPortNumber, tuple);
        Thread.sleep(1000);
    }
    

    /**
     * Filled in the static initializer below; keyListDefinitionSaveTest sends the symbols stored
     * under the given key.
     */
    static final Map<String, String[]> keyDefinitionMap = new HashMap<String, String[]>();

    private static final String BASKET_KEY1 = "XX:BX:UNITTESTA";
    private static final String BASKET_KEY2 = "XX:BX:UNITTESTB";
    private static final String BASKET_BAD_KEY = "MY:BAD:KEY";
    
    /**
     * A null key falls back to the first test key; the tuple is filled positionally with "save",
     * the key and the mapped symbols.
     */
    private void keyListDefinitionSaveTest(String key) throws Exception
    {
        Tuple tuple = createExpectedKeyListDefinitionSchema("").createTuple();
        
        key = (key != null) ? key : KEY_LIST_DEFINITION_KEY1;
        
        // Run a test save
        int index = 0;
        tuple.setString(index++, "save");
        tuple.setString(index++, key);
        tuple.setList(index++, Arrays.asList(keyDefinitionMap.get(key)));

        processTuple(this.keyListDefinitionInputPortNumber, tuple);
    }

    /**
     * Only command and key are set; the values list stays unset for a refresh.
     */
    private void keyListDefinitionRefreshTest(String key) throws Exception
    {
        Tuple tuple = createExpectedKeyListDefinitionSchema("").createTuple();
        
        key = (key != null) ? key : KEY_LIST_DEFINITION_KEY1;
        
        // Run a test refresh
        int index = 0;
        tuple.setString(index++, "refresh");
        tuple.setString(index++, key);
        processTuple(this.keyListDefinitionInputPortNumber, tuple);
    }

    /**
     * Each basket helper fills command and key positionally and sends on the basket input port; a
     * null key falls back to the first basket key.
     */
    private void basketRefreshTest(String key) throws Exception
    {
        logger.info(String.format("Refreshing basket '%s'", key));
        Tuple tuple = createExpectedBasketInputSchema(null, "").createTuple();
        key = (key != null) ? key : BASKET_KEY1;

        int index = 0;
        tuple.setString(index++, "refresh");
        tuple.setString(index++, key);
        processTuple(this.basketInputPortNumber, tuple);
    }

    private void basketSubscribeTest(String key) throws Exception
    {
        logger.info(String.format("Subscribing to basket '%s'", key));

        Tuple tuple = createExpectedBasketInputSchema(null, "").createTuple();
        key = (key != null) ? key : BASKET_KEY1;

        int index = 0;
        tuple.setString(index++, "subscribe");
        tuple.setString(index++, key);
        processTuple(this.basketInputPortNumber, tuple);
    }

    private void basketSubscribeNavTest(String key) throws Exception
    {
        logger.info(String.format("Subscribing to nav basket '%s'", key));

        Tuple tuple = createExpectedBasketInputSchema(null, "").createTuple();
        key = (key != null) ? key : BASKET_KEY1;

        int index = 0;
        tuple.setString(index++, "subscribeNav");
        tuple.setString(index++, key);
        processTuple(this.basketInputPortNumber, tuple);
    }

    private void basketUnsubscribeNavTest(String key) throws Exception
    {
        logger.info(String.format("Unsbscribing from nav basket '%s'", key));
        Tuple tuple = createExpectedBasketInputSchema(null, "").createTuple();
        key = (key != null) ? key : BASKET_KEY1;
        int index = 0;
        tuple.setString(index++, "unsubscribeNav");
        tuple.setString(index++, key);
        processTuple(this.basketInputPortNumber, tuple);
    }

    private void basketSaveTest(String key) throws Exception
    {
        Tuple tuple = createExpectedBasketInputSchema(null, "").createTuple();
        key = (key != null) ? key : BASKET_KEY1;
        // The first basket key gets a single constituent; every other key, including the bad one,
        // gets two.
        String[] constituants = (key.equals(BASKET_KEY1)) ? new String[] { SYMBOL_BOEING } : new String[] { SYMBOL_FORD, SYMBOL_IBM };
        logger.info(String.format("Saving basket '%s' with constituents [%s]", key, Util.join(", ", constituants)));

        // Run a test save
        int index = 0;
        tuple.setString(index++, "save");
        tuple.setString(index++, key);
        // Divisor 1.0 and cash position 1.23 fill indexes 2 and 3 of the basket input.
        tuple.setDouble(index++, 1.0);
        tuple.setDouble(index++, 1.23);
        tuple.setList(index++, createConstituentTuples(constituants));

        processTuple(this.basketInputPortNumber, tuple);
    }

    /**
     * Weights count up from 1 in symbol order, so two symbols get weights 1 and 2.
     */
    private List<Tuple> createConstituentTuples(String[] symbols) throws TupleException
    {
        List<Tuple> tuples = new LinkedList<Tuple>();
        int weight = 1;
        for (String symbol : symbols)
        {
            Tuple tuple = this.createConstituentTuple();
            tuple.setString(0, symbol);
            tuple.setInt(1, weight++);
            tuples.add(tuple);
        }

        return tuples;
    }

    private void basketDeleteTest(String key) throws Exception
    {
        logger.info(String.format("Deleting basket '%s'", key));

        Tuple tuple = createExpectedBasketInputSchema(null, "").createTuple();
        key = (key != null) ? key : BASKET_KEY1;

        int index = 0;
        tuple.setString(index++, "delete");
        tuple.setString(index++, key);

        processTuple(this.basketInputPortNumber, tuple);
    }

    /**
     * Only the command is set, with no key.
     */
    private void basketSubscribeAllTest() throws Exception
    {
        logger.info(String.format("Subsctibing to all baskets"));

        Tuple tuple = createExpectedBasketInputSchema(null, "").createTuple();

        int index = 0;
        tuple.setString(index++, "subscribeAll");

        processTuple(this.basketInputPortNumber, tuple);
    }

    private void basketUnsubscribeTest(String key) throws Exception
    {
        logger.info(String.format("Unsubscribing from basket '%s'", key));

        Tuple tuple = createExpectedBasketInputSchema(null, "").createTuple();
        key = (key != null) ? key : BASKET_KEY1;

        int index = 0;
        tuple.setString(index++, "unsubscribe");
        tuple.setString(index++, key);
        processTuple(this.basketInputPortNumber, tuple);
    }

    /**
     * Symbol and price go in positionally at indexes 0 and 1 and are sent on the halted price
     * port.
     */
    private void setHaltedPriceTest(String symbol, double price) throws Exception
    {
        logger.info(String.format("Setting halted price of '%s' to %f", symbol, price));
        Tuple tuple = createExpectedHaltedPriceInputSchema("").createTuple();
        int index = 0;
        tuple.setString(index++, symbol);
        tuple.setDouble(index++, price);
        processTuple(this.setHaltedPriceInputPortNumber, tuple);
    }
    
    /**
     * Subscribes three level one symbols, suspends and resumes through the manager with one-second
     * gaps, then unsubscribes them.
     */
    private void suspendResumeTest() throws Exception 
    {
        // Create some subscription tuples
        final boolean EQUITY = true;
        final boolean COMMODITY = false;
        Tuple[] subscriptionTuples = new Tuple[] { createLevelOneSubscriptionTuple("US::AAPL", EQUITY, null, 0),
                                                   createLevelOneSubscriptionTuple("US::IBM", EQUITY, null, 0),
                                                   createLevelOneSubscriptionTuple("US:CY:NQU0", COMMODITY, null, 0)
                                                 };
        // Subscribe the tuples
        for (Tuple tuple : subscriptionTuples)
        {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Subscribe tuple: %s", tuple.toString(true)));
            }
            processTuple(this.subscribeInputPortNumber, tuple);
        }

        // Wait a bit then suspend and resume
        Thread.sleep(1000);
        this.suspend();
        Thread.sleep(1000);
        this.resumed();
        Thread.sleep(1000);

        // Unsubscribe the tuples
        for (Tuple tuple : subscriptionTuples) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Subscribe tuple: %s", tuple.toString(true)));
            }
            tuple.setString(0, "unsubscribe");
            processTuple(this.subscribeInputPortNumber, tuple);
        }
    }

    // Set to true for direct standalone execution only, not with tooling
    private boolean debugging = false;
    
    public boolean isDebugging() {
        return this.debugging;
    }

    private boolean stopDebugging = false;

    public boolean isStopDebugging() {
        return stopDebugging;
    }

    // Flag to suppress sendOutput messages when debugging
    private boolean suppressSendOutputMessagesWhenDebugging = false;

    // Flag to print out multi-line messages for debugging
    private boolean multiLineSentOutputTupleMessges = false;
    
    // Static initializer for debugging key list definition
    static {
        // Each test key maps to a fixed list of symbols; the bad key maps to one symbol so its
        // save still carries values.
        keyDefinitionMap.put(KEY_LIST_DEFINITION_KEY1, new String[] { SYMBOL_BOEING });
        keyDefinitionMap.put(KEY_LIST_DEFINITION_KEY2, new String[] { SYMBOL_BOEING, SYMBOL_FORD });
        keyDefinitionMap.put(KEY_LIST_DEFINITION_BAD_KEY, new String[] { SYMBOL_IBM });
    }

    /**
     * Configures options, assigns the level one and price level schemas directly because typecheck
     * reads them, then runs typecheck, init and resumed before the scripted tests. Any throwable
     * prints its stack and exits with status 1.
     */
    public static void main(String[] args) {
        // Quick unit tests, run as plain Java
        
        ExegyInputAdapter adapter = null;
        try {
            // Create an instance to work with
            adapter = new ExegyInputAdapter();
            adapter.debugging = true;

            // Set initial basic values for operation of the adapter
            adapter.setBookDepth(1);
            adapter.setServerAddress("203.0.113.10");
            adapter.setUsername("<username>");
            adapter.setPassword("<password>");
            adapter.setConnectOnStartup(true);
            adapter.setEnableBaskets(true);
            adapter.setDumpDictionaryOnStartup(false);

            // These schemas must be set before typecheck, which copies their fields when building
            // the level one and price book outputs.
            adapter.levelOneEquitySchema = createEquitySchema();
            adapter.levelOneCommoditySchema = createCommoditySchema();
            
            adapter.priceLevelSchema = createPriceLevelSchema();

            adapter.setThrottleSubscriptions(true);
            // Throttling is on, so a rate within 1..10000 is required for typecheck to pass.
            adapter.setThrottleSubscriptionsPerSecond(100);
            adapter.setAddPerformanceTrace(true);
            adapter.setIncludeReceiptNanotime(true);
            adapter.setIncludeTickerPlantLatency(true);

            adapter.setLogLevel(Operator.LogLevel.DEBUG);
            adapter.setRefreshOnly(false);

            // Check values and start the adapter
            adapter.typecheck();
            adapter.init();
            adapter.resumed();
            
            // Initialize states
            boolean isLevelOne = false;
            boolean isEquity = true;

            boolean isAggregated = false;
            boolean includeImplied = false;
            
            // Admin Tests
            adapter.adminTest();
            
            // Subscription tests
            adapter.levelOneSubscriptionTest();
            adapter.levelOneEquitySnapshotTest();
            adapter.levelOneCommoditySnapshotTest();

            adapter.priceBookSubscriptionTest();
            adapter.priceBookSnapshotTest("US:\\U:IBM", true);
            adapter.priceBookSnapshotTest("US:CY:NQU0", false);

            // Key list tests
            adapter.keyListDefinitionSaveTest("XX:UX:TESTLISTA");
            adapter.keyListDefinitionSaveTest("XX:UX:TESTLISTB");
            adapter.keyListDefinitionSaveTest("MY:BAD:KEY");
            Thread.sleep(1000);
            adapter.keyListDefinitionRefreshTest("XX:UX:TESTLISTA");
            adapter.keyListDefinitionRefreshTest("XX:UX:TESTLISTB");
            adapter.keyListDefinitionRefreshTest("MY:BAD:KEY");
            
            // Basket tests
            adapter.basketSaveTest("MY:BAD:KEY");
            adapter.basketSaveTest(BASKET_KEY1);
            adapter.basketSaveTest(BASKET_KEY2);
            Thread.sleep(1000);
            adapter.basketSubscribeTest("MY:BAD:KEY");
            adapter.basketSubscribeTest(BASKET_KEY1);
            adapter.basketSubscribeTest(BASKET_KEY2);
            Thread.sleep(1000);
            adapter.basketRefreshTest("MY:BAD:KEY");
            adapter.basketRefreshTest(BASKET_KEY1);
            adapter.basketRefreshTest(BASKET_KEY2);
            Thread.sleep(1000);
            adapter.basketUnsubscribeTest("MY:BAD:KEY");
            adapter.basketUnsubscribeTest(BASKET_KEY1);
            adapter.basketUnsubscribeTest(BASKET_KEY2);
            Thread.sleep(1000);
            adapter.basketSubscribeNavTest("MY:BAD:KEY");
            adapter.basketSubscribeNavTest(BASKET_KEY1);
            adapter.basketSubscribeNavTest(BASKET_KEY2);
            Thread.sleep(1000);
            adapter.basketUnsubscribeNavTest("MY:BAD:KEY");
            adapter.basketUnsubscribeNavTest(BASKET_KEY1);
            adapter.basketUnsubscribeNavTest(BASKET_KEY2);
            Thread.sleep(1000);
            adapter.basketSubscribeAllTest();
            Thread.sleep(1000);
            // Deletes every test basket, then saves the second again so a basket exists for the
            // halted price updates.
            adapter.basketDeleteTest("MY:BAD:KEY");
            adapter.basketDeleteTest(BASKET_KEY1);
            adapter.basketDeleteTest(BASKET_KEY2);
            Thread.sleep(1000);
            adapter.basketSaveTest(BASKET_KEY2);
            Thread.sleep(1000);
            // The halted price values are arbitrary, set twice for one symbol to exercise a repeat
            // update.
            adapter.setHaltedPriceTest(SYMBOL_BOEING, 75.71 /* arbitrary */);
            Thread.sleep(1000);
            adapter.setHaltedPriceTest(SYMBOL_IBM, 75.72 /* arbitrary */);
            adapter.setHaltedPriceTest(SYMBOL_IBM, 75.73 /* arbitrary */);

            // Suspend and resume processing
            adapter.suspendResumeTest();
            
            // Wait 10 seconds
            Thread.sleep(10000);

            // Shutdown the adapter
            adapter.shutdown();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            System.exit(1);
        }

        // Exits with status 0 when the tests finished without an exception.
        System.exit(0);
    }
}
