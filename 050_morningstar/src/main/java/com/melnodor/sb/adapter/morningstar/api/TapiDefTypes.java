package com.melnodor.sb.adapter.morningstar.api;

/**
 * Wire codes for message headers and fields. Each enum carries its numeric code, and its
 * valueOf(int) turns a received code back into a constant.
 */
public interface TapiDefTypes
{        /**
         * Message Type Defines the different message types available that are a
         * part of the message header. Message Types:
         */
    public enum TF_MSG_TYPE
    {
        /** Undefined */
        TF_MSG_TYPE_UNDEF(0),
        /** Tick data that has trade related information - price and volume */
        TF_MSG_TYPE_TRADE(1),
        /** Tick data that has quote related information - price and volume */
        TF_MSG_TYPE_QUOTE(2),
        /** Price recap data */
        TF_MSG_TYPE_RECAP(3),
        /** Administrative messages */
        TF_MSG_TYPE_ADMIN(4),
        /** Control messages */
        TF_MSG_TYPE_CONTROL(5),
        /** Static data - Static data of realtime data */
        TF_MSG_TYPE_STATIC(6),
        /**
         * Dynamic data - Dynamic data associated with realtime data updated
         * approximately once per day
         */
        TF_MSG_TYPE_DYNAMIC(7),
        /**
         * Other data - data feed specific: rarely updated data that doesn't fit
         * into static or dynamic categories
         */
        TF_MSG_TYPE_OTHERS(8),
        /** Close data: closing price, volume and open interest data */
        TF_MSG_TYPE_CLOSE(9),
        /** News data */
        TF_MSG_TYPE_NEWS(10),
        /** Chart data */
        TF_MSG_TYPE_CHART(13),;
        
        /**
         * Switch case labels must be constant expressions, so the codes are repeated here as ints.
         * A constant's value() cannot be used as a case label. Changing a code means editing both
         * its constructor argument and its int here.
         */
        private static final int UNDEF = 0;
        private static final int TRADE = 1;
        private static final int QUOTE = 2;
        private static final int RECAP = 3;
        private static final int ADMIN = 4;
        private static final int CONTROL = 5;
        private static final int STATIC = 6;
        private static final int DYNAMIC = 7;
        private static final int OTHERS = 8;
        private static final int CLOSE = 9;
        private static final int NEWS = 10;
        private static final int CHART = 13;
        
        
        /**
         * The constructor always overwrites this, so the initial 0 is never seen.
         */
        private int value = 0;
        private TF_MSG_TYPE (int value)
        {
            this.value = value;
        }
        
        public int value( ) { return this.value; }
        /**
         * This overloads the enum's built-in valueOf(String). Unknown codes such as 11, 12 or
         * negatives return TF_MSG_TYPE_UNDEF rather than throwing. A result of UNDEF therefore
         * does not tell an unknown code from a real 0.
         */
        public static TF_MSG_TYPE valueOf (int value)
        {
            switch (value)
            {
                case UNDEF:
                    return TF_MSG_TYPE_UNDEF;
                case TRADE:
                    return TF_MSG_TYPE_TRADE;
                case QUOTE:
                    return TF_MSG_TYPE_QUOTE;
                case RECAP:
                    return TF_MSG_TYPE_RECAP;
                case ADMIN:
                    return TF_MSG_TYPE_ADMIN;
                case CONTROL:
                    return TF_MSG_TYPE_CONTROL;
                case STATIC:
                    return TF_MSG_TYPE_STATIC;
                case DYNAMIC:
                    return TF_MSG_TYPE_DYNAMIC;
                case OTHERS:
                    return TF_MSG_TYPE_OTHERS;                
                case CLOSE:
                    return TF_MSG_TYPE_CLOSE;
                case NEWS:
                    return TF_MSG_TYPE_NEWS;
                case CHART:
                    return TF_MSG_TYPE_CHART;
                default:
                    return TF_MSG_TYPE_UNDEF;
            }
        }
    }

    /** Administrative Message Types */
    public enum TF_MSG_ADMIN_TYPE
    {
        TF_MSG_ADMIN_UNDEF(0),
        TF_MSG_ADMIN_ERROR(1),
        TF_MSG_ADMIN_TIME(2),
        TF_MSG_ADMIN_TOTALS(3),
        TF_MSG_ADMIN_RECONNECT(4),
        TF_MSG_ADMIN_SUBSCRIPTON(5),
        TF_MSG_FILETX_INFO(6),
        TF_MSG_ADMIN_LOGOUT(7),
        TF_MSG_ADMIN_NOTIFY(8),;
        
        /**
         * These repeat the constructor arguments for the case labels below, as in TF_MSG_TYPE.
         * Keep each in step with its constant.
         */
        private static final int UNDEF = 0;
        private static final int ERROR = 1;
        private static final int TIME = 2;
        private static final int TOTALS = 3;
        private static final int RECONNECT = 4;
        private static final int SUBSCRIPTION = 5;
        private static final int FILETX_INFO = 6;
        private static final int LOGOUT = 7;
        private static final int NOTIFY = 8;
        
        private int value = 0;
        private TF_MSG_ADMIN_TYPE (int value)
        {
            this.value = value;
        }
        
        public int value( ) { return this.value; }
        /**
         * Any code outside 0 to 8 gives TF_MSG_ADMIN_UNDEF, so callers get no error for an
         * unrecognized admin type.
         */
        public static TF_MSG_ADMIN_TYPE valueOf (int value)
        {
            switch (value)
            {
            case UNDEF:
                return TF_MSG_ADMIN_UNDEF;
            case ERROR:
                return TF_MSG_ADMIN_ERROR;
            case TIME:
                return TF_MSG_ADMIN_TIME;
            case TOTALS:
                return TF_MSG_ADMIN_TOTALS;
            case RECONNECT:
                return TF_MSG_ADMIN_RECONNECT;            
            case SUBSCRIPTION:
                return TF_MSG_ADMIN_SUBSCRIPTON;
            case FILETX_INFO:
                return TF_MSG_FILETX_INFO;
            case LOGOUT:
                return TF_MSG_ADMIN_LOGOUT;
            case NOTIFY:
                return TF_MSG_ADMIN_NOTIFY;
            default:
                return TF_MSG_ADMIN_UNDEF;
            }
        }
    }

    /** Security Types */
    public enum TF_SEC_TYPE
    {
        /** Undefined */
        TF_SEC_TYPE_UNDEF(0) ,
        /** Stock data point */
        TF_SEC_TYPE_STOCK(1),
        /** Option data point */
        TF_SEC_TYPE_OPTION(2),
        /** Future data point */
        TF_SEC_TYPE_FUTURE(3),
        /** Option on future data point */
        TF_SEC_TYPE_FUT_OPT(4),
        /** Spot data point */
        TF_SEC_TYPE_SPOT(5),
        /**
         * Specs data point
         */
        TF_SEC_TYPE_SPECS(6),
        /** Corporate Bond data point */    
        TF_SEC_TYPE_CORP_BOND(7),
        /** Mutual Fund data point */
        TF_SEC_TYPE_MUT_FUND(8),
        /** Goverment Bond data point */    
        TF_SEC_TYPE_GOV_BOND(9),
        /** Index data point */    
        TF_SEC_TYPE_INDEX(10),
        /** Municipal Bond data point */    
        TF_SEC_TYPE_MUN_BOND(11),
        /** News data */
        TF_SEC_TYPE_NEWS(12),
        /** Spread data */
        TF_SEC_TYPE_SPREAD(13),
        /** Statistic data */
        TF_SEC_TYPE_STAT(14),
        /** Money Market Fund data point */    
        TF_SEC_TYPE_MON_FUND(15),
        /** Other Bonds not in types 7, 9 or 11 */    
        TF_SEC_TYPE_UNSP_BOND(16),
        /** Certificate data point */
        TF_SEC_TYPE_CERTIFICATE(17),
        /** Warrant data point */
        TF_SEC_TYPE_WARRANT(18),
        /** Money Market data point */    
        TF_SEC_TYPE_MON_MKT(19),
        /** Forex data point */
        TF_SEC_TYPE_FOREX(20),;
        
        /**
         * These repeat the constructor arguments for the switch below and must change together
         * with them.
         */
        private static final int UNDEF = 0;
        private static final int STOCK = 1;
        private static final int OPTION = 2;
        private static final int FUTURE = 3;
        private static final int FUT_OPT = 4;
        private static final int SPOT = 5;
        private static final int SPECS = 6;
        private static final int CORP_BOND = 7;
        private static final int MUT_FUND = 8;
        private static final int GOV_BOND = 9;
        private static final int INDEX = 10;
        private static final int MUN_BOND = 11;
        private static final int NEWS = 12;
        private static final int SPREAD = 13;
        private static final int STAT = 14;
        private static final int MON_FUND = 15;
        private static final int UNSP_BOND = 16;
        private static final int CERTIFICATE = 17;
        private static final int WARRANT = 18;
        private static final int MON_MKT = 19;
        private static final int FOREX = 20;
        
        
        private int value = 0;
        private TF_SEC_TYPE (int value)
        {
            this.value = value;
        }
        
        public int value( ) { return this.value; }
        /**
         * Every code from 0 to 20 maps to its own constant. Anything else, including
         * negatives, gives TF_SEC_TYPE_UNDEF.
         */
        public static TF_SEC_TYPE valueOf (int value)
        {
            switch (value)
            {
            case UNDEF:
                return TF_SEC_TYPE_UNDEF;    
            case STOCK:
                return TF_SEC_TYPE_STOCK;    
            case OPTION:
                return TF_SEC_TYPE_OPTION;    
            case FUTURE:
                return TF_SEC_TYPE_FUTURE;    
            case FUT_OPT:
                return TF_SEC_TYPE_FUT_OPT;    
            case SPOT:
                return TF_SEC_TYPE_SPOT;    
            // valueOf(TF_SEC_TYPE_SPECS.value()) is valueOf(6), which returns TF_SEC_TYPE_SPECS,
            // so the round trip keeps the type.
            case SPECS:
                return TF_SEC_TYPE_SPECS;    
            case CORP_BOND:
                return TF_SEC_TYPE_CORP_BOND;    
            case MUT_FUND:
                return TF_SEC_TYPE_MUT_FUND;    
            case GOV_BOND:
                return TF_SEC_TYPE_GOV_BOND;    
            case INDEX:
                return TF_SEC_TYPE_INDEX;    
            case MUN_BOND:
                return TF_SEC_TYPE_MUN_BOND;    
            case NEWS:
                return TF_SEC_TYPE_NEWS;    
            case SPREAD:
                return TF_SEC_TYPE_SPREAD;    
            case STAT:
                return TF_SEC_TYPE_STAT;    
            case MON_FUND:
                return TF_SEC_TYPE_MON_FUND;    
            case UNSP_BOND:
                return TF_SEC_TYPE_UNSP_BOND;    
            case CERTIFICATE:
                return TF_SEC_TYPE_CERTIFICATE;    
            case WARRANT:
                return TF_SEC_TYPE_WARRANT;    
            case MON_MKT:
                return TF_SEC_TYPE_MON_MKT;    
            case FOREX:
                return TF_SEC_TYPE_FOREX;
            default:
                return TF_SEC_TYPE_UNDEF;    
            }
        }
        
    }

    /** Field/Sreen Format */
    public enum TF_VAL_TYPE
    {
        // these values are not continuous
        /** Undefined */
        TF_VAL_TYPE_UNDEF(0),
        /** Fixed point data */
        TF_VAL_TYPE_LFRAC (4),
        /** 64 bit integer values */    
        TF_VAL_TYPE_I64(5),
        /** 64 bit unsigned values */        
        TF_VAL_TYPE_U64(6),
        /** 32 bit long values. All long values */    
        TF_VAL_TYPE_LONG(7),
        /** Unsigned long values. File pos or unsigned long values */        
        TF_VAL_TYPE_ULONG(8),
        /** Snapper time formal value */        
        TF_VAL_TYPE_SNAPPER_TIME(9),
        /** Double values */        
        TF_VAL_TYPE_DOUBLE(10),
        /** Null terminated string values */        
        TF_VAL_TYPE_LPSTR(11),
        /** Obsolete replaced by LFRAC */        
        TF_VAL_TYPE_FRAC(12),
        /** News data */
        TF_VAL_TYPE_BINARY(13),
        /** Julian data value */        
        TF_VAL_TYPE_JULIAN(14),
        /** Null terminated string of up to 64 K characters */        
        TF_VAL_TYPE_LONG_STRING(15),;
        
        /**
         * Codes 1 to 3 have no constant here; valueOf handles them as literals.
         */
        private static final int UNDEF = 0;
        private static final int LFRAC = 4;
        private static final int I64 = 5;
        private static final int U64 = 6;
        private static final int LONG = 7;
        private static final int ULONG = 8;
        private static final int SNAPPER_TIME = 9;
        private static final int DOUBLE = 10;
        private static final int LPSTR = 11;
        private static final int FRAC = 12;
        private static final int BINARY = 13;
        private static final int JULIAN = 14;
        private static final int LONG_STRING = 15;
        
        private int value = 0;
        private TF_VAL_TYPE (int value)
        {
            this.value = value;
        }
        
        public int value( ) { return this.value; }
        /**
         * Codes 1 to 3, anything above 15 and anything below 0 map to TF_VAL_TYPE_UNDEF.
         * TF_VAL_TYPE_FRAC (12) is still decoded on its own, so code 12 stays distinct from
         * TF_VAL_TYPE_LFRAC (4).
         */
        public static TF_VAL_TYPE valueOf (int value)
        {
            switch (value)
            {
            case UNDEF:
            // These cases give the same result the default would. They only make the gap between 0
            // and 4 explicit in the switch.
            case 1:
            case 2:
            case 3:            
                return TF_VAL_TYPE_UNDEF;    
            case LFRAC:
                return TF_VAL_TYPE_LFRAC;
            case I64:
                return TF_VAL_TYPE_I64;
            case U64:
                return TF_VAL_TYPE_U64;
            case LONG:
                return TF_VAL_TYPE_LONG;
            case ULONG:
                return TF_VAL_TYPE_ULONG;
            case SNAPPER_TIME:
                return TF_VAL_TYPE_SNAPPER_TIME;
            case DOUBLE:
                return TF_VAL_TYPE_DOUBLE;
            case LPSTR:
                return TF_VAL_TYPE_LPSTR;
            case FRAC:
                return TF_VAL_TYPE_FRAC;
            case BINARY:
                return TF_VAL_TYPE_BINARY;
            case JULIAN:
                return TF_VAL_TYPE_JULIAN;
            case LONG_STRING:
                return TF_VAL_TYPE_LONG_STRING;    
            default:
                return TF_VAL_TYPE_UNDEF;
            }
        }
    }
}
