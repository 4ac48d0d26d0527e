// Stand-in for the FXall TCPI API's FxallMsg: the standard message codes of withdrawals, aborts and rejections
package com.fxall.constants;

public class FxallMsg {
    public int PRICE_NOT_AVAILABLE = 1;
    public int CREDIT_LIMIT_EXCEEDED = 2;
    public int MARKET_MOVED = 3;
    public int OUTSIDE_TRADING_HOURS = 4;
    public int DEAL_SIZE_TOO_LARGE = 5;
    public int OTHER = 99;

    /** The code's name, or null. */
    public static String name(int code) {
        for (java.lang.reflect.Field f : FxallMsg.class.getFields()) {
            try {
                if (f.getInt(new FxallMsg()) == code) {
                    return f.getName();
                }
            } catch (IllegalAccessException e) {
                // public fields only
            }
        }
        return null;
    }
}
