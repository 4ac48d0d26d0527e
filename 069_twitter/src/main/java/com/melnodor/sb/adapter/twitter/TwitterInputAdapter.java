/*
 * Connects a Twitter4jWrapper to a stream-processing operator with one input port for command
 * tuples, output port 0 for tweets, and one more output port for each enabled feature. Bean
 * properties hold the enable flags, the startup stream type, keywords and user ids, while the
 * credentials and the status-port flag are stored in the wrapper instead. typecheck gives the
 * enabled features consecutive port numbers and declares their schemas. init then hands the
 * runtime schemas, a logger and this adapter to the wrapper, and resume issues the configured
 * startup command through processTuple. processTuple maps each command name to a wrapper call, and
 * the public send methods route result tuples to the matching port.
 */
package com.melnodor.sb.adapter.twitter;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class TwitterInputAdapter extends InputAdapter implements Parameterizable {
	
	public static final long serialVersionUID = 1391457199678L;
	
    private static final int TWEET_PORT = 0;
    
    /**
     * Output port numbers for the optional features. Each starts at 1, and typecheck overwrites it
     * with the feature's position among the enabled ports, so a value is only meaningful while its
     * enable flag is true.
     */
    private int directMessagePortNumber = 1;
    private int usersPortNumber = 1;
    private int placesPortNumber = 1;
    private int friendshipsPortNumber = 1;
    private int trendsPortNumber = 1;
    private int rateLimitsStatusPortNumber = 1;
    private int statusPortNumber = 1;
    
    /**
     * Created in init from logLevel and shared with the wrapper and the StatusPort.
     */
    private Logger logger;
    private String displayName = "Twitter Input Adapter";
    
    /**
     * Receives every command dispatched by processTuple and also stores the credentials and the
     * status-port flag, so those bean properties read and write through it.
     */
    private Twitter4jWrapper twitter4jWrapper = new Twitter4jWrapper();
    
    //Configuration Properties
	private StartupTypeEnum startupType;
	/**
	 * Empty arrays by default, so the FILTER check in typecheck sees length 0 rather than null
	 * when nothing is configured.
	 */
	private String[] keywords = new String[0];
	private String[] userIds = new String[0];
	private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
	
	//Scalar Parameters
	boolean enableDirectMessages = false;
	boolean enableUsers = false;
	boolean enablePlaces = false;
	boolean enableFriendships = false;
	boolean enableTrends = false;
	boolean enableRateLimitsStatus = false;
	
	/** Create a new input adapter */
    @SuppressWarnings("deprecation")
    public TwitterInputAdapter() {
    	setPortHints(1,1);
    	setDisplayName(displayName);
    	// NONE has no case in the switch in resume, so no stream is opened until a command tuple
    	// arrives.
    	setStartupType(StartupTypeEnum.NONE);
        setShortDisplayName(this.getClass().getSimpleName());
        setDisplayDescription("The Twitter Input adapter connects a StreamBase application to the web service provided by Twitter, Inc. It can receive Twitter status messages and direct messages, commonly called tweets.");
        
        createControlSchema("");
    }
    
	/** {@inheritDoc} */
	public PortCounts getPortCounts() {
        // Starts at 1 for the tweet port, which is always present, and adds one per enabled
        // feature. For example, status port plus direct messages plus trends gives 4. This count
        // must match the ports typecheck assigns.
        int outputPorts = 1;
        if(twitter4jWrapper.getEnableStatusPort()){
        	outputPorts++;
        }
        if(enableDirectMessages){
        	outputPorts++;
        }
	    if(enablePlaces){
	    	outputPorts++;
	    }
	    if(enableUsers){
	    	outputPorts++;
	    }
	    if(enableFriendships){
	    	outputPorts++;
	    }
	    if(enableTrends){
	    	outputPorts++;
	    }
	    if(enableRateLimitsStatus){
	    	outputPorts++;
	    }
		return new PortCounts(1, outputPorts);
	}
	
    /**
     * Appends the suffix only when mainName is non-empty, so "Twitter" gives "TwitterFilterSchema"
     * while "" leaves the name empty. The other create*Schema methods follow the same naming rule.
     */
    public Schema createFilterSchema(String mainName){
    	//Build the schema for the "FILTER" command			
		Schema filterSchema = new Schema(mainName + (Util.isEmpty(mainName) ? "" : "FilterSchema"),
				new Schema.Field[]{
				  new Schema.Field("Count", CompleteDataType.forInt()),
	              new Schema.Field("UserIDs", CompleteDataType.forList(CompleteDataType.forLong())),
	              new Schema.Field("Keywords", CompleteDataType.forList(CompleteDataType.forString()))});
		return filterSchema;
    }
    
    /**
     * The GeoLocation field nests the wrapper's search-geolocation schema, built with the same
     * mainName.
     */
    public Schema createSearchTweetsSchema(String mainName){
    	//Build the schema for the "SEARCH TWEETS" command
		Schema searchSchema = new Schema(mainName + (Util.isEmpty(mainName) ? "" : "SearchTweetsSchema"),
				new Schema.Field[]{
				  new Schema.Field("SearchTerm", CompleteDataType.forString()),
				  new Schema.Field("Count", CompleteDataType.forInt()),
				  new Schema.Field("Since", CompleteDataType.forTimestamp()),
				  new Schema.Field("GeoLocation", CompleteDataType.forTuple(twitter4jWrapper.createSearchGeoLocationSchema(mainName)))});
		return searchSchema;
    }
    
    public Schema createSearchUsersSchema(String mainName){
    	//Build the schema for the "SEARCH USERS" command
		Schema searchSchema = new Schema(mainName + (Util.isEmpty(mainName) ? "" : "SearchUsersSchema"),
				new Schema.Field[]{
				  new Schema.Field("SearchTerm", CompleteDataType.forString())});
		return searchSchema;
    }
    
    public Schema createSearchPlacesSchema(String mainName){
    	//Build schema
		Schema searchSchema = new Schema(mainName + (Util.isEmpty(mainName) ? "" : "SearchPlacesSchema"),
				new Schema.Field[]{
				  new Schema.Field("Longitude", CompleteDataType.forDouble()),
				  new Schema.Field("Latitude", CompleteDataType.forDouble()),
				  new Schema.Field("IP", CompleteDataType.forString()),
				  new Schema.Field("Granularity", CompleteDataType.forString()),
				  new Schema.Field("Accuracy", CompleteDataType.forString())});
    	return searchSchema;
    }
    
    /**
     * Nests the wrapper's plain geolocation schema, not the search variant that
     * createSearchTweetsSchema uses.
     */
    public Schema createTrendsSchema(String mainName){
    	//Build schema
    	Schema geoLocationSchema = twitter4jWrapper.createGeoLocationSchema(mainName);
		Schema searchSchema = new Schema(mainName + (Util.isEmpty(mainName) ? "" : "SearchTrendsSchema"),
				new Schema.Field[]{
				  new Schema.Field("GeoLocation", CompleteDataType.forTuple(geoLocationSchema))});
		return searchSchema;
    }
    
    /**
     * Merges every command payload schema into one control layout. The Command string selects the
     * operation, and the wrapper method chosen in processTuple receives the whole tuple, nested
     * fields included. resume builds its startup tuple from this schema with an empty name.
     */
    private Schema createControlSchema(String mainName){
		//Build the schema for the control port.
    	Schema filterSchema = createFilterSchema(mainName);
    	Schema searchTweetsSchema = createSearchTweetsSchema(mainName);
    	Schema searchUsersSchema = createSearchUsersSchema(mainName);
    	Schema searchPlacesSchema = createSearchPlacesSchema(mainName);
    	Schema trendsSchema = createTrendsSchema(mainName);
		
		Schema controlSchema = new Schema(mainName + (Util.isEmpty(mainName) ? "" : "ControlSchema"),
				new Schema.Field[]{
				  new Schema.Field("Command", CompleteDataType.forString()),
				  new Schema.Field("Filter", CompleteDataType.forTuple(filterSchema)),
				  new Schema.Field("SearchTweets", CompleteDataType.forTuple(searchTweetsSchema)),
				  new Schema.Field("SearchUsers", CompleteDataType.forTuple(searchUsersSchema)),
				  new Schema.Field("SearchPlaces", CompleteDataType.forTuple(searchPlacesSchema)),
				  new Schema.Field("ScreenName", CompleteDataType.forString()),
				  new Schema.Field("SearchTrends", CompleteDataType.forTuple(trendsSchema))});
		return controlSchema;
    }
    
    @Override
    public Schema[] getProposedInputSchemas(String mainName){
    	// An empty name becomes "Twitter", so every proposed schema gets a suffixed name such as
    	// "TwitterControlSchema".
    	if(Util.isEmpty(mainName)){
    		mainName = "Twitter";
    	}
    	return new Schema[]{createFilterSchema(mainName),
    			createSearchTweetsSchema(mainName),
    			createSearchUsersSchema(mainName),
    			createSearchPlacesSchema(mainName),
    			createTrendsSchema(mainName),
    			createControlSchema(mainName),
    			twitter4jWrapper.createSearchGeoLocationSchema(mainName),
    			twitter4jWrapper.createGeoLocationSchema(mainName)};
    }
    
    @Override
    public Schema[] getProposedOutputSchemas(String mainName){
    	// Uses the same default name as the input schemas. These are the output layouts for tweets
    	// and for each optional feature port.
    	if(Util.isEmpty(mainName)){
    		mainName = "Twitter";
    	}
    	return new Schema[]{twitter4jWrapper.createTweetSchema(mainName),
    			twitter4jWrapper.createPlaceSchema(mainName),
    			twitter4jWrapper.createUserSchema(mainName),
    			twitter4jWrapper.createDirectMessageSchema(mainName),
    			twitter4jWrapper.createFriendshipSchema(mainName),
    			twitter4jWrapper.createTrendSchema(mainName),
    			twitter4jWrapper.createRateLimitsStatusSchema(mainName)};
    }

	/** {@inheritDoc} */
	@Override
	public void typecheck() throws TypecheckException {
		// Fixes the port layout: tweets on port 0, then each enabled feature in the fixed order
		// below, with the status port last.
		requireInputPortCount(1);

		//Determine Output Port Numbers
		setOutputSchema(TWEET_PORT, twitter4jWrapper.getTweetSchema());
		// Next free port number. For example, with direct messages and trends enabled, direct
		// messages get 1, trends get 2, and an enabled status port gets 3.
		int portNumber = 1;
		if(enableDirectMessages){
			directMessagePortNumber = portNumber;
			portNumber++;
			setOutputSchema(directMessagePortNumber, twitter4jWrapper.getDirectMessageSchema());
		}

		if(enablePlaces){
			placesPortNumber = portNumber;
			portNumber++;
			setOutputSchema(placesPortNumber, twitter4jWrapper.createPlaceSchema(""));
		}

		if(enableUsers){
			usersPortNumber = portNumber;
			portNumber++;
			setOutputSchema(usersPortNumber, twitter4jWrapper.createUserSchema(""));
		}

		if(enableFriendships){
			friendshipsPortNumber = portNumber;
			portNumber++;
			setOutputSchema(friendshipsPortNumber, twitter4jWrapper.createFriendshipSchema(""));
		}

		if(enableTrends){
			trendsPortNumber = portNumber;
			portNumber++;
			setOutputSchema(trendsPortNumber, twitter4jWrapper.createTrendSchema(""));
		}

		if(enableRateLimitsStatus){
			rateLimitsStatusPortNumber = portNumber;
			portNumber++;
			setOutputSchema(rateLimitsStatusPortNumber, twitter4jWrapper.createRateLimitsStatusSchema(""));
		}

		if(twitter4jWrapper.getEnableStatusPort()){
			statusPortNumber = portNumber;
			// init later replaces this StatusPort with one whose schema comes from the runtime
			// output schema.
			twitter4jWrapper.setStatusPort(new StatusPort(statusPortNumber, this, logger, null, true, true));
			setOutputSchema(statusPortNumber, twitter4jWrapper.getStatusPortSchema());
		}

		//Verify the format of the control port
		if( getInputSchema(0) == null || !getInputSchema(0).hasField("Command")
				|| !getInputSchema(0).getField(getInputSchema(0).getFieldIndex("Command")).getCompleteDataType().equals(CompleteDataType.forString()) ){
			// Raised when the input schema is missing, has no Command field, or types Command as
			// anything but string, because processTuple reads it with getString.
			throw new TypecheckException( String.format(
					"The control port schema must at least have a field named %s of type String", 
					"Command"));
		}

		//Verify configuration settings
		if( startupType == StartupTypeEnum.FILTER ){
			// FILTER startup needs at least one keyword or user id, because resume sends them as
			// the initial filter. Other startup types ignore both arrays.
			if( keywords.length <= 0 && userIds.length <= 0){
				throw new TypecheckException( String.format(
						"When the startup type is set to %s you must provide as least one keyword or user Id",
						startupType));
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void init() throws StreamBaseException {
		// Relies on typecheck having run first. The port numbers read here are the ones typecheck
		// assigned; otherwise each keeps its default of 1.
		super.init();
		twitter4jWrapper.setInputAdapter(this);
		// The logger is built before the StatusPort below, which is given it.
		logger = AdapterUtil.getLogger(this, this.getLogLevel());
		twitter4jWrapper.setTweetSchema(this.getRuntimeOutputSchema(TWEET_PORT));
		twitter4jWrapper.setLogger(logger);
		if(enableDirectMessages){
			twitter4jWrapper.setDirectMessageSchema(this.getRuntimeOutputSchema(directMessagePortNumber));
		}
		if(enablePlaces){
			twitter4jWrapper.setPlacesSchema(this.getRuntimeOutputSchema(placesPortNumber));
		}
		if(enableUsers){
			twitter4jWrapper.setUsersSchema(this.getRuntimeOutputSchema(usersPortNumber));
		}
		if(enableFriendships){
			twitter4jWrapper.setFriendshipsSchema(this.getRuntimeOutputSchema(friendshipsPortNumber));
		}
		if(enableTrends){
			twitter4jWrapper.setTrandsSchema(this.getRuntimeOutputSchema(trendsPortNumber));
		}
		if(enableRateLimitsStatus){
			twitter4jWrapper.setRateLimitsSchema(this.getRuntimeOutputSchema(rateLimitsStatusPortNumber));
		}
		if(twitter4jWrapper.getEnableStatusPort()){
			// A fresh StatusPort bound to the runtime schema replaces the one set during
			// typecheck.
			StatusPort statusPort = new StatusPort(statusPortNumber, this, logger, null, true, true);
			statusPort.setSchema(this.getRuntimeOutputSchema(statusPortNumber));
			twitter4jWrapper.setStatusPort(statusPort);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void resume() throws Exception {
		super.resume();
		twitter4jWrapper.resume();
		// The startup command goes through processTuple exactly as a user command tuple would. The
		// TWEET_PORT argument only fills inputPort, which processTuple does not read.
		Tuple controlTuple = createControlSchema("").createTuple();
		switch(startupType){
			case FILTER:
				controlTuple.setField("Command", "Filter");
				Tuple filterTuple = createFilterSchema("").createTuple();
				filterTuple.setInt("Count", 0);
				if(keywords != null)
					filterTuple.setList("Keywords", Arrays.asList(keywords));
				// User ids are trimmed and parsed as longs, so " 12345 " becomes 12345L. A
				// non-numeric id makes Long.valueOf throw NumberFormatException out of resume.
				if(userIds != null) {
					List<Long> ids = new ArrayList<Long>();
					for(String id : userIds)
						ids.add(Long.valueOf(id.trim()));
					filterTuple.setList("UserIDs", ids);
				}
				controlTuple.setTuple("Filter", filterTuple);
				processTuple(TWEET_PORT, controlTuple);
			break;
			case SAMPLE:
				controlTuple.setField("Command", "Sample");
				processTuple(TWEET_PORT, controlTuple);
			break;
			case LINK:
				controlTuple.setField("Command", "Link");
				processTuple(TWEET_PORT, controlTuple);
			break;
			case USER:
				controlTuple.setField("Command", "User");
				processTuple(TWEET_PORT, controlTuple);
			break;
		}
	}
	
	/**
	 * Tweets always go to port 0. A send failure is logged and the tuple dropped rather than
	 * thrown back to the caller.
	 */
	public void sendTweetTuple(Tuple tuple){
		try {
			sendOutput(TWEET_PORT, tuple);
		} catch (StreamBaseException e) {
			logger.error("Error sending tweet tuple",e);
		}
	}
	
	/**
	 * Like the other optional sends, this silently discards the tuple when the feature is
	 * disabled, since the port number would then be the default 1 or another feature's port.
	 */
	public void sendDirectMessageTuple(Tuple tuple){
		try {
			if(enableDirectMessages){
				sendOutput(directMessagePortNumber, tuple);
			}
		} catch (StreamBaseException e) {
			logger.error("Error sending direct message tuple",e);
		}
	}
	
	public void sendUserTuple(Tuple tuple){
		try {
			if(enableUsers){
				sendOutput(usersPortNumber, tuple);
			}
		} catch (StreamBaseException e) {
			logger.error("Error sending users tuple",e);
		}
	}
	
	public void sendPlaceTuple(Tuple tuple){
		try {
			if(enablePlaces){
				sendOutput(placesPortNumber, tuple);
			}
		} catch (StreamBaseException e) {
			logger.error("Error sending places tuple",e);
		}
	}
	
	public void sendFriendshipsTuple(Tuple tuple){
		try {
			if(enableFriendships){
				sendOutput(friendshipsPortNumber, tuple);
			}
		} catch (StreamBaseException e) {
			logger.error("Error sending friendship tuple",e);
		}
	}
	
	public void sendTrendTuple(Tuple tuple){
		try {
			if(enableTrends){
				sendOutput(trendsPortNumber, tuple);
			}
		} catch (StreamBaseException e) {
			logger.error("Error sending trends tuple",e);
		}
	}
	
	public void sendRateLimitsStatusTuple(Tuple tuple){
		try {
			if(enableRateLimitsStatus){
				sendOutput(rateLimitsStatusPortNumber, tuple);
			}
		} catch (StreamBaseException e) {
			logger.error("Error sending rate limits status tuple",e);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {
		// A null tuple, a missing Command field or a null Command all become "", which matches no
		// command and falls through to the invalid-status branch.
		String command = (tuple != null && 
				tuple.getSchema().hasField("Command") &&
				!tuple.isNull("Command") )
				? tuple.getString("Command") : "";
		
		// Names match case-insensitively because both sides are lowercased, so "filter" and
		// "FILTER" both reach filterRequest.
		if( command.toLowerCase().equals("Sample".toLowerCase()) ) {
			twitter4jWrapper.sampleRequest();
		}else if( command.toLowerCase().equals("Filter".toLowerCase()) ) {
			twitter4jWrapper.filterRequest(tuple);
		}else if( command.toLowerCase().equals("Link".toLowerCase()) ) {
			twitter4jWrapper.linkRequest();
		}else if( command.toLowerCase().equals("User".toLowerCase()) ) {
			twitter4jWrapper.userRequest();
		}else if( command.toLowerCase().equals("SearchTweets".toLowerCase()) ) {
			twitter4jWrapper.searchTweets(tuple);		
		}else if( command.toLowerCase().equals("SearchUsers".toLowerCase()) ) {
			twitter4jWrapper.searchUsers(tuple);
		}else if( command.toLowerCase().equals("SearchPlaces".toLowerCase()) ) {
			twitter4jWrapper.searchPlaces(tuple);
		}else if( command.toLowerCase().equals("Follow".toLowerCase()) ) {
			twitter4jWrapper.follow(tuple);
		}else if( command.toLowerCase().equals("Unfollow".toLowerCase()) ) {
			twitter4jWrapper.unfollow(tuple);
		}else if( command.toLowerCase().equals("Followers".toLowerCase()) ) {
			twitter4jWrapper.followers(tuple);
		}else if( command.toLowerCase().equals("Following".toLowerCase()) ) {
			twitter4jWrapper.following(tuple);
		}else if( command.toLowerCase().equals("LookupFriendship".toLowerCase()) ) {
			twitter4jWrapper.lookupFriendship(tuple);
		}else if( command.toLowerCase().equals("SearchTrends".toLowerCase()) ) {
			twitter4jWrapper.trends(tuple);
		}else if( command.toLowerCase().equals("Timeline".toLowerCase()) ) {
			twitter4jWrapper.timelineRequest(tuple);
		}else if( command.toLowerCase().equals("RateLimitsStatus".toLowerCase()) ) {
			twitter4jWrapper.rateLimitsStatus();
		}else if( command.toLowerCase().equals("Disconnect".toLowerCase()) ) {
			twitter4jWrapper.shutdownTwitterStreams();
		}else{
			String msg = String.format("A command field value is required and must be one of %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, or %s", 
					"Sample", 
					"Filter", 
					"Link", 
					"User", 
					"SearchTweets", 
					"SearchUsers", 
					"SearchPlaces", 
					"Follow", 
					"Unfollow", 
					"Followers", 
					"Following", 
					"LookupFriendship", 
					"SearchTrends", 
					"Timeline", 
					"RateLimitsStatus",
					"Disconnect");
			// An unknown command is reported on the wrapper's status path rather than thrown, so
			// the call returns normally.
			twitter4jWrapper.sendStatus("User Input", "Invalid", msg, true);
		}
	}
	
    /** {@inheritDoc} */
	@Override
	public void shutdown() {
		twitter4jWrapper.shutdown();
	}
    
    /** {@inheritDoc} */
	@Override
	public void suspend() {
		twitter4jWrapper.suspend();
	}

    /**
     * Display an appropriate icon for this operator in the UI.
     * 
     * {@inheritDoc}
     */
    @Override
    public URL getIconResource(Operator.IconKind iconType) {
        // Icons are looked up relative to this class's package. Any other icon kind returns null.
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("twitter_24x24.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("twitter_32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("twitter_16x16.png");
            default:
                return null;
        }
    }
	
    /**
     * Credentials are stored only in the wrapper, and these accessors forward to it.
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

	public boolean getEnableDirectMessages() {
		return enableDirectMessages;
	}

	public void setEnableDirectMessages(boolean enableDirectMessages) {
		this.enableDirectMessages = enableDirectMessages;
	}

	public boolean getEnablePlaces() {
		return enablePlaces;
	}

	public void setEnablePlaces(boolean enablePlaces) {
		this.enablePlaces = enablePlaces;
	}

	public boolean getEnableUsers() {
		return enableUsers;
	}

	public void setEnableUsers(boolean enableUsers) {
		this.enableUsers = enableUsers;
	}

	public boolean getEnableFriendships() {
		return enableFriendships;
	}

	public void setEnableFriendships(boolean enableFriendships) {
		this.enableFriendships = enableFriendships;
	}

	public boolean getEnableTrends() {
		return enableTrends;
	}

	public void setEnableTrends(boolean enableTrends) {
		this.enableTrends = enableTrends;
	}

	public boolean getEnableRateLimitsStatus() {
		return enableRateLimitsStatus;
	}

	public void setEnableRateLimitsStatus(boolean enableRateLimitsStatus) {
		this.enableRateLimitsStatus = enableRateLimitsStatus;
	}
	
	/**
	 * The flag lives in the wrapper, and getPortCounts, typecheck and init all read it from there.
	 */
	public boolean getEnableStatusPort() {
		return twitter4jWrapper.getEnableStatusPort();
	}
	
	public void setEnableStatusPort(boolean enableStatusPort) {
		twitter4jWrapper.setEnableStatusPort(enableStatusPort);
	}
	
	public void setStartupType(StartupTypeEnum startupType) {
		this.startupType = startupType;
	}

	public StartupTypeEnum getStartupType() {
		return this.startupType;
	}
	
	public void setKeywords(String[] words) {
		this.keywords = words;
	}
	
	public String[] getKeywords() {
		return this.keywords;
	}
	
	/**
	 * True only for FILTER startup, the single startup type under which typecheck and resume use
	 * keywords and userIds.
	 */
	public boolean shouldEnableKeywords() {
		return ( this.startupType == StartupTypeEnum.FILTER );
	}
	
	public void setUserIds(String[] ids) {
		this.userIds = ids;
	}
	
	public String[] getUserIds() {
		return this.userIds;
	}
	
	public boolean shouldEnableUserIds() {
		return ( this.startupType == StartupTypeEnum.FILTER );
	}
	
	public Operator.LogLevel getLogLevel() {
		return logLevel;
	}
	
	public void setLogLevel( Operator.LogLevel level ) {
		logLevel = level;
	}
	
	/**
	 * toString returns the display text, which is what the FILTER error message in typecheck
	 * prints, for example "Filter".
	 */
	public static enum StartupTypeEnum {
		NONE("None"),
		FILTER("Filter"),
		SAMPLE("Sample"),
		LINK("Link"),
		USER("User");

		private final String rep;

		StartupTypeEnum(String text) {
			this.rep = text;
		}

		@Override
		public String toString() {
			return this.rep;
		}
	}
	
}
