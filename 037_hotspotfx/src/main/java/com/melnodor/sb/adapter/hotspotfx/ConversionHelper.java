/*
 * Converts between the OrderType and SideType enums and their fixed string codes, and casts a
 * String array to a generic array. Each Translate pairs fromHotspot, which throws a checked
 * Exception naming the valid codes when it gets an unknown string, with toHotspot, which returns
 * null for any value it does not match, null included.
 */
package com.melnodor.sb.adapter.hotspotfx;

public class ConversionHelper {

    private ConversionHelper() {
    }

    public static <T> T[] arrayCast(String[] stringArray) {
        if (stringArray == null)
            return null;

        // The array built here has runtime class Object[], and its elements are the same String
        // references as the input, not copies. A null input returns null, and an empty input gives
        // an empty array.
        T[] ta = (T[]) new Object[stringArray.length];
        for (int i = 0; i < stringArray.length; i++) {
            ta[i] = (T) stringArray[i];
        }
        return ta;
    }

    public interface Translate<T> {
        T fromHotspot(String candidate) throws Exception;
        String toHotspot(T candidate);
    }

    public static Translate<OrderType> TX_ORDERTYPE = new Translate<OrderType>() {

        @Override
        public OrderType fromHotspot(String candidate) throws Exception {
            // The literal is the receiver of equals, so a null candidate does not fail here. It
            // falls through to the exception, which reports 'null'. Matching is case-sensitive, so
            // "s/l" is rejected.
            if ("S/L".equals(candidate)) return OrderType.StopLess;
            if ("T/P".equals(candidate)) return OrderType.TakeProfit;
            if ("OCO".equals(candidate)) return OrderType.OrderCancelsOrder;
            throw new Exception(
                "Invalid order type: '" + candidate + "', valid values are: 'S/L', 'T/P', and 'OCO'"
            );
        }

        @Override
        public String toHotspot(OrderType candidate) {
            // The constant is the receiver of equals, so a null candidate returns null without a
            // NullPointerException.
            if (OrderType.StopLess.equals(candidate)) return "S/L";
            if (OrderType.TakeProfit.equals(candidate)) return "T/P";
            if (OrderType.OrderCancelsOrder.equals(candidate)) return "OCO";
            return null;
        }
    };

    public static Translate<SideType> TX_SIDETYPE = new Translate<SideType>() {

        @Override
        public SideType fromHotspot(String candidate) throws Exception {
            // The match is exact, so "buy" or " Buy" throw the exception below.
            if ("Buy".equals(candidate)) return SideType.Buy;
            if ("Sell".equals(candidate)) return SideType.Sell;
            throw new Exception(
                "Invalid buy/sell type: '" + candidate + "', valid values are 'Buy' and 'Sell'"
            );
        }

        @Override
        public String toHotspot(SideType candidate) {
            if (SideType.Buy.equals(candidate)) return "Buy";
            if (SideType.Sell.equals(candidate)) return "Sell";
            return null;
        }
    };
}
