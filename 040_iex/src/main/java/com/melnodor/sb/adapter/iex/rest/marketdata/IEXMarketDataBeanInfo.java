/*
 * Describes the IEX Market Data operator's configurable properties. It takes the descriptors from
 * the parent bean info and inserts five optional entries, one per market data port, after the
 * first three inherited ones. The property names follow the JavaBeans naming convention, so
 * "enableHist" binds to setEnableHist and getEnableHist on IEXMarketData.
 */
package com.melnodor.sb.adapter.iex.rest.marketdata;

import com.melnodor.sb.adapter.iex.IEXBaseBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Bean Info class to holds the display names, descriptions, and default values for
 * the IEX Market Data operator parameters.
 */
@SuppressWarnings("PMD.ClassNamingConventions")
public class IEXMarketDataBeanInfo extends IEXBaseBeanInfo {

    public static final String ENABLE_HIST_DISPLAY_NAME =
        "Enable History";
    public static final String ENABLE_HIST_DESCRIPTION =
        "If checked the History port to will be enable for querying of history data.";
    /**
     * This name must stay in step with the setEnableHist and getEnableHist accessor names in
     * IEXMarketData; the other property names below pair with their accessors the same way.
     */
    public static final String ENABLE_HIST_PROPERTY_NAME = "enableHist";

    public static final String ENABLE_TOPS_DISPLAY_NAME =
        "Enable TOPS";
    public static final String ENABLE_TOPS_DESCRIPTION =
        "If checked the TOPS port to will be enable for querying of TOPS data.";
    public static final String ENABLE_TOPS_PROPERTY_NAME = "enableTOPS";

    public static final String ENABLE_BOOK_DISPLAY_NAME =
        "Enable Book";
    public static final String ENABLE_BOOK_DESCRIPTION =
        "If checked the Book port to will be enable for querying of Book data.";
    public static final String ENABLE_BOOK_PROPERTY_NAME = "enableBook";

    public static final String ENABLE_DEEP_DISPLAY_NAME =
        "Enable Deep";
    public static final String ENABLE_DEEP_DESCRIPTION =
        "If checked the Deep port to will be enable for querying of Deep data.";
    public static final String ENABLE_DEEP_PROPERTY_NAME = "enableDeep";

    public static final String ENABLE_MARKET_VOLUME_DISPLAY_NAME =
        "Enable Market Volume";
    public static final String ENABLE_MARKET_VOLUME_DESCRIPTION =
        "If checked the Market Volume port to will be enable for querying of Market Volume data.";
    public static final String ENABLE_MARKET_VOLUME_PROPERTY_NAME = "enableMarketVolume";

    @Override
    protected Class<?> getBeanInfoClass() {
        // The descriptors below are resolved against IEXMarketData, the class whose enable
        // accessors they name.
        return IEXMarketData.class;
    }

    /**
     * Each new descriptor is inserted at index 3, which pushes earlier insertions back. Adding
     * them in reverse order therefore leaves Hist, TOPS, Book, Deep and Market Volume at indexes 3
     * to 7 in that order, followed by the rest of the inherited entries. ArrayList.add throws
     * IndexOutOfBoundsException if the parent supplies fewer than three descriptors.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // copying parent bean info
        final ArrayList<SBPropertyDescriptor> p =
            new ArrayList<>(Arrays.asList(super.getPropertyDescriptorsChecked()));
        
        // Market Volume port
        p.add(3, new SBPropertyDescriptor(ENABLE_MARKET_VOLUME_PROPERTY_NAME, getBeanInfoClass())
                .displayName(ENABLE_MARKET_VOLUME_DISPLAY_NAME)
                .description(ENABLE_MARKET_VOLUME_DESCRIPTION)
                .optional());

        // Deep port
        p.add(3, new SBPropertyDescriptor(ENABLE_DEEP_PROPERTY_NAME, getBeanInfoClass())
                .displayName(ENABLE_DEEP_DISPLAY_NAME)
                .description(ENABLE_DEEP_DESCRIPTION)
                .optional());

        // Book port
        p.add(3, new SBPropertyDescriptor(ENABLE_BOOK_PROPERTY_NAME, getBeanInfoClass())
                .displayName(ENABLE_BOOK_DISPLAY_NAME)
                .description(ENABLE_BOOK_DESCRIPTION)
                .optional());

        // TOPS port
        p.add(3, new SBPropertyDescriptor(ENABLE_TOPS_PROPERTY_NAME, getBeanInfoClass())
                .displayName(ENABLE_TOPS_DISPLAY_NAME)
                .description(ENABLE_TOPS_DESCRIPTION)
                .optional());

        // Historical Data port
        p.add(3, new SBPropertyDescriptor(ENABLE_HIST_PROPERTY_NAME, getBeanInfoClass())
                .displayName(ENABLE_HIST_DISPLAY_NAME)
                .description(ENABLE_HIST_DESCRIPTION)
                .optional());

        // Passing a zero-length array lets toArray allocate an array of exactly the list's size.
        return p.toArray(new SBPropertyDescriptor[0]);
    }
}
