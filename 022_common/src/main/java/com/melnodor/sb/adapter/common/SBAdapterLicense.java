/*
 * Holds license-name strings as public compile-time constants, grouped by adapter family under
 * header comments; there is no state or behavior, so each value's exact text, including case,
 * spacing and plural endings, is the whole contract a caller sees.
 */
package com.melnodor.sb.adapter.common;

/**
 * Strings used for checking commercial adapter licenses when the adapter
 * starts up.
 */
public final class SBAdapterLicense {

    /**
     * 29West LBM License 
     */
    public static final String _29WEST_LBM_SUBSCRIBE       = "29West LBM subscribe";
    /**
     * Each field is a static final String set from a literal, so javac copies its value into every
     * class that reads it; an edited value reaches other modules only after they are recompiled
     * too.
     */
    public static final String _29WEST_LBM_PUBLISH         = "29West LBM publish";

    /**
     * ActivFeed Adapter license.
     */
    public static final String ACTIV_INPUT = "ActivFeed adapter";

    /**
     * Alpha EMAPI Adapter licenses
    */
    public static final String ALPHA_EMAPI_OE            = "Alpha EMAPI OE adapter";
    /**
     * Paired with the constant above: the two values share a prefix and differ only in the token
     * before "adapter".
     */
    public static final String ALPHA_EMAPI_MDF           = "Alpha EMAPI MDF adapter";

    /**
     * Bloomberg BPOD Adapter License .
    */
    public static final String BLOOMBERG_BPOD = "Bloomberg BPOD" ; 
    
    /**
     * Bloomberg BPipe  Adapter License .
    */
     public static final String BLOOMBERG_BPIPE = "Bloomberg Managed B-Pipe" ; 
     
    /**
     * Bloomberg  Adapter License .
    */
          public static final String BLOOMBERG_SERVERAPI = "Bloomberg Server API" ; 
          
     /**
      * Change Data Capture License .
     */
     public static final String CHANGE_DATA_CAPTURE = "Change Data Capture";
     
     /**
      * Comstock  Adapter License .
     */
     public static final String COMSTOCK = "Comstock adapter";
     
     
     /**
      * Sits between two commented groups with no header of its own, so neither surrounding header
      * describes it.
      */
     public static final String INTERACTIVE_DATA_PLUSFEED = "Interactive Data PlusFeed adapter";     
     
     /**
      * Deutchse Bank FX Adapter License .
     */
     public static final String DEUTSCHE_BANK_AUTOBAHN_FX = "Deutsche Bank AutobahnFX";
     
     /**
      * This value and the next extend the plain value above with a suffix, giving three distinct
      * strings in one family that must stay distinct for any text comparison to tell them apart.
      */
     public static final String DEUTSCHE_BANK_AUTOBAHN_FX_MARKET_DATA = "Deutsche Bank AutobahnFX Market Data";
    
     public static final String DEUTSCHE_BANK_AUTOBAHN_FX_TRADES = "Deutsche Bank AutobahnFX Trades";
     
     /**
      * Exegy Adapter License .
     */
     
     public static final String EXEGY = "Exegy adapter";
          

     /**
      * FTEN  Adapter License .
     */
     public static final String FTEN_SX2 = "FTEN SX2 adapter";
     
     /**
      * FXAll  Adapter License .
     */
     public static final String FXALL_TCCI = "FXall Relationship Trading adapter";
     /**
      * The customer and provider values each insert one word into the value above rather than
      * replacing it.
      */
     public static final String FXALL_CUSTOMER = "FXall Relationship Trading Customer adapter";
     public static final String FXALL_PROVIDER = "FXall Relationship Trading Provider adapter";
     
     /**
      * Digitec D3 Adapter License .
     */
     public static final String DIGITEC_D3 = "Digitec D3 Streaming";
          
     /**
      * Reuter's  Adapter License .
     */
     public static final String REUTERS_CONTRIBUTE = "Reuters contribute";
     
     /**
      * This group's three suffixes recur in the group below, where the values carry a longer
      * prefix, so each role has two separate strings.
      */
     public static final String REUTERS_DEALING_3000 = "Reuters Dealing 3000";
          
     public static final String REUTERS_PUBLISH = "Reuters publish";
          
     public static final String REUTERS_SUBSCRIBE = "Reuters subscribe";
     
     /**
      * Thomson Reuter's  Adapter License .
     */
     public static final String THOMSON_REUTERS_CONTRIBUTE = "Thomson Reuters contribute";
     
     /**
      * Same suffix as the matching entry in the group above; only the prefix differs.
      */
     public static final String THOMSON_REUTERS_DEALING_3000 = "Thomson Reuters Dealing 3000";
          
     public static final String THOMSON_REUTERS_PUBLISH = "Thomson Reuters publish";
          
     public static final String THOMSON_REUTERS_SUBSCRIBE = "Thomson Reuters subscribe";     
     
     /**
      * TIBCO FTL Adapter License .
     */
     public static final String TIBCO_FTL          =   "TIBCO StreamBase Adapter for TIBCO FTL";
     
     /**
      * HTTP Adapter License .
     */
     public static final String HTTP_INPUT = "HTTP reader adapter";
     
     /**
      * IBM WebSphere MQ Adapter License .
     */
     public static final String IBM_WEBSPHERE_MQ_INPUT = "IBM WebSphere MQ input adapter";
     /**
      * The input and output variants differ by a single word, the same pattern as the other
      * input/output pairs in this file.
      */
     public static final String IBM_WEBSPHERE_MQ_OUTPUT = "IBM WebSphere MQ output adapter";
     
     /**
      * IRC Adapter License .
     */
     public static final String IRC_INPUT = "IRC reader adapter";
     
     /**
      * POP3 Adapter License .
     */
     public static final String POP3_INPUT = "POP3 reader adapter";
     
     /**
      * SMTP Adapter License .
     */
     public static final String SMTP_INPUT = "SMTP reader adapter";
     
     /**
      * Wombat Adapter License .
     */
     public static final String WOMBAT_INPUT = "Wombat MAMA input adapter";
     public static final String WOMBAT_OUTPUT = "Wombat MAMA output adapter";

     /**
      * Lime Citrius Adapter License .
     */
     public static final String LIME_CITRIUS = "Lime Citrius adapter";
     
     /**
      * Morningstar Adapter License .
     */
     public static final String MORNINGSTAR = "Morningstar adapter";
     
     /**
      * TBF Adapter License .
     */
     public static final String TBF_INPUT = "TBF input";
     
     /**
      * Tervela Adapter License .
     */
     public static final String TERVELA_PUBLISH = "Tervela publish";
     public static final String TERVELA_SUBSCRIBE = "Tervela subscribe";
     
     /**
      * Tibco RV Adapter License .
     */
     public static final String TIBRV_PUBLISH = "Tibco Rendezvous publish";
     public static final String TIBRV_SUBSCRIBE = "Tibco Rendezvous subscribe";
     
     /**
      *  Twitter Adapter License
      */
     public static final String TWITTER = "Twitter adapter";
     
     /**
      *  Wall Street Systems Adapter License
      */
     public static final String WALL_STREET_SYSTEMS_INPUT = "Wall Street Systems input adapter";
     public static final String WALL_STREET_SYSTEMS_OUTPUT = "Wall Street Systems output adapter";

     /**
      *  BARX Adapter License 
      */
     public static final String BARCLAYS_BARX = "Barclays BARX adapter";
     
     /**
      *  BCS FIX Adapter License 
      */
     public static final String BCSFIX = "BCS FIX adapter";
     
     /**
      * The entries from here to the next header have no comment of their own; the block above them
      * describes only the single constant it precedes.
      */
     public static final String BBG_TRADEBOOX_FX_FIX = "Bloomberg Tradebook FIX adapter";
     public static final String BOVESPA = "Bovespa adapter";
     public static final String RAPTOR = "Raptor adapter";
     public static final String CURRENEX = "Currenex adapter";
     /**
      * Its value is the plain constant near the top of this family with " FIX" appended, making a
      * third distinct string there.
      */
     public static final String DEUTSCHE_BANK_AUTOBAHN_FX_FIX = "Deutsche Bank AutobahnFX FIX";
     public static final String EBS = "EBS adapter";
     public static final String GAIN_GTX_FIX = "Gain GTX FIX adapter";
     /**
      * The value is a short form that does not spell out the constant's name, so callers should
      * reference the constant rather than retype the text.
      */
     public static final String GOLDMANSACHSFIX = "GS adapter";
     public static final String UBSFIX = "UBS adapter";
     /**
      * The value ends in the plural "adapters", unlike most values here.
      */
     public static final String UBS_EQUITIES_FIX = "UBS Equities adapters";
     
     /**
      * FIX Based Adapter License 
     */
     public static final String FXALLFIX = "FXall adapter";
     public static final String LAVAFIX = "LavaFX adapter";
     public static final String FIX = "FIX adapter";
     /**
      * The value ends in "Input" with a capital letter, while other input entries use lowercase,
      * so any case-sensitive comparison needs the exact text.
      */
     public static final String TTFIX = "TT FIX Input";
     public static final String LIMEFIX = "Lime FIX adapter";
     public static final String NOMURAFX = "Nomura FX adapter";
     public static final String INTEGRALFXINSIDE = "Integral FX Inside adapter";
     /**
      * The value starts with digits, like the first constant in the class, whose Java name needs a
      * leading underscore because an identifier cannot begin with a digit; this constant avoids
      * that by using a different name.
      */
     public static final String SUPERSONIC = "360T SuperSonic TEX adapter";
     public static final String CITIFX = "CITI FX adapter";
     public static final String CITIFXOPTIONS = "CITI FX Options adapter";
     public static final String CME_ORDER_ROUTING = "CME Order Routing adapter";
     public static final String MORGANSTANLEYFIX = "Morgan Stanley adapter";
     public static final String HSBCFIX = "HSBC adapter";
     public static final String SAXOFIX = "Saxo FIX adapter";
     public static final String FXSPOTSTREAM_FIX = "FXSpotStream adapter";
     
     /**
      * UMDF FAST Adapter Engine License 
      */
     public static final String UMDFFAST  = "UMDF FAST input adapter";
     
     /**
      * Alternate FIX Engine License 
      */
     public static final String FIX_FLYER = "FIX Flyer engine";
     /**
      * Only the first two entries under this header end in "engine"; the rest end in "adapter" or
      * "adapters" even though they sit under the same header.
      */
     public static final String FIX_ANTENNA = "B2Bits Antenna engine";
     public static final String EBS_LIVE_XML = "EBS Live XML adapter";
     /**
      * Plural value, like the equities entry in the earlier group.
      */
     public static final String MARKET_FACTORY = "MarketFactory adapters";
     public static final String GAIN_GTX = "Gain GTX adapters";
     public static final String HOTSPOT_FX = "Hotspot FX adapter";
     public static final String HOTSPOT_ITCH = "Hotspot Itch adapter";
}
