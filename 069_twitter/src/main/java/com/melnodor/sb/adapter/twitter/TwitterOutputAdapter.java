/*
 * Sends tweets, direct messages and retweets by passing each input tuple to a Twitter4jWrapper,
 * which also holds the credentials and the status-port setting that the getters and setters here
 * forward to. The adapter has one input port and, only when the status port is enabled, one output
 * port. typecheck checks that the input carries a String Command field, and init builds the logger
 * and the runtime status port. processTuple then reads Command on each tuple to pick the wrapper
 * call, and reports an unknown command through the wrapper's status message rather than throwing.
 */
package com.melnodor.sb.adapter.twitter;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;

import org.slf4j.Logger;

public class TwitterOutputAdapter extends OutputAdapter implements Parameterizable  {
    public static final long serialVersionUID = 1391628851561L;
    /**
     * Owns the credentials and the enable-status-port flag, so the port count, typecheck and init
     * all read that flag from here.
     */
    private Twitter4jWrapper twitter4jWrapper = new Twitter4jWrapper();
    private String displayName = "Twitter Output Adapter";
    private LogLevel logLevel = LogLevel.INFO;

    private Logger logger;
    /**
     * Index of the single optional output port, used both for the schema at typecheck and for the
     * runtime schema at init.
     */
    private static final int STATUS_PORT    = 0;

    public TwitterOutputAdapter() {
        super();
        // As a convenience set number of input/output ports
        setPortHints(1, 0);
        setDisplayName(displayName);
        setShortDisplayName(this.getClass().getSimpleName());
        setDisplayDescription("The Twitter Output Adapter allows a StreamBase "
                + "application to connect to the web service provided by Twitter, Inc. "
                + "to send Twitter status messages, commonly called tweets.");
    }

    @Override
    public PortCounts getPortCounts() {
        int numOutputPorts = 0;
        // The output count is 0 or 1, so enabling the status port changes this operator's port
        // count.
        if (twitter4jWrapper.getEnableStatusPort()) {
                numOutputPorts++;
        }

        return new PortCounts(1, numOutputPorts);
    }

    /**
     * The schema for the tweet/status update
     */
    private Schema createTweetSchema(String mainName) {
        return new Schema(mainName + "TweetSchema",
                new Schema.Field("Status", CompleteDataType.forString()),
                new Schema.Field("Longitude", CompleteDataType.forDouble()),
                new Schema.Field("Latitude", CompleteDataType.forDouble()),
                new Schema.Field("PlaceId", CompleteDataType.forString()),
                new Schema.Field("InReplyToStatusId", CompleteDataType.forLong()),
                new Schema.Field("PossiblySensitive", CompleteDataType.forBoolean()),
                new Schema.Field("DisplayCoordinates", CompleteDataType.forBoolean()));
    }

    /**
     * The schema for the direct/private message
     */
    private Schema createDirectMessageSchema(String mainName) {
        return new Schema(mainName + "DirectMessageSchema",
                new Schema.Field("ScreenName", CompleteDataType.forString()),
                new Schema.Field("Text", CompleteDataType.forString()));
    }

    /**
     * The schema for the control port which indicates which message to send
     */
    private Schema createControlSchema(String mainName) {
        return new Schema(mainName + "ControlSchema",
                new Schema.Field("Command", CompleteDataType.forString()),
                new Schema.Field("Tweet", CompleteDataType.forTuple(createTweetSchema(mainName))),
                new Schema.Field("DirectMessage", CompleteDataType.forTuple(createDirectMessageSchema(mainName))),
                new Schema.Field("RetweetId", CompleteDataType.forLong()));
    }

    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        // Proposed order is control, direct message, tweet; the control schema also embeds the
        // other two as the tuple fields Tweet and DirectMessage.
        return new Schema[] {
                createControlSchema(mainName),
                createDirectMessageSchema(mainName),
                createTweetSchema(mainName)
        };
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);

        if (twitter4jWrapper.getEnableStatusPort()) {
            // Gives the wrapper a status port only so its schema can be published here; init
            // replaces it with one built with the runtime schema.
            twitter4jWrapper.setStatusPort(new StatusPort(STATUS_PORT, this, logger, null, true, true));
            setOutputSchema(STATUS_PORT, twitter4jWrapper.getStatusPortSchema());
        }

        // The checks run in order so that each later call is safe: a null schema stops before
        // hasField, and a missing field stops before getFieldIndex. A Command field of any type
        // but String fails as well.
        if (null == getInputSchema(0) || false == (getInputSchema(0).hasField("Command"))
                || false == getInputSchema(0).getField(getInputSchema(0).getFieldIndex("Command")).getCompleteDataType().equals(CompleteDataType.forString())) {
            throw new TypecheckException(String.format(
                    "The control port schema must at least have a field named %s of type String",
                    "Command"));
        }
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // The logger must exist before the StatusPort below and before any tuple arrives, since
        // both the port and the wrapper take it from here; the log level is read only at this
        // point.
        logger = AdapterUtil.getLogger(this, this.getLogLevel());
        twitter4jWrapper.setLogger(logger);

        if (twitter4jWrapper.getEnableStatusPort()) {
            final StatusPort statusPort = new StatusPort(STATUS_PORT, this, logger, null, true, true);
            // Uses the schema resolved at runtime rather than the one proposed during typecheck.
            statusPort.setSchema(this.getRuntimeOutputSchema(STATUS_PORT));
            twitter4jWrapper.setStatusPort(statusPort);
        }
    }

    @Override
    public void processTuple(int port, Tuple tuple) throws StreamBaseException {
        final String TWEET_STATUS_CMD   = "Tweet";
        final String DIRECT_MSG         = "DirectMessage";
        final String RETWEET            = "Retweet";
        // cmd stays empty when the tuple is null, lacks Command, or has Command null, and an empty
        // command falls through to the error branch.
        String cmd = "";
        if (tuple != null && tuple.getSchema().hasField("Command") && !tuple.isNull("Command")) {
            cmd = tuple.getString("Command");
        }
        
        // Matching ignores case, so "RETWEET" or "retweet" both select the retweet branch; the
        // whole tuple is passed on and the wrapper reads the nested fields itself.
        if (cmd.toLowerCase().equals(TWEET_STATUS_CMD.toLowerCase())) {
            twitter4jWrapper.tweet(tuple);
        } else if (cmd.toLowerCase().equals(DIRECT_MSG.toLowerCase())) {
            twitter4jWrapper.directMessage(tuple);
        } else if (cmd.toLowerCase().equals(RETWEET.toLowerCase())) { 
            twitter4jWrapper.retweet(tuple);
        } else {
            final String msg = String.format(
                    "A command field value is required and must be one of %s, %s, or %s",
                    TWEET_STATUS_CMD, DIRECT_MSG, RETWEET);
            // A bad command does not throw, so processing goes on with the next tuple; the message
            // names all three valid commands.
            twitter4jWrapper.sendStatus("User Input", "Invalid", msg, true);
        }
    }

    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
                // Resources are looked up relative to this class's package.
                return this.getClass().getResource("twitter_24x24.png");
        case PALETTE_ICON_LARGE:
                return this.getClass().getResource("twitter_32x32.png");
        case PALETTE_ICON_SMALL:
                return this.getClass().getResource("twitter_16x16.png");
        default:
                // Any other icon type is unsupported
                return null;
        }        
    }
    
    /**
     * The credential properties live only in the wrapper; these accessors let the bean properties
     * reach them.
     */
    public String getConsumerKey() {
        return twitter4jWrapper.getConsumerKey();
    }

    public void setConsumerKey(String consumerKey) {
        twitter4jWrapper.setConsumerKey(consumerKey);
    }

    public String getConsumerSecret() {
        return twitter4jWrapper.getConsumerSecret();
    }

    public void setConsumerSecret(String consumerSecret) {
        twitter4jWrapper.setConsumerSecret(consumerSecret);
    }

    public String getAccessToken() {
        return twitter4jWrapper.getAccessToken();
    }

    public void setAccessToken(String accessToken) {
        twitter4jWrapper.setAccessToken(accessToken);
    }

    public String getAccessTokenSecret() {
        return twitter4jWrapper.getAccessTokenSecret();
    }

    public void setAccessTokenSecret(String accessTokenSecret) {
        twitter4jWrapper.setAccessTokenSecret(accessTokenSecret);
    }


    public boolean getEnableStatusPort() {
        return twitter4jWrapper.getEnableStatusPort();
    }

    public void setEnableStatusPort(boolean enableStatusPort) {
        twitter4jWrapper.setEnableStatusPort(enableStatusPort);
    }

    /**
     * Only read in init, so changing it afterwards does not change the existing logger.
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }    
}
