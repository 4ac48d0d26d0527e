package com.melnodor.sb.adapter.mdp3;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides metadata describing configuration parameters for properties.
 */
public class MDP3BeanInfo extends SBSimpleBeanInfo {

    /**
     * The name of the Configuration File property, which is set to "configFile".
     */
    public static final String CONFIGFILE_PROPERTY_NAME = "configFile";
    
    /**
     * The display name of the Configuration File property, which is set to "Channel Config File".
     */
    public static final String CONFIGFILE_DISPLAY_NAME = "Channel Config File";
    
    /**
     * The name of the Template File property, which is set to "templateFile".
     */
    public static final String TEMPLATEFILE_PROPERTY_NAME = "templateFile";
    
    /**
     * The display name of the Template File property, which is set to "Message Templates File".
     */
    public static final String TEMPLATEFILE_DISPLAY_NAME = "Message Templates File";
    
    /**
     * The name of the Channel ID property, which is set to "channelID".
     */
    public static final String CHANNELID_PROPERTY_NAME = "channelID";
    
    /**
     * The name of the Market Data Type property, which is set to "mdtype".
     */
    public static final String MDTYPE_PROPERTY_NAME = "mdtype";
    
    /**
     * The name of the Subscribe To All Instruments property, which is set to "subscribeToAll".
     */
    public static final String SUBALL_PROPERTY_NAME = "subscribeToAll";
    
    /**
     * The name of the Subscription File property, which is set to "subscriptionFile".
     */
    public static final String SUBFILE_PROPERTY_NAME = "subscriptionFile";
    
    /**
     * The display name of the Subscription File property, which is set to "   Subscription File".
     */
    public static final String SUBFILE_DISPLAY_NAME = "   Subscription File";

    
    /**
     * The name of the Enable Sec Def property, which is set to "enableSecDef".
     */
    public static final String ENABLE_SEC_DEF_PROPERTY_NAME = "enableSecDef";
    /**
     * The display name of the Enable Sec Def property, which is set to "   Enable Sec Def".
     */
    public static final String ENABLE_SEC_DEF_DISPLAY_NAME = "   Enable Sec Def";

    /**
     * The name of the Connect On Startup property, which is set to "connectOnStartup".
     */
    public static final String CONNECT_PROPERTY_NAME = "connectOnStartup";
    
    /**
     * The name of the Gap Threshold property, which is set to "gapThreshold".
     */
    public static final String GAPTHRESHOLD_PROPERTY_NAME = "gapThreshold";
    
    /**
     * The name of the Incremental Queue Size property, which is set to "incrFeedQ".
     */
    public static final String INCRQSIZE_PROPERTY_NAME = "incrFeedQ";
    
    /**
     * The name of the Receive Buffer Size property, which is set to "rcvBuf".
     */
    public static final String RCVBUFSIZE_PROPERTY_NAME = "rcvBuf";
    
    /**
     * The name of the Replay Threads property, which is set to "replayThreads".
     */
    public static final String REPLAY_THREADS_PROPERTY_NAME = "replayThreads";
    
    /**
     * The name of the Max TCP Attempts property, which is set to "maxNumberOfTCPAttempts".
     */
    public static final String MAX_NUMBER_OF_TCP_ATTEMPTS_PROPERTY_NAME = "maxNumberOfTCPAttempts";
    
    /**
     * Must match the snapshotFeed accessors on MDP3, like the other property names here.
     */
    public static final String SNAPSHOT_FEED_PROPERTY_NAME = "snapshotFeed";
    
    /**
     * Must match the incrementalFeed accessors on MDP3.
     */
    public static final String INCREMENTAL_FEED_PROPERTY_NAME = "incrementalFeed";
    
    /**
     * The name of the Feed A network interface property, which is set to "feedAInterface".
     */
    public static final String FEEDAINTERFACE_PROPERTY_NAME = "feedAInterface";

    /**
     * The name of the Feed B network interface property, which is set to "feedBInterface".
     */
    public static final String FEEDBINTERFACE_PROPERTY_NAME = "feedBInterface";

    
    /**
     * The name of the User Name property, which is set to "userName".
     */
    public static final String USER_PROPERTY_NAME = "userName";
    
    /**
     * The name of the Password string, which is set to "password".
     */
    public static final String PWD_PROPERTY_NAME = "password";
    
    /**
     * The name of the Statistics output settings, which is set to "outputStatisticsEveryXSeconds".
     */
    public static final String OUTPUT_STATISTICS_EVERY_X_SECONCDS = "outputStatisticsEveryXSeconds";
    
    /**
     * The name of the Log Level property, which is set to "logLevel".
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";


    /**
     * Each property name must match a getter/setter pair on MDP3 under JavaBeans naming. A
     * mismatch surfaces as the IntrospectionException this method declares.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
        
        // Masks the password value wherever the property is displayed.
        UIHints passwordHints = UIHints.create().setMaskStringDisplay(true);
        
        // Defaults for both resource files come from the MDP3 field initializers; typecheck()
        // requires both to be set and readable.
        p.add(new ResourceFilePropertyDescriptor(CONFIGFILE_PROPERTY_NAME, MDP3.class)
                .displayName(CONFIGFILE_DISPLAY_NAME)
                .description("Location of the channel definition file (e.g.: ./config.xml)"));
        p.add(new ResourceFilePropertyDescriptor(TEMPLATEFILE_PROPERTY_NAME, MDP3.class)
                .displayName(TEMPLATEFILE_DISPLAY_NAME)
                .description("Location of the message templates file (e.g.: ./templates_FixBinary.xml)"));
        // Not optional: typecheck() rejects any value below 1.
        p.add(new SBPropertyDescriptor(CHANNELID_PROPERTY_NAME, MDP3.class)
        		.displayName("Channel ID")
        		.description("Numerical ID of the channel to which to connect"));
        p.add(new JavaEnumPropertyDescriptor(MDTYPE_PROPERTY_NAME, MDP3.class, MDP3.MDTYPE.class)
        		.displayName("Market Data Type")
        		.description("Type of data required -- Market By Order or Market By Price"));
        // Turning this off makes Subscription File and Enable Sec Def editable (see the
        // shouldEnable methods in MDP3).
        p.add(new SBPropertyDescriptor(SUBALL_PROPERTY_NAME, MDP3.class)
        		.displayName("Subscribe To All Instruments")
        		.description("Automatically subscribe to all instruments (otherwise the Subscription port must be used to make subscriptions)")
        		.optional());
        // The leading spaces are part of the display name, and typecheck() repeats the same text
        // in its error message.
        p.add(new ResourceFilePropertyDescriptor(SUBFILE_PROPERTY_NAME, MDP3.class)
                .displayName(SUBFILE_DISPLAY_NAME)
                .description("Name of the CSV file containing initial subscriptions; can be left blank").optional());
        p.add(new SBPropertyDescriptor(ENABLE_SEC_DEF_PROPERTY_NAME, MDP3.class)
                .displayName(ENABLE_SEC_DEF_DISPLAY_NAME)
                .description("If enabled the security definitions channel will be enabled on startup.").optional());
        p.add(new SBPropertyDescriptor(CONNECT_PROPERTY_NAME, MDP3.class)
        		.displayName("Connect At Startup")
        		.description("Whether to connect when application starts")
        		.optional());
        // For the numeric tuning properties below, 0 means the default named in each description;
        // MDP3 does not range-check them.
        p.add(new SBPropertyDescriptor(GAPTHRESHOLD_PROPERTY_NAME, MDP3.class)
                .displayName("Gap Threshold")
                .description("Number of out-of-sequence messages beyond which a replay is issued (0 to use default (5))")
        		.optional());
        p.add(new SBPropertyDescriptor(INCRQSIZE_PROPERTY_NAME, MDP3.class)
                .displayName("Incremental Queue Size")
                .description("Size of the message queue on incremental feeds (0 to use default (15000))")
        		.optional());
        p.add(new SBPropertyDescriptor(RCVBUFSIZE_PROPERTY_NAME, MDP3.class)
                .displayName("Receive Buffer Size")
                .description("Size of the receive buffer (0 to use default (4 * 1024 * 1024))")
        		.optional());
        // 0 disables TCP replay entirely, which also leaves Max TCP Attempts without effect.
        p.add(new SBPropertyDescriptor(REPLAY_THREADS_PROPERTY_NAME, MDP3.class)
                .displayName("Replay Threads")
                .description("The number of replay threads to use when requesting a TCP gap fill replay. If 0 no TCP replay will be done and Full Snapshot replays will always be used.")
        		.optional());
        p.add(new SBPropertyDescriptor(MAX_NUMBER_OF_TCP_ATTEMPTS_PROPERTY_NAME, MDP3.class)
                .displayName("Max TCP Attempts")
                .description("If Replay Threads is greater than 0, this value indicates how many TCP replay attempts are made before switching to a full snapshot replay. (0 to use default (3))")
        		.optional());
        p.add(new SBPropertyDescriptor(FEEDAINTERFACE_PROPERTY_NAME, MDP3.class)
                .displayName("Network Interface Name (Feed A)")
                .description("Name of the network interface to use for Feed A connections (leave blank to use default)")
        		.optional());
        p.add(new SBPropertyDescriptor(FEEDBINTERFACE_PROPERTY_NAME, MDP3.class)
                .displayName("Network Interface Name (Feed B)")
                .description("Name of the network interface to use for Feed B connections (leave blank to use default)")
        		.optional());
        // FeedAB appears in this list because both feeds share MDP3Feed, but typecheck() rejects
        // it for snapshots.
        p.add(new JavaEnumPropertyDescriptor(SNAPSHOT_FEED_PROPERTY_NAME, MDP3.class, MDP3.MDP3Feed.class)
        		.displayName("Snotshot Feed")
        		.description("Select which feed(s) will be used for snapshot data")       		
        		.optional());
        p.add(new JavaEnumPropertyDescriptor(INCREMENTAL_FEED_PROPERTY_NAME, MDP3.class, MDP3.MDP3Feed.class)
        		.displayName("Incremental Feed")
        		.description("Select which feed(s) will be used for incremental data")       		
        		.optional());
        // User name and password apply only to TCP replay, so they matter only when Replay Threads
        // is above 0.
        p.add(new SBPropertyDescriptor(USER_PROPERTY_NAME, MDP3.class)
                .displayName("User Name")
                .description("User name to use when using the TCP Replay feed")
        		.optional());
        p.add(new SBPropertyDescriptor(PWD_PROPERTY_NAME, MDP3.class)
                .displayName("Password")
                .description("Password to use when using the TCP Replay feed")
				.setUIHints(passwordHints)
				.optional());
        // 0 turns the periodic statistics message off.
        p.add(new SBPropertyDescriptor(OUTPUT_STATISTICS_EVERY_X_SECONCDS, MDP3.class)
                .displayName("Output Statistics Every X Seconds")
                .description("This option sets how often the incremental statistics message it output, a value of 0 disables the statistics output")
				.optional());
        // Applied to the operator's own logger in MDP3.init(); if that fails, the current
        // StreamBase level stays in effect.
        p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, MDP3.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description("Sets the log level used by the opersator. This setting operates independently of the top-level StreamBase log level value.")
                .optional());
        
        // The zero-length array lets toArray allocate one of the right size.
        return p.toArray(new SBPropertyDescriptor[0]);        
    }
}
