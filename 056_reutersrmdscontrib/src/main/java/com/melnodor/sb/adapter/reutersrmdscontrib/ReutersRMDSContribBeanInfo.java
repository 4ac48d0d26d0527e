/*
 * Describes the configurable properties of the ReutersRMDSContrib adapter operator for java.beans
 * introspection. The property-name constants are declared once and reused by
 * getPropertyDescriptors, which builds one descriptor per constant against
 * ReutersRMDSContrib.class. Each descriptor gets a display name, a description, an optional flag
 * and, for some, a UI tab. Descriptors are rebuilt on each call, and nothing is cached between
 * calls. Any failure during construction is reported, and null is returned in place of the array.
 */
package com.melnodor.sb.adapter.reutersrmdscontrib;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;
import com.melnodor.sb.util.Msg;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Each constant is the bean property name that a descriptor below is registered under; being
 * public, the constants let other classes refer to the same settings by name.
 */
public class ReutersRMDSContribBeanInfo extends SimpleBeanInfo {    
    /**
     * These five get no UIHints below, unlike the three groups that follow, each of which is
     * placed on its own tab.
     */
    public final static String DEFAULT_SERVICE_NAME_PROPERTY_NAME = "DefaultServiceName";
    public final static String REUTERS_MESSAGE_MODEL_PROPERTY_NAME = "ReutersMessageModel";
    public final static String RFA_CONFIGURATION_FILE_PROPERTY_NAME = "RFAConfigurationFile";
    public final static String RFA_SESSION_NAME_PROPERTY_NAME = "RFASessionName";
    public final static String LOG_LEVEL_PROPERTY_NAME = "LogLevel";

    /**
     * Placed on the DACS Properties tab; all three are optional.
     */
    public final static String USERNAME_PROPERTY_NAME = "Username";
    public final static String APPLICATION_ID_PROPERTY_NAME = "ApplicationId";
    public final static String POSITION_PROPERTY_NAME = "Position";

    /**
     * Placed on the Data Dictionaries tab; DownloadDataDictionaries is the only one of these four
     * not marked optional.
     */
    public final static String DOWNLOAD_DATA_DICTIONARES_PROPERTY_NAME = "DownloadDataDictionaries";
    public final static String DICTIONARY_DOWNLOAD_SERVICE_PROPERTY_NAME = "DictionaryDownloadService";
    public final static String FIELD_DICTIONARY_FILENAME_PROPERTY_NAME = "FieldDictionaryFilename";
    public final static String ENUM_DICTIONARY_FILENAME_PROPERTY_NAME = "EnumDictionaryFilename";

    /**
     * Placed on the Debugging tab, all optional; the filter constant maps to the string
     * MessageDisplayFilter, so code looking the property up must use that exact spelling.
     */
    public final static String DISPLAY_MESSAGES_SENT_PROPERTY_NAME = "DisplayMessagesSent";
    public final static String DISPLAY_MESSAGES_RECEIVED_PROPERTY_NAME = "DisplayMessagesReceived";
    public final static String MESSAGES_DISPLAY_FILTER_PROPERTY_NAME = "MessageDisplayFilter";

    public ReutersRMDSContribBeanInfo() { }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Each UIHints object is built once per call and shared by every descriptor on the same
        // tab.
        final UIHints dacsTab = UIHints.create().setTab("DACS Properties");
        final UIHints dataDictionariesTab = UIHints.create().setTab("Data Dictionaries");
        final UIHints debuggingTab = UIHints.create().setTab("Debugging");

        try {
            // The required properties are the ones without .optional(): the message model, the RFA
            // session name and the dictionary-download flag. The message model is limited to four
            // fixed labels, and the log level takes its choices from the Operator.LogLevel enum.
            // The three file properties use ResourceFilePropertyDescriptor rather than a plain
            // descriptor.
            SBPropertyDescriptor[] propertyDescriptors =
                new SBPropertyDescriptor[] {
                    new EnumPropertyDescriptor(REUTERS_MESSAGE_MODEL_PROPERTY_NAME, ReutersRMDSContrib.class,
                    		new String[] {"Market Price", "Market By Order", "Market By Price", "Market Maker"})
                        .displayName("Message Model")
                        .description("Thomson Reuters Message Model"),

                    new SBPropertyDescriptor(DEFAULT_SERVICE_NAME_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .displayName("Default Service Name")
                        .description("Default service name")
                        .optional(),

                    new ResourceFilePropertyDescriptor(RFA_CONFIGURATION_FILE_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .displayName("RFA Configuration File")
                        .description("Optional RFA configuration file imported into the Java preferences database during adapter start-up")
                        .optional(),

                    new SBPropertyDescriptor(RFA_SESSION_NAME_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .displayName("RFA Session Name")
                        .description("The RFA session name, including the namespace prefix (e.g., myNamespace::mySession)"),

                    new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, ReutersRMDSContrib.class, Operator.LogLevel.class)
                        .displayName("Log Level")
                        .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value")
                        .optional(),

                    new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .setUIHints(dacsTab)
                        .optional()
                        .displayName("Username")
                        .description("Userame for DACS authorization"),

                    new SBPropertyDescriptor(POSITION_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .setUIHints(dacsTab)
                        .optional()
                        .displayName("Position")
                        .description("Position for DACS authorization"),

                    new SBPropertyDescriptor(APPLICATION_ID_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .setUIHints(dacsTab)
                        .optional()
                        .displayName("Application ID")
                        .description("Application ID for DACS authorization"),

                    new SBPropertyDescriptor(DOWNLOAD_DATA_DICTIONARES_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .setUIHints(dataDictionariesTab)
                        .displayName("Download Data Dictionaries")
                        .description("Download data dictionaries from post provider"),

                    new SBPropertyDescriptor(DICTIONARY_DOWNLOAD_SERVICE_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .setUIHints(dataDictionariesTab)
                        .displayName("Dictionary Download Service")
                        .description("Thomson Reuters service to use for downloading data dictionaries")
                        .optional(),

                    new ResourceFilePropertyDescriptor(FIELD_DICTIONARY_FILENAME_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .setUIHints(dataDictionariesTab)
                        .displayName("Field Dictionary File")
                        .description("Thomson Reuters Data Model field dictionary file name, if not downloaded")
                        .optional(),

                    new ResourceFilePropertyDescriptor(ENUM_DICTIONARY_FILENAME_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .setUIHints(dataDictionariesTab)
                        .displayName("Enumeration Dictionary File")
                        .description("Thomson Reuters enumeration dictionary file name, if not downloaded")
                        .optional(),

                    new SBPropertyDescriptor(DISPLAY_MESSAGES_SENT_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .setUIHints(debuggingTab)
                        .optional()
                        .displayName("Display Messages Sent")
                        .description("Display Thomson Reuters messages sent"),

                    new SBPropertyDescriptor(DISPLAY_MESSAGES_RECEIVED_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .setUIHints(debuggingTab)
                        .optional()
                        .displayName("Display Messages Received")
                        .description("Display Thomson Reuters messages received"),

                    new SBPropertyDescriptor(MESSAGES_DISPLAY_FILTER_PROPERTY_NAME, ReutersRMDSContrib.class)
                        .setUIHints(debuggingTab)
                        .optional()
                        .displayName("Message Display Filter")
                        .description("Display messages matching message model filter, e.g., 'LOGIN|DICTIONARY|MARKET_PRICE'")
                };

            // An SBPropertyDescriptor array can be returned as PropertyDescriptor[] through array
            // covariance, since SBPropertyDescriptor is a PropertyDescriptor subtype.
            return propertyDescriptors;

        } catch (Exception exception) {
            // Any exception while building the descriptors is logged through Msg and its stack
            // trace is printed, so the failure is visible without escaping the introspection call.
            Msg.notice("StreamBase Reuters TREP-RT Publishing Adapter: Got exception, "
                    + exception.toString());
            exception.printStackTrace();
            // Under the java.beans convention, a null result means no explicit descriptors, so the
            // Introspector falls back to reflection over the class's getters and setters.
            return null;
        }
    }
}
