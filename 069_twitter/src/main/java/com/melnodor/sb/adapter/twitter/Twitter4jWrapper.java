/*
 * Bridges the Twitter4J library to an input adapter. It builds the schemas for tweets, users,
 * places, friendships, trends, rate limits and direct messages, turns control tuples into
 * streaming, search, follow and posting requests, and converts the results into tuples handed to a
 * TwitterInputAdapter. Streaming requests replace the single held TwitterStream and attach a
 * listener whose callbacks tag each tweet with the shared currentTweetType. One-shot requests
 * build a fresh Twitter client from the current credentials on each call, while posting goes
 * through one lazily created AsyncTwitter. Progress and failures go through sendStatus, which
 * writes to the status port when it is enabled and set, and logs on every call; the logger and
 * credentials must therefore be set before any request.
 */
package com.melnodor.sb.adapter.twitter;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.beans.IntrospectionException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.ConnectionLifeCycleListener;
import twitter4j.DirectMessage;
import twitter4j.FilterQuery;
import twitter4j.Friendship;
import twitter4j.GeoLocation;
import twitter4j.GeoQuery;
import twitter4j.Location;
import twitter4j.PagableResponseList;
import twitter4j.Place;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusListener;
import twitter4j.StatusUpdate;
import twitter4j.Trend;
import twitter4j.Trends;
import twitter4j.Twitter;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterMethod;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserStreamListener;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * <p>
 * This class is used to wrap<br>
 * the functionality of Twitter4j.<br>
 * This reduces or eliminates the<br>
 * need for calling directly, the Twitter4j.<br>
 * library or any of its components.<br>
 * Additionally it simplifies directing<br>
 * Twitter stream data to the Input<br>
 * Adapter of an application.
 * </p>
 */
public class Twitter4jWrapper {
	/**
	 * Fields for User schema
	 */
	private static final String USER_VERIFIED_FIELD = "Verified";
	private static final String USER_GEO_ENABLED_FIELD = "GeoEnabled";
	private static final String USER_FOLLOW_REQUEST_SENT_FIELD = "FollowRequestSent";
	private static final String USER_UTC_OFFSET_FIELD = "UtcOffset";
	private static final String USER_URL_FIELD = "URL";
	private static final String USER_TIME_ZONE_FIELD = "TimeZone";
	private static final String USER_NAME_FIELD = "Name";
	private static final String USER_SCREEN_NAME_FIELD = "ScreenName";
	private static final String USER_MINI_PROFILE_IMAGE_URL_HTTPS_FIELD = "MiniProfileImageURLHttps";
	private static final String USER_MINI_PROFILE_IMAGE_URL_FIELD = "MiniProfileImageURL";
	private static final String USER_LOCATION_FIELD = "Location";
	private static final String USER_LISTED_COUNT_FIELD = "ListedCount";
	private static final String USER_LANG_FIELD = "Lang";
	private static final String USER_FRIENDS_COUNT_FIELD = "FriendsCount";
	private static final String USER_FOLLOWERS_COUNT_FIELD = "FollowersCount";
	private static final String USER_FAVOURITES_COUNT_FIELD = "FavouritesCount";
	private static final String USER_CREATED_AT_FIELD = "CreatedAt";
	private static final String USER_DESCRIPTION_FIELD = "Description";
	private static final String USER_BIGGER_PROFILE_IMAGE_URL_FIELD = "BiggerProfileImageURL";
	private static final String USER_BIGGER_PROFILE_IMAGE_URL_HTTPS_FIELD = "BiggerProfileImageURLHttps";
	/**
	 * createUserSchema declares these names and createUserTuple sets values under the same names,
	 * so changing one of these strings renames the field in both places at once; any downstream
	 * reader still using the old name would stop finding it.
	 */
	private static final String USER_ID_FIELD = "Id";
	
	/**
	 * Fields for friendship schema
	 */
	private static final String FRIENDSHIP_ID_FIELD = "ID";
	/**
	 * Unlike the user schema's "Id", the friendship key field is spelled "ID";
	 * createFriendshipSchema and createFriendshipTuple both read these constants, so the two stay
	 * aligned as long as neither hard-codes the string.
	 */
	private static final String FRIENDSHIP_NAME_FIELD = "Name";
	private static final String FRIENDSHIP_SCREEN_NAME_FIELD = "ScreenName";
	private static final String FRIENDSHIP_IS_FOLLOWING_NAME_FIELD = "isFollowing";
	private static final String FRIENDSHIP_IS_FOLLOWED_BY_NAME_FIELD = "isFollowedBy";
	
	/**
	 * Fields for trends
	 */
	private static final String TREND_NAME_FIELD = "Name";
	/**
	 * Used by createTrendSchema and createTrendTuple; a trend tuple carries only these three
	 * string fields.
	 */
	private static final String TREND_QUERY_FIELD = "Query";
	private static final String TREND_URL_FIELD = "URL";
	
	/**
	 * Tab for security to group properties together
	 */
	private static final String SECURITY_TAB = "Security";
	
	/**
	 * Commands for control input port
	 */
	public static final String CONTROL_COMMAND_SAMPLE = "Sample";
	/**
	 * Public so that code reading the Command field of a control tuple can compare against them;
	 * nothing in this class branches on these values itself, the matching work is done by the
	 * public request methods such as filterRequest, sampleRequest and searchTweets.
	 */
	public static final String CONTROL_COMMAND_LINK = "Link";
	public static final String CONTROL_COMMAND_FILTER = "Filter";
	public static final String CONTROL_COMMAND_USER = "User";
	public static final String CONTROL_COMMAND_SEARCH_TWEETS = "SearchTweets";
	public static final String CONTROL_COMMAND_SEARCH_PLACES = "SearchPlaces";
	public static final String CONTROL_COMMAND_FOLLOW = "Follow";
	public static final String CONTROL_COMMAND_UNFOLLOW = "Unfollow";
	public static final String CONTROL_COMMAND_FOLLOWERS = "Followers";
	public static final String CONTROL_COMMAND_FOLLOWING = "Following";
	public static final String CONTROL_LOOKUP_FRIENDSHIP = "LookupFriendship";
	public static final String CONTROL_SEARCH_TRENDS = "SearchTrends";
	public static final String CONTROL_COMMAND_SEARCH_USERS = "SearchUsers";
	public static final String CONTROL_COMMAND_TIMELINE = "Timeline";
	public static final String CONTROL_COMMAND_RATE_LIMITS_STATUS = "RateLimitsStatus";
	public static final String CONTROL_COMMAND_DISCONNECT = "Disconnect";
	
	/**
	 * Commands for input port
	 */
	public static final String CONTROL_COMMAND_TWEET = "Tweet";
	/**
	 * Commands arriving on the data input port rather than the control port; the tuple fields that
	 * tweet(Tuple), directMessage(Tuple) and retweet(Tuple) read are the INPUT_ constants below.
	 */
	public static final String CONTROL_COMMAND_DIRECT_MESSAGE = "DirectMessage";
	public static final String CONTROL_COMMAND_RETWEET = "Retweet";
	
	/**
	 * Fields for tweet process in input port
	 */
	public static final String INPUT_TWEET_FIELD = "Tweet";
	/**
	 * Tweet and DirectMessage name nested tuples: tweet(Tuple) reads Status, Longitude, Latitude,
	 * PlaceId, InReplyToStatusId, PossiblySensitive and DisplayCoordinates inside Tweet, and
	 * directMessage(Tuple) reads Text and ScreenName inside DirectMessage. RetweetId is read
	 * directly from the top-level tuple as a long.
	 */
	public static final String INPUT_DIRECT_MESSAGE_FIELD = "DirectMessage";
	public static final String INPUT_RETWEETID_FIELD = "RetweetId";
	public static final String INPUT_STATUS_FIELD = "Status";
	public static final String INPUT_LONGITUDE_FIELD = "Longitude";
	public static final String INPUT_LATITUDE_FIELD = "Latitude";
	public static final String INPUT_PLACE_ID_FIELD = "PlaceId";
	public static final String INPUT_IN_REPLY_TO_STATUS_ID_FIELD = "InReplyToStatusId";
	public static final String INPUT_POSSIBLY_SENSITIVE_FIELD = "PossiblySensitive";
	public static final String INPUT_DISPLAY_COORDINATES_FIELD = "DisplayCoordinates";
	public static final String INPUT_SCREEN_NAME_FIELD = "ScreenName";
	public static final String INPUT_TEXT_FIELD = "Text";
	
	/**
	 * Fields for control port
	 */
	public static final String CONTROL_COMMAND_FIELD = "Command";
	/**
	 * Filter, SearchTweets, SearchUsers, SearchPlaces and SearchTrends each name a nested tuple
	 * field that the request methods check for type TUPLE before reading; ScreenName is a
	 * top-level string checked for type STRING by follow, unfollow, followers, following and
	 * lookupFriendship.
	 */
	public static final String CONTROL_FILTER_FIELD = "Filter";
	public static final String CONTROL_SEARCH_TWEETS_FIELD = "SearchTweets";
	public static final String CONTROL_SEARCH_USERS_FIELD = "SearchUsers";
	public static final String CONTROL_SEARCH_PLACES_FIELD = "SearchPlaces";
	public static final String CONTROL_SCREEN_NAME_FIELD = "ScreenName";
	public static final String CONTROL_SEARCH_TRENDS_FIELD = "SearchTrends";
	
	/**
	 * Each property name must match a bean property on the class passed to
	 * getSecurityPropertyDescriptors, because SBPropertyDescriptor is built from the name and that
	 * class.
	 */
	public static final String CONSUMER_KEY_PROPERTY_NAME = "ConsumerKey";
	private static final String CONSUMER_KEY_DISPLAY_NAME = "Twitter Consumer Key";
	private static final String CONSUMER_KEY_DESCRIPTION = "Obtain Consumer Key from app @ developer.twitter.com";
	
	public static final String CONSUMER_SECRET_PROPERTY_NAME = "ConsumerSecret";
	private static final String CONSUMER_SECRET_DISPLAY_NAME = "Twitter Consumer Secret";
	private static final String CONSUMER_SECRET_DESCRIPTION = "Obtain Consumer Secret from app @ developer.twitter.com";
	
	public static final String ACCESS_TOKEN_PROPERTY_NAME = "AccessToken";
	private static final String ACCESS_TOKEN_DISPLAY_NAME = "Twitter Access Token";
	private static final String ACCESS_TOKEN_DESCRIPTION = "Obtain Access Token from app @ developer.twitter.com";
	
	public static final String ACCESS_TOKEN_SECRET_PROPERTY_NAME = "AccessTokenSecret";
	private static final String ACCESS_TOKEN_SECRET_DISPLAY_NAME = "Twitter Access Token Secret";
	private static final String ACCESS_TOKEN_SECRET_DESCRIPTION = "Obtain Access Token Secret from app @ developer.twitter.com";

	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
	public static final String LOG_LEVEL_DESCRIPTION = "The log level used by the adapter. Operates independently of the top-level StreamBase log level value.";
	
	public static final String START_UP_TYPE_PROPERTY_NAME = "startupType";
	public static final String START_UP_TYPE_DISPLAY_NAME = "Startup Twitter Stream";
	public static final String START_UP_TYPE_DESCRIPTION = "The type of twitter feed to connect to on startup.";
	
	public static final String KEYWORDS_PROPERTY_NAME = "keywords";
	public static final String KEYWORDS_DISPLAY_NAME = "Keywords";
	public static final String KEYWORDS_DESCRIPTION = "The keywords to use when the startup type is setup to filter.";
	
	public static final String USERIDS_PROPERTY_NAME = "userIds";
	public static final String USERIDS_DISPLAY_NAME = "User Ids";
	public static final String USERIDS_DESCRIPTION = "The user ids to use when the startup type is setup to filter.";
	
	public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "enableStatusPort";
	public static final String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
	public static final String ENABLE_STATUS_PORT_DESCRIPTION = "Enable the status output port.";
	
	public static final String ENABLE_DIRECT_MESSAGE_PROPERTY_NAME = "enableDirectMessages";
	public static final String ENABLE_DIRECT_MESSAGE_DISPLAY_NAME = "Enable Direct Messages Port";
	public static final String ENABLE_DIRECT_MESSAGE_DESCRIPTION = "Enable the direct messages, this allows you to receive tweets directly to from users.\r\n"
			+ "Proper security for your API key must be setup to allow this feature.";
	
	public static final String ENABLE_SEARCH_USERS_PROPERTY_NAME = "enableUsers";
	public static final String ENABLE_SEARCH_USERS_DISPLAY_NAME = "Enable Users Port";
	public static final String ENABLE_SEARCH_USERS_DESCRIPTION = "Enable users output functionality, this you to search for users with a string query and receive a list of users.";
	
	public static final String ENABLE_SEARCH_PLACES_PROPERTY_NAME = "enablePlaces";
	public static final String ENABLE_SEARCH_PLACES_DISPLAY_NAME = "Enable Places Port";
	public static final String ENABLE_SEARCH_PLACES_DESCRIPTION = "Enable places output functionality, this you to search for place by geo and ip and receive a list of places.";
	
	public static final String ENABLE_FRIENDSHIP_LOOKUP_PROPERTY_NAME = "enableFriendships";
	public static final String ENABLE_FRIENDSHIP_LOOKUP_DISPLAY_NAME = "Enable Friendships Port";
	public static final String ENABLE_FRIENDSHIP_LOOKUP_DESCRIPTION = "Enable Friendship output functionality, this allows you to see the relationships between users.";
	
	public static final String ENABLE_TRENDS_PROPERTY_NAME = "enableTrends";
	public static final String ENABLE_TRENDS_DISPLAY_NAME = "Enable Trends Port";
	public static final String ENABLE_TRENDS_DESCRIPTION = "Enable Trends output functionality, this allows you to see the trends for twitter.";
	
	public static final String ENABLE_RATE_LIMIT_STATUS_PROPERTY_NAME = "enableRateLimitsStatus";
	public static final String ENABLE_RATE_LIMIT_STATUS_DISPLAY_NAME = "Enable Rate Limits Status Port";
	public static final String ENABLE_RATE_LIMIT_STATUS_DESCRIPTION = "Enable rate limits status port, view things like total limit, remaining, set time in seconds.";
	
	public static final String STATUS_TUPLE_FIELD_TYPE = "Type";
	public static final String STATUS_TUPLE_FIELD_ACTION = "Action";
	public static final String STATUS_TUPLE_FIELD_MESSAGE = "Message";
	public static final String STATUS_TUPLE_FIELD_TIME = "Time";
	
	/**
	 * Constants the type field to describe
	 * the status tuple that can be outputted
	 * on its status port.
	 */
	public static final String STATUS_TYPE_SYSTEM = "System";
	/**
	 * Deprecated is the type used by userRequest and directMessage to report that the requested
	 * feature cannot be served.
	 */
	public static final String STATUS_TYPE_DEPRECATED = "Deprecated";
	public static final String STATUS_TYPE_USER_INPUT = "User Input";
	
	/**
	 * Constants the action field to describe
	 * the status tuple that can be outputted
	 * on its status port.
	 */
	public static final String STATUS_ACTION_ERROR = "Error";
	/**
	 * Action values placed in the status tuple by sendStatus; the same action may be paired with
	 * different types, for example Error with System for request failures and with User Input for
	 * rejected tweets.
	 */
	public static final String STATUS_ACTION_STALL = "Stall";
	public static final String STATUS_ACTION_DISCONNECTED = "Disconnected";
	public static final String STATUS_ACTION_CONNECTED = "Connected";
	public static final String STATUS_ACTION_INVALID = "Invalid";
	public static final String STATUS_ACTION_NOT_SUPPORTED = "Not Supported";
	public static final String STATUS_ACTION_SUCCESS = "Success";
	public static final String STATUS_ACTION_SENDING_TWEET = "Sending Tweet";
	public static final String STATUS_ACTION_TWEET_SENT = "Tweet Sent";
	public static final String STATUS_ACTION_SENDING_DIRECT_MESSAGE = "Sending Direct Message";
	public static final String STATUS_ACTION_DIRECT_MESSAGE_SENT = "Direct Message Sent";
	public static final String STATUS_ACTION_STARTING_SEARCH_REQUEST = "Starting Search Request";
	public static final String STATUS_ACTION_STARTING_REQUEST_COMPLETED = "Search Request Completed";
	public static final String STATUS_ACTION_STARTING_TIMELINE_REQUEST = "Starting Timeline Request";
	public static final String STATUS_ACTION_STARTING_TIMELINE_COMPLETED = "Timeline Request Completed";
	
	/**
	 * filterRequest accepts these fields only with exact types: Count as int, UserIDs as list of
	 * long and Keywords as list of string. A field with another type is treated as absent rather
	 * than converted.
	 */
	public static final String FILTER_COUNT_FIELD = "Count";
	public static final String FILTER_USER_IDS_FIELD = "UserIDs";
	public static final String FILTER_KEYWORDS_FIELD = "Keywords";
	
	/**
	 * Default fields for GeoLocation schemas
	 */
	private static final String GEOLOCATION_LATITUDE_FIELD = "Latitude";
	private static final String GEOLOCATION_LONGITUDE_FIELD = "Longitude";
	private static final String GEOLOCATION_UNITS_FIELD = "Units";
	/**
	 * Radius and Units appear only in createSearchGeoLocationSchema and are read by searchTweets;
	 * the plain geo schema used inside tweets and places has just Latitude and Longitude.
	 */
	private static final String GEOLOCATION_RADIUS_FIELD = "Radius";
	
	/**
	 * Default fields for Place schemas
	 */
	private static final String PLACE_URL_FIELD = "URL";
	private static final String PLACE_STREET_ADDRESS_FIELD = "StreetAddress";
	private static final String PLACE_PLACE_TYPE_FIELD = "PlaceType";
	private static final String PLACE_NAME_FIELD = "Name";
	private static final String PLACE_ID_FIELD = "Id";
	private static final String PLACE_GEOMETRY_TYPE_FIELD = "GeometryType";
	private static final String PLACE_FULL_NAME_FIELD = "FullName";
	private static final String PLACE_COUNTRY_CODE_FIELD = "CountryCode";
	private static final String PLACE_COUNTRY_FIELD = "Country";
	private static final String PLACE_BOUNDING_BOX_TYPE_FIELD = "BoundingBoxType";
	private static final String PLACE_BOUNDING_BOX_COORDINATES_FIELD = "BoundingBoxCoordinates";
	private static final String PLACE_GEOMETRY_COORDINATES_FIELD = "GeometryCoordinates";
	
	/**
	 * Page type field for tweet
	 * which describes which feed
	 * provided the tweet
	 */
	public static final String TWEET_TYPE_SEARCH_RESULT = "Search Result";
	/**
	 * Written into the TweetType field of each tweet tuple so consumers can tell which request
	 * produced it; search and timeline results pass their type directly, streaming results take it
	 * from currentTweetType.
	 */
	public static final String TWEET_TYPE_TIMELINE_RESULT = "Timeline Result";
	/**
	 * This is also the initial value of currentTweetType, so a stream callback arriving before any
	 * request sets the type would be tagged with it.
	 */
	public static final String TWEET_TYPE_USER = "User(Deprecated)";
	public static final String TWEET_TYPE_FILTER = "Filter";
	public static final String TWEET_TYPE_SAMPLE = "Sample";
	public static final String TWEET_TYPE_LINK = "Link";

	/**
	 * More tweet fields
	 */
	private static final String TWEET_TRUNCATED_FIELD = "Truncated";
	private static final String TWEET_RETWEETED_BY_ME_FIELD = "RetweetedByMe";
	private static final String TWEET_RETWEETED_FIELD = "Retweeted";
	private static final String TWEET_RETWEET_FIELD = "Retweet";
	private static final String TWEET_POSSIBLY_SENSITIVE_FIELD = "PossiblySensitive";
	private static final String TWEET_FAVORITED_FIELD = "Favorited";
	private static final String TWEET_TEXT_FIELD = "Text";
	private static final String TWEET_SOURCE_FIELD = "Source";
	private static final String TWEET_RETWEET_COUNT_FIELD = "RetweetCount";
	private static final String TWEET_PLACE_FIELD = "Place";
	private static final String TWEET_ISO_LANGUAGE_CODE_FIELD = "IsoLanguageCode";
	private static final String TWEET_IN_REPLY_TO_USER_ID_FIELD = "InReplyToUserId";
	private static final String TWEET_IN_REPLY_TO_STATUS_ID_FIELD = "InReplyToStatusId";
	private static final String TWEET_IN_REPLY_TO_SCREEN_NAME_FIELD = "InReplyToScreenName";
	private static final String TWEET_GEOLOCATION_FIELD = "GeoLocation";
	private static final String TWEET_FAVORITE_COUNT_FIELD = "FavoriteCount";
	private static final String TWEET_CURRENT_USER_RETWEET_ID_FIELD = "CurrentUserRetweetId";
	private static final String TWEET_CREATED_AT_FIELD = "CreatedAt";
	private static final String TWEET_CONTRIBUTORS_FIELD = "Contributors";
	private static final String TWEET_TWEET_TYPE_FIELD = "TweetType";
	private static final String TWEET_ID_FIELD = "Id";
	private static final String TWEET_USER_FIELD = "User";
	
	private static final String DIRECT_MESSAGE_TEXT_FIELD = "Text";
	private static final String DIRECT_MESSAGE_USER_FIELD = "User";
	
	/**
	 * Fields for input search control port
	 */
	public static final String SEARCH_TWEETS_SEARCH_TERM_FIELD = "SearchTerm";
	/**
	 * Read from the nested SearchTweets tuple: SearchTerm is required, while Since (timestamp),
	 * Count (int) and GeoLocation (tuple shaped like createSearchGeoLocationSchema) are optional.
	 */
	public static final String SEARCH_TWEETS_SINCE_FIELD = "Since";
	public static final String SEARCH_TWEETS_COUNT_FIELD = "Count";
	public static final String SEARCH_TWEETS_GEOLOCATION_FIELD = "GeoLocation";
	
	/**
	 * Fields for input search control port
	 */
	public static final String SEARCH_USERS_SEARCH_TERM_FIELD = "SearchTerm";
	
	/**
	 * Fields for search place input control port
	 */
	public static final String SEARCH_PLACES_LONGITUTDE_FIELD = "Longitude";
	/**
	 * searchPlaces reads all of these; trends reuses the Longitude and Latitude names inside its
	 * nested GeoLocation tuple.
	 */
	public static final String SEARCH_PLACES_LATITUDE_FIELD = "Latitude";
	public static final String SEARCH_PLACES_IP_FIELD = "IP";
	public static final String SEARCH_PLACES_GRANULARITY_FIELD = "Granularity";
	public static final String SEARCH_PLACES_ACCURACY_FIELD = "Accuracy";
	
	/**
	 * Fields for search trends
	 */
	public static final String SEARCH_TRENDS_GEOLOCATION_FIELD = "GeoLocation";
	
	/**
	 * One rate-limit tuple per endpoint key returned by getRateLimitStatus; EndPoint carries that
	 * key.
	 */
	public static final String RATE_LIMITS_STATUS_ENDPOINT_FIELD = "EndPoint";
	public static final String RATE_LIMITS_STATUS_LIMIT_FIELD = "Limit";
	public static final String RATE_LIMITS_STATUS_REMAINING_FIELD = "Remaining";
	public static final String RATE_LIMITS_STATUS_RESET_TIME_IN_SECONDS_FIELD = "ResetTimeInSeconds";
	public static final String RATE_LIMITS_STATUS_SECONDS_UNTIL_RESET_FIELD = "SecondsUntilReset";
	
	/**
	 * tweet(String, ...) rejects text longer than this many characters; exactly 160 characters
	 * passes, 161 is refused with a status message.
	 */
	private static final int MAX_TWEET_LENGTH = 160;
	
	/**
	 * The four credentials are read afresh by createConfigurationBuilder on every REST and
	 * streaming request, but createAsyncTwitter captures them only once when it first builds the
	 * async client.
	 */
	private String consumerKey;
	private String consumerSecret;
	private String accessToken;
	private String accessTokenSecret;
	/**
	 * May be null; every send path checks it and silently drops the converted tuple when no
	 * adapter is set.
	 */
	private TwitterInputAdapter inputAdapter;
	/**
	 * Off by default, so sendStatus only logs until setEnableStatusPort(true) is called and a
	 * status port is set.
	 */
	private boolean enableStatusPort = false;
	/**
	 * Schemas used to build output tuples; the constructor fills defaults and the set*Schema
	 * methods replace them, after which newly built tuples follow the replacement.
	 */
	private Schema tweetSchema;
	private Schema geoLocationSchema;
	private Schema userSchema;
	private Schema placeSchema;
	private Schema friendshipSchema;
	private Schema trendSchema;
	private Schema rateLimitsStatusSchema;
	private Schema directMessageSchema;
	/**
	 * Reused for every tweet instead of allocating a new tuple; sendTweetTuple is synchronized
	 * because stream callbacks and search or timeline requests can write into this one instance.
	 */
	private Tuple tweetTuple;
	/**
	 * Shared nested tuple for the tweet's GeoLocation field, cleared and refilled per tweet inside
	 * the synchronized sendTweetTuple; it is built once from the constructor's geo schema.
	 */
	private Tuple geoLocationTuple;
	/**
	 * Reused for each incoming direct message and recreated only by setDirectMessageSchema.
	 */
	private Tuple directMessageTuple;
	/**
	 * At most one stream is held; sampleRequest, linkRequest, filterRequest and userRequest shut
	 * the previous one down before assigning a new instance here.
	 */
	private TwitterStream twitterStream = null;
	/**
	 * Created lazily by createAsyncTwitter and reused for tweets and retweets until
	 * shutdownTwitterStreams clears it.
	 */
	private AsyncTwitter asyncTwitter = null;
	/**
	 * Hold the most recently created listeners; shutdownTwitterStreams nulls them together with
	 * the stream.
	 */
	private StatusListener statusListener = null;
	private UserStreamListener userStreamListener = null;
	private Logger logger;
	/**
	 * Read by the listener callbacks at the moment each status arrives, so the stream request
	 * methods set it before attaching the listener and starting the stream.
	 */
	private String currentTweetType = TWEET_TYPE_USER;
	/**
	 * Optional; getStatusPortSchema and sendStatus both tolerate null here.
	 */
	private StatusPort statusPort = null;
	
	/**
	 * Builds the default schemas with an empty main name so tuples can be created before any
	 * adapter-specific schemas are supplied; the set*Schema methods may later replace most of
	 * them.
	 */
	public Twitter4jWrapper() {
		// Create default schemas to do basic
		// operations that don't involve the
		// actual Twitter connection.
		userSchema = createUserSchema("");
		placeSchema = createPlaceSchema("");
		friendshipSchema = createFriendshipSchema("");
		trendSchema = createTrendSchema("");
		rateLimitsStatusSchema = createRateLimitsStatusSchema("");
		setTweetSchema(createTweetSchema(""));
		setDirectMessageSchema(createDirectMessageSchema(""));
		geoLocationSchema = createGeoLocationSchema("");
		// This tuple stays bound to the default geo schema; later calls to setTweetSchema do not
		// rebuild it.
		geoLocationTuple = geoLocationSchema.createTuple();
	}
	
	public void setInputAdapter(TwitterInputAdapter inputAdapter){
		this.inputAdapter = inputAdapter;
	}
	
	public void setLogger(Logger logger){
		this.logger = logger;
	}
	
	public void setStatusPort(StatusPort statusPort){
		this.statusPort = statusPort;
	}
	
	/**
	 * Returns null when no status port has been attached, so callers must handle an absent schema.
	 */
	public Schema getStatusPortSchema(){
		return statusPort == null ? null : statusPort.getSchema();
	}
	
	public Schema getTweetSchema(){
		return tweetSchema;
	}
	
	/**
	 * The reused tweetTuple is rebuilt from the new schema so sendTweetTuple always writes into a
	 * tuple of the current schema; a null schema would throw here.
	 */
	public void setTweetSchema(Schema schema){
		this.tweetSchema = schema;
		this.tweetTuple = tweetSchema.createTuple();
	}
	
	public Schema getDirectMessageSchema(){
		return directMessageSchema;
	}
	
	/**
	 * Same pattern as setTweetSchema: replaces the schema and the reused direct-message tuple
	 * together, so the two can never disagree.
	 */
	public void setDirectMessageSchema(Schema schema){
		directMessageSchema = schema;
		directMessageTuple = directMessageSchema.createTuple();
	}
	
	/**
	 * No tuple is cached for places; createPlaceTuple reads this field each time, so the new
	 * schema applies from the next place tuple, including the Place field nested in tweets.
	 */
	public void setPlacesSchema(Schema schema){
		placeSchema = schema;
	}
	
	/**
	 * createUserTuple reads this on every call, so the change affects user tuples sent by searches
	 * and follower lists as well as the User field nested in tweets and direct messages.
	 */
	public void setUsersSchema(Schema schema){
		userSchema = schema;
	}
	
	public void setFriendshipsSchema(Schema schema){
		friendshipSchema = schema;
	}
	
	/**
	 * Stored for createTrendTuple, which builds a new trend tuple from it on each trend received.
	 */
	public void setTrandsSchema(Schema schema){
		trendSchema = schema;
	}
	
	/**
	 * Read by createRateLimitsStatusTuple for each endpoint entry.
	 */
	public void setRateLimitsSchema(Schema schema){
		rateLimitsStatusSchema = schema;
	}
	
	/**
	 * Builds the listener for the user stream and also stores it in userStreamListener. Only three
	 * callbacks do anything: stall warnings and exceptions go to sendStatus as warnings, statuses
	 * become tweet tuples and direct messages become direct-message tuples; all other events are
	 * accepted and discarded.
	 */
	private UserStreamListener createUserStreamListener() {
		userStreamListener = new UserStreamListener()
        {
			@Override
			public void onDeletionNotice(StatusDeletionNotice arg0) {
			}
			
			@Override
			public void onScrubGeo(long arg0, long arg1) {
				
			}
			
			@Override
			public void onStallWarning(StallWarning arg0) {
				// Reported with logWarning true so the stall shows in the log at warn level even
				// when the status port is disabled.
				sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_STALL,"Twitter reported a stall warning: " + arg0.getMessage(), true);
			}

			@Override
			public void onBlock(User arg0, User arg1) {
				
			}

			@Override
			public void onDeletionNotice(long arg0, long arg1) {
				
			}

			@Override
			public void onDirectMessage(DirectMessage message) {
				// Converts the message through the reused directMessageTuple and hands it to the
				// input adapter.
				sendDirectMessageTuple(message);
			}

			@Override
			public void onFavorite(User arg0, User arg1, Status arg2) {
				
			}

			@Override
			public void onFollow(User arg0, User arg1) {
				
			}

			@Override
			public void onFriendList(long[] arg0) {
				
			}

			@Override
			public void onUnblock(User arg0, User arg1) {
				
			}

			@Override
			public void onUnfavorite(User arg0, User arg1, Status arg2) {
				
			}

			@Override
			public void onUserListCreation(User arg0, UserList arg1) {
				
			}

			@Override
			public void onUserListDeletion(User arg0, UserList arg1) {
				
			}

			@Override
			public void onUserListMemberAddition(User arg0, User arg1, UserList arg2) {
				
			}

			@Override
			public void onUserListMemberDeletion(User arg0, User arg1, UserList arg2) {
				
			}

			@Override
			public void onUserListSubscription(User arg0, User arg1, UserList arg2) {
				
			}

			@Override
			public void onUserListUnsubscription(User arg0, User arg1, UserList arg2) {
				
			}

			@Override
			public void onUserListUpdate(User arg0, UserList arg1) {
				
			}

			@Override
			public void onUserProfileUpdate(User arg0) {
				
			}

			@Override
			public void onTrackLimitationNotice(int arg0) {

			}

			@Override
			public void onException(Exception ex) {
				// A message of "Inflater has been closed" is dropped without a status; every other
				// exception message is reported as a system error and logged as a warning.
				if(ex.getMessage().equals("Inflater has been closed")){
					// Ignored
				}
				else{
					sendStatus(STATUS_TYPE_SYSTEM, STATUS_ACTION_ERROR, "Twitter reported an error on the user listen feed: " + ex.getMessage(), true);
				}
			}

			@Override
			public void onStatus(Status arg0) {
				// Tags the tweet with whatever currentTweetType holds when the callback runs, not
				// the value at listener creation.
				sendTweetTuple(arg0,currentTweetType);
			}

			@Override
			public void onFavoritedRetweet(User arg0, User arg1, Status arg2) {
			}

			@Override
			public void onQuotedTweet(User arg0, User arg1, Status arg2) {
			}

			@Override
			public void onRetweetedRetweet(User arg0, User arg1, Status arg2) {
			}

			@Override
			public void onUnfollow(User arg0, User arg1) {
			}

			@Override
			public void onUserDeletion(long arg0) {
			}

			@Override
			public void onUserSuspension(long arg0) {
			}
        };
        
        return userStreamListener;
	}
	
	/**
	 * Listener for the sample, link and filter streams, stored in statusListener. Stalls and
	 * exceptions go to sendStatus as warnings and each status becomes a tweet tuple; deletion,
	 * scrub-geo and track-limitation notices are ignored.
	 */
	private StatusListener createStatusListener() {
		statusListener = new StatusListener()
        {
			@Override
			public void onDeletionNotice(StatusDeletionNotice arg0) {
			}
			
			@Override
			public void onScrubGeo(long arg0, long arg1) {
			}
			
			@Override
			public void onStallWarning(StallWarning arg0) {
				sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_STALL,"Twitter reported a stall warning: " + arg0.getMessage(), true);
			}

			@Override
			public void onTrackLimitationNotice(int paramInt) {
			}

			@Override
			public void onStatus(Status arg0) {
				sendTweetTuple(arg0,currentTweetType);
			}

			@Override
			public void onException(Exception ex) {
				// Comparing with the constant first means an exception with a null message is
				// reported as an error instead of failing inside the callback.
				if("Inflater has been closed".equals(ex.getMessage())){
					// Ignored
				}
				else{
					sendStatus(STATUS_TYPE_SYSTEM, STATUS_ACTION_ERROR, "Twitter reported an error on the sample listen feed: " + ex.getMessage(), true);
				}
			}
        };
        
        return statusListener;
	}
	
	/**
	 * Schema for the optional GeoLocation tuple inside a tweet search: the two coordinates plus a
	 * radius and a unit string, matching the four values searchTweets needs before it adds a
	 * geocode to the query.
	 */
	public Schema createSearchGeoLocationSchema(String mainName){
		Schema.Field[] fields = new Schema.Field[4];
		fields[0] = new Schema.Field(GEOLOCATION_LONGITUDE_FIELD, CompleteDataType.forDouble());
		fields[1] = new Schema.Field(GEOLOCATION_LATITUDE_FIELD, CompleteDataType.forDouble());
		fields[2] = new Schema.Field(GEOLOCATION_RADIUS_FIELD, CompleteDataType.forDouble());
		fields[3] = new Schema.Field(GEOLOCATION_UNITS_FIELD, CompleteDataType.forString());
		
		// The suffix is appended only when Util.isEmpty says mainName has content, so "Search"
		// gives "SearchSearchGeoLocationSchema" while the constructor's empty name gives an
		// unsuffixed empty name.
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "SearchGeoLocationSchema"), fields);
	}
	
	/**
	 * Plain two-field coordinate schema; it is nested in tweets and, as list elements, in place
	 * coordinates.
	 */
	public Schema createGeoLocationSchema(String mainName){
		Schema.Field[] fields = new Schema.Field[2];
		fields[0] = new Schema.Field(GEOLOCATION_LONGITUDE_FIELD, CompleteDataType.forDouble());
		fields[1] = new Schema.Field(GEOLOCATION_LATITUDE_FIELD, CompleteDataType.forDouble());
		
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "GeoLocationSchema"), fields);
	}
	
	/**
	 * Twelve-field place schema in which both coordinate fields are lists of lists of geo tuples,
	 * mirroring the GeoLocation[][] arrays that getGeoLocationTuples converts.
	 */
	public Schema createPlaceSchema(String mainName){
		Schema.Field[] fields = new Schema.Field[12];
		// Each field gets its own geo schema built with the same mainName, so both coordinate
		// lists and the tweet's GeoLocation field carry equally named, equally shaped nested
		// schemas.
		fields[0] = new Schema.Field(PLACE_GEOMETRY_COORDINATES_FIELD, CompleteDataType.forList(CompleteDataType.forList(CompleteDataType.forTuple(createGeoLocationSchema(mainName)))));
		fields[1] = new Schema.Field(PLACE_BOUNDING_BOX_COORDINATES_FIELD, CompleteDataType.forList(CompleteDataType.forList(CompleteDataType.forTuple(createGeoLocationSchema(mainName)))));
		fields[2] = new Schema.Field(PLACE_BOUNDING_BOX_TYPE_FIELD, CompleteDataType.forString());
		fields[3] = new Schema.Field(PLACE_COUNTRY_FIELD, CompleteDataType.forString());
		fields[4] = new Schema.Field(PLACE_COUNTRY_CODE_FIELD, CompleteDataType.forString());
		fields[5] = new Schema.Field(PLACE_FULL_NAME_FIELD, CompleteDataType.forString());
		fields[6] = new Schema.Field(PLACE_GEOMETRY_TYPE_FIELD, CompleteDataType.forString());
		fields[7] = new Schema.Field(PLACE_ID_FIELD, CompleteDataType.forString());
		fields[8] = new Schema.Field(PLACE_NAME_FIELD, CompleteDataType.forString());
		fields[9] = new Schema.Field(PLACE_PLACE_TYPE_FIELD, CompleteDataType.forString());
		fields[10] = new Schema.Field(PLACE_STREET_ADDRESS_FIELD, CompleteDataType.forString());
		fields[11] = new Schema.Field(PLACE_URL_FIELD, CompleteDataType.forString());
		
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "PlaceSchema"), fields);
	}
	
	/**
	 * Twenty-one user fields; createUserTuple fills exactly these by name, so adding a field here
	 * without setting it there leaves it null in every user tuple.
	 */
	public Schema createUserSchema(String mainName){
		Schema.Field[] fields = new Schema.Field[21];
		fields[0] = new Schema.Field(USER_BIGGER_PROFILE_IMAGE_URL_FIELD, CompleteDataType.forString());
		fields[1] = new Schema.Field(USER_BIGGER_PROFILE_IMAGE_URL_HTTPS_FIELD, CompleteDataType.forString());
		fields[2] = new Schema.Field(USER_CREATED_AT_FIELD, CompleteDataType.forTimestamp());
		fields[3] = new Schema.Field(USER_DESCRIPTION_FIELD, CompleteDataType.forString());
		fields[4] = new Schema.Field(USER_FAVOURITES_COUNT_FIELD, CompleteDataType.forInt());
		fields[5] = new Schema.Field(USER_FOLLOWERS_COUNT_FIELD, CompleteDataType.forInt());
		fields[6] = new Schema.Field(USER_FRIENDS_COUNT_FIELD, CompleteDataType.forInt());
		fields[7] = new Schema.Field(USER_ID_FIELD, CompleteDataType.forLong());
		fields[8] = new Schema.Field(USER_LANG_FIELD, CompleteDataType.forString());
		fields[9] = new Schema.Field(USER_LISTED_COUNT_FIELD, CompleteDataType.forInt());
		fields[10] = new Schema.Field(USER_LOCATION_FIELD, CompleteDataType.forString());
		fields[11] = new Schema.Field(USER_MINI_PROFILE_IMAGE_URL_FIELD, CompleteDataType.forString());
		fields[12] = new Schema.Field(USER_MINI_PROFILE_IMAGE_URL_HTTPS_FIELD, CompleteDataType.forString());
		fields[13] = new Schema.Field(USER_NAME_FIELD, CompleteDataType.forString());
		fields[14] = new Schema.Field(USER_SCREEN_NAME_FIELD, CompleteDataType.forString());
		fields[15] = new Schema.Field(USER_TIME_ZONE_FIELD, CompleteDataType.forString());
		fields[16] = new Schema.Field(USER_URL_FIELD, CompleteDataType.forString());
		fields[17] = new Schema.Field(USER_UTC_OFFSET_FIELD, CompleteDataType.forInt());
		fields[18] = new Schema.Field(USER_FOLLOW_REQUEST_SENT_FIELD, CompleteDataType.forBoolean());
		fields[19] = new Schema.Field(USER_GEO_ENABLED_FIELD, CompleteDataType.forBoolean());
		fields[20] = new Schema.Field(USER_VERIFIED_FIELD, CompleteDataType.forBoolean());
		
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "UserSchema"), fields);
	}
	
	public Schema createFriendshipSchema(String mainName){
		Schema.Field[] fields = new Schema.Field[5];
		fields[0] = new Schema.Field(FRIENDSHIP_ID_FIELD, CompleteDataType.forLong());
		fields[1] = new Schema.Field(FRIENDSHIP_NAME_FIELD, CompleteDataType.forString());
		fields[2] = new Schema.Field(FRIENDSHIP_SCREEN_NAME_FIELD, CompleteDataType.forString());
		fields[3] = new Schema.Field(FRIENDSHIP_IS_FOLLOWING_NAME_FIELD, CompleteDataType.forBoolean());
		fields[4] = new Schema.Field(FRIENDSHIP_IS_FOLLOWED_BY_NAME_FIELD, CompleteDataType.forBoolean());
		
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "FriendshipSchema"), fields);
	}
	
	public Schema createTrendSchema(String mainName){
		Schema.Field[] fields = new Schema.Field[3];
		fields[0] = new Schema.Field(TREND_NAME_FIELD, CompleteDataType.forString());
		fields[1] = new Schema.Field(TREND_QUERY_FIELD, CompleteDataType.forString());
		fields[2] = new Schema.Field(TREND_URL_FIELD, CompleteDataType.forString());
		
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "TrendSchema"), fields);
	}
	
	public Schema createRateLimitsStatusSchema(String mainName){
		Schema.Field[] fields = new Schema.Field[5];
		fields[0] = new Schema.Field(RATE_LIMITS_STATUS_ENDPOINT_FIELD, CompleteDataType.forString());
		fields[1] = new Schema.Field(RATE_LIMITS_STATUS_LIMIT_FIELD, CompleteDataType.forInt());
		fields[2] = new Schema.Field(RATE_LIMITS_STATUS_REMAINING_FIELD, CompleteDataType.forInt());
		fields[3] = new Schema.Field(RATE_LIMITS_STATUS_RESET_TIME_IN_SECONDS_FIELD, CompleteDataType.forInt());
		fields[4] = new Schema.Field(RATE_LIMITS_STATUS_SECONDS_UNTIL_RESET_FIELD, CompleteDataType.forInt());
		
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "RateLimitsStatusSchema"), fields);
	}
	
	/**
	 * Twenty-two tweet fields with nested User, GeoLocation and Place tuples built from the same
	 * mainName; with mainName "Feed" the result is "FeedTweetSchema" holding "FeedUserSchema",
	 * "FeedGeoLocationSchema" and "FeedPlaceSchema".
	 */
	public Schema createTweetSchema(String mainName){
		Schema.Field[] fields = new Schema.Field[22];
		fields[0] = new Schema.Field(TWEET_TWEET_TYPE_FIELD, CompleteDataType.forString());
		fields[1] = new Schema.Field(TWEET_USER_FIELD, CompleteDataType.forTuple(createUserSchema(mainName)));
		fields[2] = new Schema.Field(TWEET_CONTRIBUTORS_FIELD, CompleteDataType.forList(CompleteDataType.forLong()));
		fields[3] = new Schema.Field(TWEET_GEOLOCATION_FIELD, CompleteDataType.forTuple(createGeoLocationSchema(mainName)));
		fields[4] = new Schema.Field(TWEET_PLACE_FIELD, CompleteDataType.forTuple(createPlaceSchema(mainName)));
		fields[5] = new Schema.Field(TWEET_CREATED_AT_FIELD, CompleteDataType.forTimestamp());
		fields[6] = new Schema.Field(TWEET_CURRENT_USER_RETWEET_ID_FIELD, CompleteDataType.forLong());
		fields[7] = new Schema.Field(TWEET_FAVORITE_COUNT_FIELD, CompleteDataType.forInt());
		fields[8] = new Schema.Field(TWEET_ID_FIELD, CompleteDataType.forLong());
		fields[9] = new Schema.Field(TWEET_IN_REPLY_TO_SCREEN_NAME_FIELD, CompleteDataType.forString());
		fields[10] = new Schema.Field(TWEET_IN_REPLY_TO_STATUS_ID_FIELD, CompleteDataType.forLong());
		fields[11] = new Schema.Field(TWEET_IN_REPLY_TO_USER_ID_FIELD, CompleteDataType.forLong());
		fields[12] = new Schema.Field(TWEET_ISO_LANGUAGE_CODE_FIELD, CompleteDataType.forString());
		fields[13] = new Schema.Field(TWEET_RETWEET_COUNT_FIELD, CompleteDataType.forInt());
		fields[14] = new Schema.Field(TWEET_SOURCE_FIELD, CompleteDataType.forString());
		fields[15] = new Schema.Field(TWEET_TEXT_FIELD, CompleteDataType.forString());
		fields[16] = new Schema.Field(TWEET_FAVORITED_FIELD, CompleteDataType.forBoolean());
		fields[17] = new Schema.Field(TWEET_POSSIBLY_SENSITIVE_FIELD, CompleteDataType.forBoolean());
		fields[18] = new Schema.Field(TWEET_RETWEET_FIELD, CompleteDataType.forBoolean());
		fields[19] = new Schema.Field(TWEET_RETWEETED_FIELD, CompleteDataType.forBoolean());
		fields[20] = new Schema.Field(TWEET_RETWEETED_BY_ME_FIELD, CompleteDataType.forBoolean());
		fields[21] = new Schema.Field(TWEET_TRUNCATED_FIELD, CompleteDataType.forBoolean());
		
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "TweetSchema"),fields);
	}
	
	/**
	 * A direct message carries only its sender as a nested user tuple plus the text; recipient
	 * details are not part of the tuple.
	 */
	public Schema createDirectMessageSchema(String mainName){
		Schema.Field[] fields = new Schema.Field[2];
		fields[0] = new Schema.Field(DIRECT_MESSAGE_USER_FIELD, CompleteDataType.forTuple(createUserSchema(mainName)));
		fields[1] = new Schema.Field(DIRECT_MESSAGE_TEXT_FIELD, CompleteDataType.forString());
		
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "DirectMessageSchema"),fields);
	}
	
	/**
	 * Returns the four credential properties, each placed on the Security tab of the property UI.
	 * Names must match bean properties of beanClass; a mismatch surfaces as the declared
	 * IntrospectionException.
	 */
	public static List<SBPropertyDescriptor> getSecurityPropertyDescriptors(Class<?> beanClass) throws IntrospectionException {
		List<SBPropertyDescriptor> descriptors = new LinkedList<SBPropertyDescriptor>();
		
		descriptors.add((new SBPropertyDescriptor(CONSUMER_KEY_PROPERTY_NAME, beanClass)).displayName(CONSUMER_KEY_DISPLAY_NAME).description(CONSUMER_KEY_DESCRIPTION).setUIHints(UIHints.create().setTab(SECURITY_TAB)));
		descriptors.add((new SBPropertyDescriptor(CONSUMER_SECRET_PROPERTY_NAME, beanClass)).displayName(CONSUMER_SECRET_DISPLAY_NAME).description(CONSUMER_SECRET_DESCRIPTION).setUIHints(UIHints.create().setTab(SECURITY_TAB)));
		descriptors.add((new SBPropertyDescriptor(ACCESS_TOKEN_PROPERTY_NAME, beanClass)).displayName(ACCESS_TOKEN_DISPLAY_NAME).description(ACCESS_TOKEN_DESCRIPTION).setUIHints(UIHints.create().setTab(SECURITY_TAB)));
		descriptors.add((new SBPropertyDescriptor(ACCESS_TOKEN_SECRET_PROPERTY_NAME, beanClass)).displayName(ACCESS_TOKEN_SECRET_DISPLAY_NAME).description(ACCESS_TOKEN_SECRET_DESCRIPTION).setUIHints(UIHints.create().setTab(SECURITY_TAB)));
		
		return descriptors;
	}
	
	
	/**
	 * Fills the shared tweetTuple from a status and forwards it to the input adapter. Synchronized
	 * because stream callback threads and the search and timeline loops can call it concurrently
	 * while it mutates the same tweetTuple and geoLocationTuple instances.
	 */
	private synchronized void sendTweetTuple(Status tweet, String tweetType){
		// Clearing first ensures no value from the previous tweet survives when a field is not set
		// below.
		tweetTuple.clear();
		try{
			tweetTuple.setString(TWEET_TWEET_TYPE_FIELD, tweetType);
			tweetTuple.setString(TWEET_TEXT_FIELD, tweet.getText());
			tweetTuple.setString(TWEET_SOURCE_FIELD, tweet.getSource());
			tweetTuple.setString(TWEET_ISO_LANGUAGE_CODE_FIELD, tweet.getLang());
			tweetTuple.setString(TWEET_IN_REPLY_TO_SCREEN_NAME_FIELD, tweet.getInReplyToScreenName());
			tweetTuple.setTimestamp(TWEET_CREATED_AT_FIELD, new Timestamp(tweet.getCreatedAt()));
			tweetTuple.setBoolean(TWEET_FAVORITED_FIELD, tweet.isFavorited());
			tweetTuple.setBoolean(TWEET_POSSIBLY_SENSITIVE_FIELD, tweet.isPossiblySensitive());
			tweetTuple.setBoolean(TWEET_RETWEET_FIELD, tweet.isRetweet());
			tweetTuple.setBoolean(TWEET_RETWEETED_FIELD, tweet.isRetweeted());
			tweetTuple.setBoolean(TWEET_RETWEETED_BY_ME_FIELD, tweet.isRetweetedByMe());
			tweetTuple.setBoolean(TWEET_TRUNCATED_FIELD, tweet.isTruncated());
			tweetTuple.setLong(TWEET_CURRENT_USER_RETWEET_ID_FIELD, tweet.getCurrentUserRetweetId());
			tweetTuple.setLong(TWEET_ID_FIELD, tweet.getId());
			tweetTuple.setLong(TWEET_IN_REPLY_TO_STATUS_ID_FIELD, tweet.getInReplyToStatusId());
			tweetTuple.setLong(TWEET_IN_REPLY_TO_USER_ID_FIELD, tweet.getInReplyToUserId());
			tweetTuple.setInt(TWEET_FAVORITE_COUNT_FIELD, tweet.getFavoriteCount());
			tweetTuple.setInt(TWEET_RETWEET_COUNT_FIELD, tweet.getRetweetCount());
			
			// Reset the shared geoLocation tuple for each tweet
			geoLocationTuple.clear();
			
			// When the tweet has no geolocation, both coordinates stay null but the nested tuple
			// is still attached, so the GeoLocation field is present with null contents rather
			// than null itself.
			if(tweet.getGeoLocation() != null){
				geoLocationTuple.setDouble(GEOLOCATION_LATITUDE_FIELD, tweet.getGeoLocation().getLatitude());
				geoLocationTuple.setDouble(GEOLOCATION_LONGITUDE_FIELD, tweet.getGeoLocation().getLongitude());
			}
			
			tweetTuple.setTuple(TWEET_GEOLOCATION_FIELD, geoLocationTuple);
			
			// createPlaceTuple returns a tuple with unset fields for a null place, so Place is
			// likewise never null in the output.
			tweetTuple.setTuple(TWEET_PLACE_FIELD, createPlaceTuple(tweet.getPlace()));
			
			tweetTuple.setTuple(TWEET_USER_FIELD, createUserTuple(tweet.getUser()));
			
			// Contributors are copied into a list of Long; with a null or empty array the field is
			// set to an empty list, not null.
			List<Long> contributors = new ArrayList<Long>();
			if(tweet.getContributors() != null && tweet.getContributors().length > 0){
				for(int x = 0; x < tweet.getContributors().length; x++){
					contributors.add(new Long(tweet.getContributors()[x]));
				}
			}
			tweetTuple.setList(TWEET_CONTRIBUTORS_FIELD, contributors);
			
			// With no adapter attached the tuple is built and then discarded.
			if(inputAdapter != null){
				inputAdapter.sendTweetTuple(tweetTuple);
			}
		}
		catch(TupleException e){
			// A conversion failure drops this tweet and is only logged; it is not sent to the
			// status port, and processing of later tweets continues.
			logger.warn("Failed to convert tweet: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Converts an incoming direct message into the reused directMessageTuple, attaching the sender
	 * as a user tuple, and forwards it to the input adapter when one is set; conversion failures
	 * are only logged.
	 */
	private void sendDirectMessageTuple(DirectMessage directMessage){
		try{
			directMessageTuple.clear();
			directMessageTuple.setTuple(DIRECT_MESSAGE_USER_FIELD, createUserTuple(directMessage.getSender()));
			directMessageTuple.setField(DIRECT_MESSAGE_TEXT_FIELD, directMessage.getText());
			if(inputAdapter != null){
				inputAdapter.sendDirectMessageTuple(directMessageTuple);
			}
		}
		catch(TupleException e){
			logger.warn("Failed to convert direct message: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Builds a new tuple from the current userSchema on each call, so callers may keep the result.
	 * A null user yields a tuple whose fields were never set.
	 */
	private Tuple createUserTuple(User user) throws TupleException{
		Tuple userTuple = userSchema.createTuple();
		
		if(user != null){
			userTuple.setString(USER_BIGGER_PROFILE_IMAGE_URL_FIELD, user.getBiggerProfileImageURL());
			userTuple.setString(USER_BIGGER_PROFILE_IMAGE_URL_HTTPS_FIELD, user.getBiggerProfileImageURLHttps());
			userTuple.setTimestamp(USER_CREATED_AT_FIELD, new Timestamp(user.getCreatedAt()));
			userTuple.setString(USER_DESCRIPTION_FIELD, user.getDescription());
			userTuple.setInt(USER_FAVOURITES_COUNT_FIELD, user.getFavouritesCount());
			userTuple.setInt(USER_FOLLOWERS_COUNT_FIELD, user.getFollowersCount());
			userTuple.setInt(USER_FRIENDS_COUNT_FIELD, user.getFriendsCount());
			userTuple.setInt(USER_LISTED_COUNT_FIELD, user.getListedCount());
			userTuple.setLong(USER_ID_FIELD, user.getId());
			userTuple.setString(USER_LOCATION_FIELD, user.getLocation());
			userTuple.setString(USER_MINI_PROFILE_IMAGE_URL_FIELD, user.getMiniProfileImageURL());
			userTuple.setString(USER_MINI_PROFILE_IMAGE_URL_HTTPS_FIELD, user.getMiniProfileImageURLHttps());
			userTuple.setString(USER_NAME_FIELD, user.getName());
			userTuple.setString(USER_SCREEN_NAME_FIELD, user.getScreenName());
			userTuple.setString(USER_TIME_ZONE_FIELD, user.getTimeZone());
			userTuple.setString(USER_URL_FIELD, user.getURL());
			userTuple.setString(USER_LANG_FIELD, user.getLang());
			userTuple.setInt(USER_UTC_OFFSET_FIELD, user.getUtcOffset());
			userTuple.setBoolean(USER_GEO_ENABLED_FIELD, user.isGeoEnabled());
			userTuple.setBoolean(USER_FOLLOW_REQUEST_SENT_FIELD, user.isFollowRequestSent());
			userTuple.setBoolean(USER_VERIFIED_FIELD, user.isVerified());
		}
		
		return userTuple;
	}
	
	/**
	 * Fresh place tuple per call, built from placeSchema; for a null place the tuple is returned
	 * with no fields set. The coordinate arrays are converted by getGeoLocationTuples.
	 */
	private Tuple createPlaceTuple(Place place) throws TupleException{
		Tuple placeTuple = placeSchema.createTuple();
		if(place != null){
			placeTuple.setString(PLACE_URL_FIELD, place.getURL());
			placeTuple.setString(PLACE_STREET_ADDRESS_FIELD, place.getStreetAddress());
			placeTuple.setString(PLACE_PLACE_TYPE_FIELD, place.getPlaceType());
			placeTuple.setString(PLACE_NAME_FIELD, place.getName());
			placeTuple.setString(PLACE_ID_FIELD, place.getId());
			placeTuple.setString(PLACE_GEOMETRY_TYPE_FIELD, place.getGeometryType());
			placeTuple.setString(PLACE_FULL_NAME_FIELD, place.getFullName());
			placeTuple.setString(PLACE_COUNTRY_CODE_FIELD, place.getCountryCode());
			placeTuple.setString(PLACE_COUNTRY_FIELD, place.getCountry());
			placeTuple.setString(PLACE_BOUNDING_BOX_TYPE_FIELD, place.getBoundingBoxType());

			// Both coordinate fields receive a list even when the place has no coordinates,
			// because getGeoLocationTuples returns an empty outer list for a null array.
			placeTuple.setList(PLACE_BOUNDING_BOX_COORDINATES_FIELD, getGeoLocationTuples(place.getBoundingBoxCoordinates()));
			placeTuple.setList(PLACE_GEOMETRY_COORDINATES_FIELD, getGeoLocationTuples(place.getGeometryCoordinates()));
		}
		
		return placeTuple;
	}
	
	/**
	 * Fresh tuple per friendship from friendshipSchema; a null friendship gives a tuple with no
	 * fields set.
	 */
	private Tuple createFriendshipTuple(Friendship friendship) throws TupleException{
		Tuple friendshipTuple = friendshipSchema.createTuple();
		if(friendship != null){
			friendshipTuple.setLong(FRIENDSHIP_ID_FIELD, friendship.getId());
			friendshipTuple.setString(FRIENDSHIP_NAME_FIELD, friendship.getName());
			friendshipTuple.setString(FRIENDSHIP_SCREEN_NAME_FIELD, friendship.getScreenName());
			friendshipTuple.setBoolean(FRIENDSHIP_IS_FOLLOWING_NAME_FIELD, friendship.isFollowing());
			friendshipTuple.setBoolean(FRIENDSHIP_IS_FOLLOWED_BY_NAME_FIELD, friendship.isFollowedBy());
		}
		
		return friendshipTuple;
	}
	
	/**
	 * Fresh trend tuple per call; only name, query and URL are copied.
	 */
	private Tuple createTrendTuple(Trend trend) throws TupleException{
		Tuple trendTuple = trendSchema.createTuple();
		if(trend != null){
			trendTuple.setString(TREND_NAME_FIELD, trend.getName());
			trendTuple.setString(TREND_QUERY_FIELD, trend.getQuery());
			trendTuple.setString(TREND_URL_FIELD, trend.getURL());
		}
		
		return trendTuple;
	}
	
	/**
	 * The endpoint is written only when a status object exists, so a null status yields a tuple
	 * without even the endpoint name.
	 */
	private Tuple createRateLimitsStatusTuple(RateLimitStatus rateLimitStatus, String endpoint) throws TupleException{
		Tuple rateLimitsStatusTuple = rateLimitsStatusSchema.createTuple();
		if(rateLimitStatus != null){
			rateLimitsStatusTuple.setString(RATE_LIMITS_STATUS_ENDPOINT_FIELD, endpoint);
			rateLimitsStatusTuple.setInt(RATE_LIMITS_STATUS_LIMIT_FIELD, rateLimitStatus.getLimit());
			rateLimitsStatusTuple.setInt(RATE_LIMITS_STATUS_REMAINING_FIELD, rateLimitStatus.getRemaining());
			rateLimitsStatusTuple.setInt(RATE_LIMITS_STATUS_RESET_TIME_IN_SECONDS_FIELD, rateLimitStatus.getResetTimeInSeconds());
			rateLimitsStatusTuple.setInt(RATE_LIMITS_STATUS_SECONDS_UNTIL_RESET_FIELD, rateLimitStatus.getSecondsUntilReset());
		}
		
		return rateLimitsStatusTuple;
	}
	
	/**
	 * Converts a two-level coordinate array into nested lists of geo tuples. Null points are
	 * skipped but their inner list is kept, so [[a, null, b]] becomes [[a, b]] and [[null]]
	 * becomes [[]]; a null outer array gives an empty outer list.
	 */
	private ArrayList<ArrayList<Tuple>> getGeoLocationTuples(GeoLocation[][] geoLocations)  throws TupleException{
		ArrayList<ArrayList<Tuple>> geoLocationTuples = new ArrayList<ArrayList<Tuple>>();
		if(geoLocations != null){
			for(int x = 0; x < geoLocations.length; x++){
				ArrayList<Tuple> geoLocationInnerTupleList = new ArrayList<Tuple>();
				for(int y = 0; y < geoLocations[x].length; y++){
					GeoLocation geoLoc = geoLocations[x][y];
					
					if(geoLoc != null){
						// Each point gets its own tuple from geoLocationSchema, unlike the single
						// shared tuple used for a tweet's own location.
						Tuple geoLocationTupleSub = geoLocationSchema.createTuple();
						geoLocationTupleSub.setField(GEOLOCATION_LATITUDE_FIELD, geoLoc.getLatitude());
						geoLocationTupleSub.setField(GEOLOCATION_LONGITUDE_FIELD, geoLoc.getLongitude());
						
						geoLocationInnerTupleList.add(geoLocationTupleSub);
					}
				}
				
				geoLocationTuples.add(geoLocationInnerTupleList);
			}
		}
		
		return geoLocationTuples;
	}
	
	/**
	 * Convenience overload that logs at info level rather than warn.
	 */
	public void sendStatus(String type, String action, String message){
		sendStatus(type, action, message, false);
	}
	
	/**
	 * Central reporting path for all requests and callbacks: emits a status tuple when the port is
	 * enabled and attached, then logs the same type, action and message at warn or info level
	 * depending on logWarning.
	 */
	public void sendStatus(String type, String action, String message, boolean logWarning){
		// Both the enable flag and an attached port are required; otherwise the status exists only
		// in the log.
		if(getEnableStatusPort() && statusPort != null){
			statusPort.onStatus(type, action, null, message, Timestamp.now());
		}
		
		if(logWarning){
			logger.warn(String.format("Type: %s Action: %s Message: %s", type, action, message));
		}
		else{
			logger.info(String.format("Type: %s Action: %s Message: %s", type, action, message));
		}
	}
	
	/**
	 * Releases the current stream and async client so a new request starts from nothing. Stream
	 * request methods call this before creating their stream, and shutdown and suspend call it
	 * directly; any tweet or retweet started later recreates the async client through
	 * createAsyncTwitter.
	 */
	public void shutdownTwitterStreams(){
		statusListener = null;
		userStreamListener = null;
		if(twitterStream != null){
			// cleanUp runs before shutdown, and the field is then nulled so the next request
			// builds a new stream rather than reusing a closed one.
			twitterStream.cleanUp();
			twitterStream.shutdown();
			twitterStream = null;
		}
		
		// The async client is released too, so a stream request also ends the posting client; its
		// credentials are picked up anew the next time a tweet or retweet creates it.
		if(asyncTwitter != null){
			asyncTwitter.shutdown();
			asyncTwitter = null;
		}
	}
	
	/**
	 * Builds a user stream with the user listener, reports the not-supported status, then shuts
	 * everything down again; the stream is never started, so the call ends with no stream or async
	 * client held.
	 */
	public void userRequest() throws StreamBaseException {
		shutdownTwitterStreams();
		twitterStream = createTwitterStream();
		currentTweetType = TWEET_TYPE_USER;
		twitterStream.addListener(createUserStreamListener());
		sendStatus(STATUS_TYPE_DEPRECATED,STATUS_ACTION_NOT_SUPPORTED, "Since Twitter4J 4.0.7, you are no longer able to use this method due to the API changes: User Streams endpoint has been turned off.");
		shutdownTwitterStreams();
	}	
	
	/**
	 * Starts a filtered stream from the nested Filter tuple. Count, UserIDs and Keywords are read
	 * only when present, non-null and of the exact expected type; the request is refused unless at
	 * least one keyword or user id remains. Only then is the previous stream replaced.
	 */
	public void filterRequest(Tuple tuple) throws StreamBaseException {
		// A missing, null or non-tuple Filter field is treated like an empty filter and ends in
		// the invalid-input status below.
		Tuple filterTuple = (tuple.getSchema().hasField(CONTROL_FILTER_FIELD) && tuple.getSchema().getField(CONTROL_FILTER_FIELD).getDataType().equals(DataType.TUPLE) && !tuple.isNull(CONTROL_FILTER_FIELD) ? tuple.getTuple(CONTROL_FILTER_FIELD) : null);
		
		String[] track = null;
		long[] follow = null;
		int count = 0;
		
		// Initialize the track to empty list
		if(filterTuple == null){
			track = new String[0];
			follow = new long[0];
		}
		else{
			Schema filterTupleSchema = filterTuple.getSchema();
			
			// Count defaults to 0 when absent, null or not an int; it is passed unchanged as the
			// first FilterQuery argument.
			count = (filterTupleSchema.hasField(FILTER_COUNT_FIELD) && filterTupleSchema.getField(FILTER_COUNT_FIELD).getCompleteDataType().equals(CompleteDataType.forInt()) && !filterTuple.isNull(FILTER_COUNT_FIELD) ? filterTuple.getInt(FILTER_COUNT_FIELD) : 0);
			
			// UserIDs must be declared exactly as a list of long; a list of int, for example, is
			// ignored and contributes no ids.
			List<?> userIds =  (filterTupleSchema.hasField(FILTER_USER_IDS_FIELD) && filterTupleSchema.getField(FILTER_USER_IDS_FIELD).getCompleteDataType().equals(CompleteDataType.forList(CompleteDataType.forLong())) && !filterTuple.isNull(FILTER_USER_IDS_FIELD) ? filterTuple.getList(FILTER_USER_IDS_FIELD) : null);
			follow = new long[userIds == null ? 0 : userIds.size()];
			if(userIds != null){
				for(int x  = 0; x < userIds.size(); x++){
					follow[x] = (Long)userIds.get(x);
				}
			}
			
			List<?> keywords = (filterTupleSchema.hasField(FILTER_KEYWORDS_FIELD) && filterTupleSchema.getField(FILTER_KEYWORDS_FIELD).getCompleteDataType().equals(CompleteDataType.forList(CompleteDataType.forString())) && !filterTuple.isNull(FILTER_KEYWORDS_FIELD) ? filterTuple.getList(FILTER_KEYWORDS_FIELD) : null);
			
			// The arrays are sized to the list lengths, so an empty keyword list and a missing one
			// both give a zero-length track.
			track = new String[keywords == null ? 0 : keywords.size()];
			if(keywords != null){
				for(int x  = 0; x < keywords.size(); x++){
					track[x] = (String)keywords.get(x);
				}
			}
		}
		
		// Example: Keywords ["java"] with no UserIDs gives track length 1 and follow length 0 and
		// proceeds; neither field supplied gives 0 and 0 and stops here with a warning.
		if(track.length == 0 && follow.length == 0){
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("A keyword or userId must be supplied to filter on"), true);
			return;
		}
		
		// Replacement happens only after validation, so an invalid filter request leaves any
		// running stream untouched.
		shutdownTwitterStreams();
		twitterStream = createTwitterStream();
		// Set before the listener is attached so the first filtered status is tagged Filter rather
		// than with the previous stream's type.
		currentTweetType = TWEET_TYPE_FILTER;
		twitterStream.addListener(createStatusListener());
		
		// FilterQuery receives the count, the user ids to follow and the keywords to track, in
		// that order.
		twitterStream.filter(new FilterQuery(count, follow, track));
	}
	
	/**
	 * Replaces any running stream with the sample stream; results arrive later through the status
	 * listener tagged Sample.
	 */
	public void sampleRequest() throws StreamBaseException {
		shutdownTwitterStreams();
		twitterStream = createTwitterStream();
		currentTweetType = TWEET_TYPE_SAMPLE;
		twitterStream.addListener(createStatusListener());
		
		twitterStream.sample();
	}
	
	/**
	 * Replaces any running stream with the links stream, started with a count of 0, and tags
	 * results as Link.
	 */
	public void linkRequest() throws StreamBaseException {
		shutdownTwitterStreams();
		twitterStream = createTwitterStream();
		currentTweetType = TWEET_TYPE_LINK;
		twitterStream.addListener(createStatusListener());
		
		twitterStream.links(0);
	}
	
	/**
	 * Fetches the home timeline of the configured account with a freshly built client and sends
	 * each status as a tweet tuple tagged Timeline Result, bracketed by start and completion
	 * statuses.
	 */
	public void timelineRequest(Tuple tuple) throws StreamBaseException {
		try{
			sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_STARTING_TIMELINE_REQUEST, String.format("Starting the user requested timeline request"));
			
			Twitter twitter = new TwitterFactory(createConfigurationBuilder().build()).getInstance();
			
			// A single call to getHomeTimeline, so only the statuses that call returns are sent;
			// no further pages are requested.
			List<Status> statuses = twitter.getHomeTimeline();
			
			for (Status tweet : statuses) {
			    // This loop runs on the caller's thread and shares sendTweetTuple's lock with any
			    // running stream, so timeline and stream tuples never interleave inside one tuple.
			    sendTweetTuple(tweet, TWEET_TYPE_TIMELINE_RESULT);
			}
			
			sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_STARTING_TIMELINE_COMPLETED, String.format("Completed the user requested timeline"));
		}
		catch (TwitterException te) {
            // Library errors and any other exception are both turned into warn-level error
            // statuses; nothing is rethrown despite the throws clause.
            sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Failed to get timeline: " + te.getMessage(),true);
        } catch (Exception ex){
        	sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Twitter reported an error during timeline request: " + ex.getMessage(),true);
        }
	}
	
	/**
	 * Requests the rate-limit table with a fresh client and sends one tuple per endpoint key, then
	 * a success status; failures become warn-level error statuses.
	 */
	public void rateLimitsStatus() throws StreamBaseException {
		try{
			Twitter twitter = new TwitterFactory(createConfigurationBuilder().build()).getInstance();
			Map<String, RateLimitStatus> rateLimitStatus = twitter.getRateLimitStatus();
			
			for(String endpoint : rateLimitStatus.keySet()){
				RateLimitStatus status = rateLimitStatus.get(endpoint);
				
				if(inputAdapter != null){
					inputAdapter.sendRateLimitsStatusTuple(createRateLimitsStatusTuple(status, endpoint));
				}
			}
			
			sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_SUCCESS, String.format("Completed the rate limits status request"));
		}
		catch(TwitterException te){
            sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Failed to get rate limits: " + te.getMessage(), true);
        } 
		catch(Exception ex){
        	sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Twitter reported an error during rate limits request: " + ex.getMessage(), true);
        }
	}
	
	/**
	 * Runs a tweet search from the nested SearchTweets tuple. The search term is required; since
	 * date, result count and a full geocode are optional. Results from every page of the search
	 * are sent as tweet tuples tagged Search Result, with start and completion statuses around
	 * them.
	 */
	public void searchTweets(Tuple tuple) throws StreamBaseException {
		try{
			Tuple searchTuple = (tuple.getSchema().hasField(CONTROL_SEARCH_TWEETS_FIELD) && tuple.getSchema().getField(CONTROL_SEARCH_TWEETS_FIELD).getDataType() == DataType.TUPLE && !tuple.isNull(CONTROL_SEARCH_TWEETS_FIELD) ? tuple.getTuple(CONTROL_SEARCH_TWEETS_FIELD) : null);

			if(searchTuple == null){
				sendStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_INVALID, String.format("A field '%s' of type Tuple with at least a field '%s' of type String must be provided", CONTROL_SEARCH_TWEETS_FIELD, SEARCH_TWEETS_SEARCH_TERM_FIELD), true);
				return;
			}
			
			Schema searchTupleSchema = searchTuple.getSchema();
			// SearchTerm is read when present and non-null without checking its type; a missing or
			// null term becomes the empty string and is rejected just below.
			String searchTerm = searchTupleSchema.hasField(SEARCH_TWEETS_SEARCH_TERM_FIELD) && !searchTuple.isNull(SEARCH_TWEETS_SEARCH_TERM_FIELD) ? searchTuple.getString(SEARCH_TWEETS_SEARCH_TERM_FIELD): "";
			if(searchTerm.length() <= 0){
				sendStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_INVALID, String.format("A search term must be provided"), true);
				return;
			}
			
			// Since is honoured only when typed as timestamp; any other type is ignored rather
			// than rejected.
			Timestamp sinceTime = (searchTupleSchema.hasField(SEARCH_TWEETS_SINCE_FIELD) && searchTupleSchema.getField(SEARCH_TWEETS_SINCE_FIELD).getCompleteDataType().equals(CompleteDataType.forTimestamp()) && !searchTuple.isNull(SEARCH_TWEETS_SINCE_FIELD) ? searchTuple.getTimestamp(SEARCH_TWEETS_SINCE_FIELD) : null);
			Tuple geoLocation = (searchTupleSchema.hasField(SEARCH_TWEETS_GEOLOCATION_FIELD) && searchTupleSchema.getField(SEARCH_TWEETS_GEOLOCATION_FIELD).getDataType() == DataType.TUPLE && !searchTuple.isNull(SEARCH_TWEETS_GEOLOCATION_FIELD) ? searchTuple.getTuple(SEARCH_TWEETS_GEOLOCATION_FIELD) : null);
			
			Double latitude = null;
			Double longitude = null;
			Double radius = null;
			String units = null;
			
			if(geoLocation != null){
				Schema geoLocationTupleSchema = geoLocation.getSchema();
			
				latitude = (geoLocationTupleSchema.hasField(GEOLOCATION_LATITUDE_FIELD) && geoLocationTupleSchema.getField(GEOLOCATION_LATITUDE_FIELD).getCompleteDataType().equals(CompleteDataType.forDouble()) && !geoLocation.isNull(GEOLOCATION_LATITUDE_FIELD) ? geoLocation.getDouble(GEOLOCATION_LATITUDE_FIELD) : null);
				longitude = (geoLocationTupleSchema.hasField(GEOLOCATION_LONGITUDE_FIELD) && geoLocationTupleSchema.getField(GEOLOCATION_LONGITUDE_FIELD).getCompleteDataType().equals(CompleteDataType.forDouble()) && !geoLocation.isNull(GEOLOCATION_LONGITUDE_FIELD) ? geoLocation.getDouble(GEOLOCATION_LONGITUDE_FIELD) : null);
				radius = (geoLocationTupleSchema.hasField(GEOLOCATION_RADIUS_FIELD) && geoLocationTupleSchema.getField(GEOLOCATION_RADIUS_FIELD).getCompleteDataType().equals(CompleteDataType.forDouble()) && !geoLocation.isNull(GEOLOCATION_RADIUS_FIELD) ? geoLocation.getDouble(GEOLOCATION_RADIUS_FIELD) : null);
				units = (geoLocationTupleSchema.hasField(GEOLOCATION_UNITS_FIELD) && geoLocationTupleSchema.getField(GEOLOCATION_UNITS_FIELD).getCompleteDataType().equals(CompleteDataType.forString()) && !geoLocation.isNull(GEOLOCATION_UNITS_FIELD) ? geoLocation.getString(GEOLOCATION_UNITS_FIELD) : null);
			}
			
			// Count must be an int; a missing, null or non-int value leaves the library's default
			// page size.
			Integer count = (searchTupleSchema.hasField(SEARCH_TWEETS_COUNT_FIELD) && searchTupleSchema.getField(SEARCH_TWEETS_COUNT_FIELD).getCompleteDataType().equals(CompleteDataType.forInt()) && !searchTuple.isNull(SEARCH_TWEETS_COUNT_FIELD) ? searchTuple.getInt(SEARCH_TWEETS_COUNT_FIELD) : null);
			
			Query query = new Query();
			
			// Zero and negative counts are ignored, so count 0 behaves like no count.
			if(count != null && count > 0){
				query.count(count);
			}
			
			query.setQuery(searchTerm);
			
			if(sinceTime != null){
				// Only the calendar day is sent; the time portion of the Since timestamp is
				// dropped by the yyyy-MM-dd pattern, using the JVM's default time zone.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				String aDate = formatter.format(sinceTime.toDate());
				query.setSince(aDate);
			}
			
			// All four geo values are needed; a GeoLocation tuple with latitude and longitude but
			// no radius, or units of the wrong type, silently leaves the query without a geocode.
			boolean haveAllGeoParams = longitude != null && latitude != null && radius != null && units != null;
           
			if(haveAllGeoParams){
				GeoLocation location = new GeoLocation(latitude, longitude);
				query.setGeoCode(location, radius, units);
			}
			
			sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_STARTING_SEARCH_REQUEST, String.format("Starting the request to search for tweets: %s", searchTerm));
			
			Twitter twitter = new TwitterFactory(createConfigurationBuilder().build()).getInstance();
			
            QueryResult result;
            // Each pass sends one page; nextQuery returns the query for the following page, and
            // the loop ends when it returns null, so large result sets can take many requests.
            do {
            	result = twitter.search(query);
                List<Status> tweets = result.getTweets();
                for (Status tweet : tweets) {
                    sendTweetTuple(tweet, TWEET_TYPE_SEARCH_RESULT);
                }
            } while ((query = result.nextQuery()) != null);
            
            sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_STARTING_REQUEST_COMPLETED, String.format("Completed the request to search for tweets: %s", searchTerm));
        } catch (TwitterException te) {
            sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Failed to search tweets: " + te.getMessage(),true);
        } catch (Exception ex){
        	sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Twitter reported an error during search request: " + ex.getMessage(),true);
        }
	}
	
	/**
	 * Searches users by term and sends one user tuple per match. Only page 1 of the results is
	 * requested, so further matches beyond the first page are not sent.
	 */
	public void searchUsers(Tuple tuple) throws StreamBaseException {
		try{
			Tuple searchTuple = (tuple.getSchema().hasField(CONTROL_SEARCH_USERS_FIELD) && tuple.getSchema().getField(CONTROL_SEARCH_USERS_FIELD).getDataType() == DataType.TUPLE && !tuple.isNull(CONTROL_SEARCH_USERS_FIELD) ? tuple.getTuple(CONTROL_SEARCH_USERS_FIELD) : null);

			if(searchTuple == null){
				sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("A field '%s' of type Tuple with at least a field '%s' of type String must be provided", CONTROL_SEARCH_USERS_FIELD, SEARCH_TWEETS_SEARCH_TERM_FIELD), true);
				return;
			}
			
			Schema searchTupleSchema = searchTuple.getSchema();
			// As with tweet search, a missing or null SearchTerm becomes empty and is refused with
			// an invalid-input status.
			String searchTerm = searchTupleSchema.hasField(SEARCH_USERS_SEARCH_TERM_FIELD) && !searchTuple.isNull(SEARCH_USERS_SEARCH_TERM_FIELD) ? searchTuple.getString(SEARCH_USERS_SEARCH_TERM_FIELD): "";
			if(searchTerm.length() <= 0){
				sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("A search term must be provided"), true);
				return;
			}
			
			sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_STARTING_SEARCH_REQUEST, String.format("Starting the request to search for users: %s", searchTerm));
			
			Twitter twitter = new TwitterFactory(createConfigurationBuilder().build()).getInstance();
			ResponseList<User> users = twitter.searchUsers(searchTerm,1);
			
			for(User user : users){
				if(inputAdapter != null){
					inputAdapter.sendUserTuple(createUserTuple(user));
				}
			}
			
			sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_STARTING_REQUEST_COMPLETED, String.format("Completed the request to search for users: %s", searchTerm));
        } catch (TwitterException te) {
            sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Failed to search users: " + te.getMessage(),true);
        } catch (Exception ex){
        	sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Twitter reported an error during search users request: " + ex.getMessage(), true);
        }
	}
	
	/**
	 * Searches places by IP address or by coordinates, with optional granularity and accuracy, and
	 * sends one place tuple per result. Field types are not checked before reading here, so a
	 * field of the wrong type fails in the getter and is reported by the generic catch.
	 */
	public void searchPlaces(Tuple tuple) throws StreamBaseException {
		try{
			Tuple searchTuple = (tuple.getSchema().hasField(CONTROL_SEARCH_PLACES_FIELD) && tuple.getSchema().getField(CONTROL_SEARCH_PLACES_FIELD).getDataType() == DataType.TUPLE && !tuple.isNull(CONTROL_SEARCH_PLACES_FIELD) ? tuple.getTuple(CONTROL_SEARCH_PLACES_FIELD) : null);

			if(searchTuple == null){
				sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("A field '%s' of type Tuple must be provided", CONTROL_SEARCH_PLACES_FIELD), true);
				return;
			}
			
			Schema searchTupleSchema = searchTuple.getSchema();
			String ip = searchTupleSchema.hasField(SEARCH_PLACES_IP_FIELD) && !searchTuple.isNull(SEARCH_PLACES_IP_FIELD) ? searchTuple.getString(SEARCH_PLACES_IP_FIELD): "";
			Double longitude = (searchTupleSchema.hasField(SEARCH_PLACES_LONGITUTDE_FIELD) && !searchTuple.isNull(SEARCH_PLACES_LONGITUTDE_FIELD) ? searchTuple.getDouble(SEARCH_PLACES_LONGITUTDE_FIELD) : null);
			Double latitude = (searchTupleSchema.hasField(SEARCH_PLACES_LATITUDE_FIELD) && !searchTuple.isNull(SEARCH_PLACES_LATITUDE_FIELD) ? searchTuple.getDouble(SEARCH_PLACES_LATITUDE_FIELD) : null);
			// Granularity and accuracy are lower-cased, so "City" is accepted as "city".
			String granularity = searchTupleSchema.hasField(SEARCH_PLACES_GRANULARITY_FIELD) && !searchTuple.isNull(SEARCH_PLACES_GRANULARITY_FIELD) ? searchTuple.getString(SEARCH_PLACES_GRANULARITY_FIELD).toLowerCase(): "";
			String accuracy = searchTupleSchema.hasField(SEARCH_PLACES_ACCURACY_FIELD) && !searchTuple.isNull(SEARCH_PLACES_ACCURACY_FIELD) ? searchTuple.getString(SEARCH_PLACES_ACCURACY_FIELD).toLowerCase(): "";
			
			// Either an IP or both coordinates are required: IP "" with longitude set and latitude
			// null is rejected, while a non-empty IP passes even without coordinates.
			if(ip.length() <= 0 && (longitude == null || latitude == null)){
				sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("An ip address or longitude and latitude must be provided"), true);
				return;
			}
			
			// A non-empty IP takes precedence; coordinates supplied alongside it are then not
			// used.
			GeoQuery query = ip.length() > 0 ? new GeoQuery(ip) : new GeoQuery(new GeoLocation(latitude, longitude));
			
			if(granularity.length() > 0){
				// Granularity must be one of five fixed values after lower-casing; anything else
				// stops the request before any call to the service is made.
				if(!granularity.equals("poi") && !granularity.equals("neighborhood") && !granularity.equals("city") && !granularity.equals("admin") && !granularity.equals("country")){
					sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("If granularity is set it must be one of the following: %s, %s, %s, %s, or %s", "poi", "neighborhood", "city", "admin", "country"), true);
					return;
				}
				
				query.setGranularity(granularity);
			}
			
			if(accuracy.length() > 0){
				// Accuracy is passed through without validation.
				query.setAccuracy(accuracy);
			}
			
			sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_STARTING_SEARCH_REQUEST, String.format("Starting the request to search for places"));
			
			Twitter twitter = new TwitterFactory(createConfigurationBuilder().build()).getInstance();
			ResponseList<Place> places = twitter.searchPlaces(query);
			
			for(Place place : places){
				if(inputAdapter != null){
					inputAdapter.sendPlaceTuple(createPlaceTuple(place));
				}
			}
			
			sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_STARTING_REQUEST_COMPLETED, String.format("Completed the request to search for places"));
        } catch (TwitterException te) {
            sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Failed to search places: " + te.getMessage(), true);
        } catch (Exception ex){
        	sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Twitter reported an error during search places request: " + ex.getMessage(), true);
        }
	}
	
	/**
	 * Follows the account named in the top-level ScreenName field, which must be typed string; a
	 * successful call reports a success status, and failures become warn-level error statuses.
	 */
	public void follow(Tuple tuple) throws StreamBaseException {
		
		String screenName = tuple.getSchema().hasField(CONTROL_SCREEN_NAME_FIELD) && tuple.getSchema().getField(CONTROL_SCREEN_NAME_FIELD).getDataType() == DataType.STRING && !tuple.isNull(CONTROL_SCREEN_NAME_FIELD) ? tuple.getString(CONTROL_SCREEN_NAME_FIELD) : null;
		
		if(screenName == null){
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("A field '%s' of type string must be provided", CONTROL_SCREEN_NAME_FIELD), true);
			return;
		}
		
		try{
			Twitter twitter = new TwitterFactory(createConfigurationBuilder().build()).getInstance();
			twitter.createFriendship(screenName);
			sendStatus(STATUS_TYPE_SYSTEM, STATUS_ACTION_SUCCESS, "Sucessfully followed: " + screenName);
        } catch (TwitterException te) {
            sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Failed to follow user: " + te.getMessage(), true);
        } catch (Exception ex){
        	sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Twitter reported an error during search places request: " + ex.getMessage(), true);
        }
	}
	
	/**
	 * Unfollows the account named in ScreenName with the same validation and reporting as follow.
	 */
	public void unfollow(Tuple tuple) throws StreamBaseException {
		
		String screenName = tuple.getSchema().hasField(CONTROL_SCREEN_NAME_FIELD) && tuple.getSchema().getField(CONTROL_SCREEN_NAME_FIELD).getDataType() == DataType.STRING && !tuple.isNull(CONTROL_SCREEN_NAME_FIELD) ? tuple.getString(CONTROL_SCREEN_NAME_FIELD) : null;
		
		if(screenName == null){
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("A field '%s' of type string must be provided", CONTROL_SCREEN_NAME_FIELD), true);
			return;
		}
		
		try{
			Twitter twitter = new TwitterFactory(createConfigurationBuilder().build()).getInstance();
			twitter.destroyFriendship(screenName);
			sendStatus(STATUS_TYPE_SYSTEM, STATUS_ACTION_SUCCESS, "Sucessfully unfollowed: " + screenName);
        } catch (TwitterException te) {
            sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Failed to unfollow user: " + te.getMessage(), true);
        } catch (Exception ex){
        	sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Twitter reported an error during unfollow request: " + ex.getMessage(), true);
        }
	}
	
	/**
	 * Sends a user tuple for each follower of the named account, walking every page of the
	 * cursor-based list before reporting success.
	 */
	public void followers(Tuple tuple) throws StreamBaseException {
		
		String screenName = tuple.getSchema().hasField(CONTROL_SCREEN_NAME_FIELD) && tuple.getSchema().getField(CONTROL_SCREEN_NAME_FIELD).getDataType() == DataType.STRING && !tuple.isNull(CONTROL_SCREEN_NAME_FIELD) ? tuple.getString(CONTROL_SCREEN_NAME_FIELD) : null;
		
		if(screenName == null){
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("A field '%s' of type string must be provided", CONTROL_SCREEN_NAME_FIELD), true);
			return;
		}
		
		try{
			Twitter twitter = new TwitterFactory(createConfigurationBuilder().build()).getInstance();
			// A cursor of -1 requests the first page; each response supplies the next cursor, and
			// 0 means no more pages, which ends the loop.
			long cursor = -1;
			PagableResponseList<User> followers;
			do {
				followers = twitter.getFollowersList(screenName, cursor);
				for(User user : followers){
					if(inputAdapter != null){
						inputAdapter.sendUserTuple(createUserTuple(user));
					}
				}
			} while ((cursor = followers.getNextCursor()) != 0);
			
			sendStatus(STATUS_TYPE_SYSTEM, STATUS_ACTION_SUCCESS, "Sucessfully received followers list for: " + screenName);
        } catch (TwitterException te) {
            sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Failed to receive followers: " + te.getMessage(), true);
        } catch (Exception ex){
        	sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Twitter reported an error during receive of followers list: " + ex.getMessage(), true);
        }
	}
	
	/**
	 * Same paging as followers but over the accounts the named user follows, via getFriendsList.
	 */
	public void following(Tuple tuple) throws StreamBaseException {
		
		String screenName = tuple.getSchema().hasField(CONTROL_SCREEN_NAME_FIELD) && tuple.getSchema().getField(CONTROL_SCREEN_NAME_FIELD).getDataType() == DataType.STRING && !tuple.isNull(CONTROL_SCREEN_NAME_FIELD) ? tuple.getString(CONTROL_SCREEN_NAME_FIELD) : null;
		
		if(screenName == null){
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("A field '%s' of type string must be provided", CONTROL_SCREEN_NAME_FIELD), true);
			return;
		}
		
		try{
			Twitter twitter = new TwitterFactory(createConfigurationBuilder().build()).getInstance();
			long cursor = -1;
			PagableResponseList<User> following;
			do {
				following = twitter.getFriendsList(screenName, cursor);
				for(User user : following){
					if(inputAdapter != null){
						inputAdapter.sendUserTuple(createUserTuple(user));
					}
				}
			} while ((cursor = following.getNextCursor()) != 0);
			
			sendStatus(STATUS_TYPE_SYSTEM, STATUS_ACTION_SUCCESS, "Sucessfully received following list for: " + screenName);
        } catch (TwitterException te) {
            sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Failed to receive following list: " + te.getMessage(), true);
        } catch (Exception ex){
        	sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Twitter reported an error during receive of following list: " + ex.getMessage(), true);
        }
	}
	
	/**
	 * Looks up the relationship between the configured account and the single named user and sends
	 * one friendship tuple per entry returned.
	 */
	public void lookupFriendship(Tuple tuple) throws StreamBaseException {
		
		String screenName = tuple.getSchema().hasField(CONTROL_SCREEN_NAME_FIELD) && tuple.getSchema().getField(CONTROL_SCREEN_NAME_FIELD).getDataType() == DataType.STRING && !tuple.isNull(CONTROL_SCREEN_NAME_FIELD) ? tuple.getString(CONTROL_SCREEN_NAME_FIELD) : null;
		
		if(screenName == null){
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("A field '%s' of type string must be provided", CONTROL_SCREEN_NAME_FIELD), true);
			return;
		}
		
		try{
			Twitter twitter = new TwitterFactory(createConfigurationBuilder().build()).getInstance();
			ResponseList<Friendship> friendships = twitter.lookupFriendships(new String[] {screenName});
			for(Friendship friendship : friendships){
				if(inputAdapter != null){
					inputAdapter.sendFriendshipsTuple(createFriendshipTuple(friendship));
				}
			}
			
			sendStatus(STATUS_TYPE_SYSTEM, STATUS_ACTION_SUCCESS, "Sucessfully looked up friendship for: " + screenName);
        } catch (TwitterException te) {
            sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Failed to lookup friendship: " + te.getMessage(), true);
        } catch (Exception ex){
        	sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Twitter reported an error during friendship search: " + ex.getMessage(), true);
        }
	}
	
	/**
	 * Finds trends near a coordinate. Validation happens before the try block: the nested
	 * SearchTrends tuple, its GeoLocation tuple and both coordinates must all be present, and each
	 * missing piece gives its own invalid-input status.
	 */
	public void trends(Tuple tuple) throws StreamBaseException {
		Tuple searchTrendsTuple =  (tuple.getSchema().hasField(CONTROL_SEARCH_TRENDS_FIELD) && tuple.getSchema().getField(CONTROL_SEARCH_TRENDS_FIELD).getDataType() == DataType.TUPLE && !tuple.isNull(CONTROL_SEARCH_TRENDS_FIELD) ? tuple.getTuple(CONTROL_SEARCH_TRENDS_FIELD) : null);
		
		if(searchTrendsTuple == null){
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("A field '%s' of type tuple must be provided with a field '%s' of type tuple containing fields %s and %s or type double", CONTROL_SEARCH_TRENDS_FIELD, SEARCH_TRENDS_GEOLOCATION_FIELD, SEARCH_PLACES_LONGITUTDE_FIELD, SEARCH_PLACES_LATITUDE_FIELD), true);
			return;
		}
		
		Tuple geoLocationTuple = (searchTrendsTuple.getSchema().hasField(SEARCH_TRENDS_GEOLOCATION_FIELD) && searchTrendsTuple.getSchema().getField(SEARCH_TRENDS_GEOLOCATION_FIELD).getDataType() == DataType.TUPLE && !searchTrendsTuple.isNull(SEARCH_TRENDS_GEOLOCATION_FIELD) ? searchTrendsTuple.getTuple(SEARCH_TRENDS_GEOLOCATION_FIELD) : null);
		
		if(geoLocationTuple == null){
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("A field '%s' of type tuple must be provided containing fields %s and %s or type double", SEARCH_TRENDS_GEOLOCATION_FIELD, SEARCH_PLACES_LONGITUTDE_FIELD, SEARCH_PLACES_LATITUDE_FIELD), true);
			return;
		}
		
		// Coordinates are read without a type check; only presence and null are tested.
		Double longitude = geoLocationTuple.getSchema().hasField(SEARCH_PLACES_LONGITUTDE_FIELD) && !geoLocationTuple.isNull(SEARCH_PLACES_LONGITUTDE_FIELD) ? geoLocationTuple.getDouble(SEARCH_PLACES_LONGITUTDE_FIELD) : null;
		Double latitude = geoLocationTuple.getSchema().hasField(SEARCH_PLACES_LATITUDE_FIELD) && !geoLocationTuple.isNull(SEARCH_PLACES_LATITUDE_FIELD) ? geoLocationTuple.getDouble(SEARCH_PLACES_LATITUDE_FIELD) : null;
		
		if(longitude == null || latitude == null){
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_INVALID, String.format("Both %s and %s need to have a value", SEARCH_PLACES_LONGITUTDE_FIELD, SEARCH_PLACES_LATITUDE_FIELD), true);
			return;
		}
		
		try{
			Twitter twitter = new TwitterFactory(createConfigurationBuilder().build()).getInstance();
			
			GeoLocation location = new GeoLocation(latitude, longitude);
			
			// First finds the locations closest to the point, then requests trends for each
			// location's WOEID, so one request here leads to one extra request per location
			// returned.
			ResponseList<Location> locations = twitter.getClosestTrends(location);
			
			for(Location loc : locations){
				Trends trends = twitter.getPlaceTrends(loc.getWoeid());
			    for(Trend trend : trends.getTrends()){
			    	if(inputAdapter != null){
						inputAdapter.sendTrendTuple(createTrendTuple(trend));
					}
			    }
			}
			
			sendStatus(STATUS_TYPE_SYSTEM, STATUS_ACTION_SUCCESS, "Sucessfully received trends");
        } catch (TwitterException te) {
            sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Failed to receive trends: " + te.getMessage(), true);
        } catch (Exception ex){
        	sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,"Twitter reported an error during receive of trends: " + ex.getMessage(), true);
        }
	}
	
	/**
	 * Lazily builds the shared async client with the credentials current at that moment and
	 * attaches a listener that reports sent tweets, sent direct messages and failures; later
	 * credential changes do not reach it until shutdownTwitterStreams clears it.
	 */
	private void createAsyncTwitter(){
		if(asyncTwitter == null){
			// Create the async twitter used for
	        // tweets, direct messages and retweets
	        asyncTwitter = new AsyncTwitterFactory().getInstance();
	        asyncTwitter.setOAuthConsumer(consumerKey, consumerSecret);
	        AccessToken accestoken = new AccessToken(accessToken,accessTokenSecret);
	        asyncTwitter.setOAuthAccessToken(accestoken);
	        
	        asyncTwitter.addListener(new TwitterAdapter() {
	            @Override
	            public void updatedStatus(Status status) {
	            	sendStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_TWEET_SENT, String.format("Sent Tweet '%s'", status.getText())); 
	            }

	            @Override
	            public void sentDirectMessage(DirectMessage directMessage) {
	            	sendStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_DIRECT_MESSAGE_SENT, String.format("Sent Direct Message '%s' to user: '%s'", directMessage.getText(), directMessage.getRecipientScreenName())); 
	            }

	            @Override
	            public void onException(TwitterException te, TwitterMethod method) {
	                // Failures are labelled by the method that failed; statuses from this listener
	                // use the 3-argument sendStatus, so they log at info level.
	                if (method == TwitterMethod.UPDATE_STATUS) {
	                	sendStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_ERROR, String.format("Failed to send tweet: %s", te.getMessage())); 
	                } else if (method == TwitterMethod.DIRECT_MESSAGE) {
	                	sendStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_ERROR, String.format("Failed to send direct message: %s", te.getMessage())); 
	                } else {
	                	sendStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_ERROR, String.format("Twitter failed: %s", te.getMessage())); 
	                }
	            }
	        });
		}
	}
	
	/**
	 * Unpacks the nested Tweet tuple into the typed overload, passing null for each nested field
	 * that is null. Only the outer Tweet field is null-checked here, and note the overload takes
	 * longitude before latitude.
	 */
	public void tweet(Tuple tuple) throws TupleException {
		if(tuple.isNull(INPUT_TWEET_FIELD)){
			sendStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_ERROR,Msg.format("Missing tweet tuple")); 
			return;
		}
		tweet((tuple.getTuple(INPUT_TWEET_FIELD).isNull(INPUT_STATUS_FIELD)?null:tuple.getTuple(INPUT_TWEET_FIELD).getString(INPUT_STATUS_FIELD)),
				(tuple.getTuple(INPUT_TWEET_FIELD).isNull(INPUT_LONGITUDE_FIELD)?null:tuple.getTuple(INPUT_TWEET_FIELD).getDouble(INPUT_LONGITUDE_FIELD)),
				(tuple.getTuple(INPUT_TWEET_FIELD).isNull(INPUT_LATITUDE_FIELD)?null:tuple.getTuple(INPUT_TWEET_FIELD).getDouble(INPUT_LATITUDE_FIELD)),
				(tuple.getTuple(INPUT_TWEET_FIELD).isNull(INPUT_PLACE_ID_FIELD)?null:tuple.getTuple(INPUT_TWEET_FIELD).getString(INPUT_PLACE_ID_FIELD)),
				(tuple.getTuple(INPUT_TWEET_FIELD).isNull(INPUT_IN_REPLY_TO_STATUS_ID_FIELD)?null:tuple.getTuple(INPUT_TWEET_FIELD).getLong(INPUT_IN_REPLY_TO_STATUS_ID_FIELD)), 
				(tuple.getTuple(INPUT_TWEET_FIELD).isNull(INPUT_POSSIBLY_SENSITIVE_FIELD)?null:tuple.getTuple(INPUT_TWEET_FIELD).getBoolean(INPUT_POSSIBLY_SENSITIVE_FIELD)), 
				(tuple.getTuple(INPUT_TWEET_FIELD).isNull(INPUT_DISPLAY_COORDINATES_FIELD)?null:tuple.getTuple(INPUT_TWEET_FIELD).getBoolean(INPUT_DISPLAY_COORDINATES_FIELD)));
	}
	
	/**
	 * Posts a status asynchronously. Text over MAX_TWEET_LENGTH or empty is refused with an error
	 * status; otherwise each non-null option is applied to the update and appended to the status
	 * message, and the result arrives later through the async listener.
	 */
	public void tweet(String tweet, Double longitude, Double latitude, String placeId, Long inReplyToStatusId, Boolean possiblySensitive, Boolean displayCoordinates ) {
		if(tweet != null && tweet.length() > MAX_TWEET_LENGTH){
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_ERROR, Msg.format("The maximum Tweet length of {0} exceeded : {1}", MAX_TWEET_LENGTH, tweet));
			return;
		}
		
		// A null tweet falls through the length check above and is refused here with the same
		// message as an empty one.
		if(tweet != null && tweet.length() > 0){
			StatusUpdate statusUpdate = new StatusUpdate(tweet);
			String msgExtension = String.format("'%s'", tweet); 
	        // Location is applied only when both coordinates are present; GeoLocation takes
	        // latitude first.
	        if(longitude != null && latitude != null){
	        	msgExtension = msgExtension + String.format(" with location longitude: '%s' latitude: '%s'", longitude, latitude);
	        	statusUpdate.setLocation(new GeoLocation(latitude, longitude));
	        }
	        if(placeId != null){
	        	msgExtension = msgExtension + String.format(" PlaceId: '%s'", placeId);
	        	statusUpdate.setPlaceId(placeId);
	        }
	        if(inReplyToStatusId != null){
	        	msgExtension = msgExtension + String.format(" In Reply To Status Id: '%s'", inReplyToStatusId);
	        	statusUpdate.setInReplyToStatusId(inReplyToStatusId);
	        }
	        if(possiblySensitive != null){
	        	msgExtension = msgExtension + String.format(" Possibly Sensitive: '%s'", possiblySensitive);
	        	statusUpdate.setPossiblySensitive(possiblySensitive);
	        }
	        if(displayCoordinates != null){
	        	msgExtension = msgExtension + String.format(" Display Coordinates: '%s'", displayCoordinates);
	        	statusUpdate.setDisplayCoordinates(displayCoordinates);
	        }
	        
	        // The client is created before the sending status and the call, so the listener that
	        // reports the outcome is attached before the update can complete.
	        createAsyncTwitter();

	        sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_SENDING_TWEET, String.format("Sending Tweet %s",msgExtension)); 
	        asyncTwitter.updateStatus(statusUpdate);
		}
		else{
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_ERROR, Msg.format("A tweet must have a value")); 
		}
	}
	
	/**
	 * Validates that the nested DirectMessage tuple has non-empty Text and ScreenName; when it
	 * does, the async client is created and a not-supported status is sent, but no message is
	 * sent.
	 */
	public void directMessage(Tuple tuple) throws TupleException {
		if(tuple.isNull(INPUT_DIRECT_MESSAGE_FIELD)){
			sendStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_ERROR,Msg.format("Missing direct message tuple")); 
			return;
		}
		
		String text = (tuple.getTuple(INPUT_DIRECT_MESSAGE_FIELD).isNull(INPUT_TEXT_FIELD)?null:tuple.getTuple(INPUT_DIRECT_MESSAGE_FIELD).getString(INPUT_TEXT_FIELD));
		String screenName = (tuple.getTuple(INPUT_DIRECT_MESSAGE_FIELD).isNull(INPUT_SCREEN_NAME_FIELD)?null:tuple.getTuple(INPUT_DIRECT_MESSAGE_FIELD).getString(INPUT_SCREEN_NAME_FIELD));
		if(text != null && text.length() > 0 && screenName != null && screenName.length() > 0){
			createAsyncTwitter();
			
	        sendStatus(STATUS_TYPE_DEPRECATED, STATUS_ACTION_NOT_SUPPORTED, "Since Twitter4J 4.0.7, you are no longer able to use this method due to the API changes: Site Streams endpoint has been turned off.");
	        
	        // With no stream open, shutdownTwitterStreams also releases the async client just
	        // created; when a stream is running, the async client is kept.
	        if(twitterStream == null){
	        	shutdownTwitterStreams();
	        }
		}
		else{
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_ERROR, Msg.format("The text and screen name fields must have a value.")); 
		}
	}
	
	/**
	 * Retweets the status whose id is in the top-level RetweetId field; ids that are null, zero or
	 * negative are refused with an error status.
	 */
	public void retweet(Tuple tuple) throws TupleException {
		Long retweetId = (tuple.isNull(INPUT_RETWEETID_FIELD)?null:tuple.getLong(INPUT_RETWEETID_FIELD));
		
		if(retweetId != null && retweetId > 0){
			createAsyncTwitter();

	        // The status action used for this step is the direct-message one; the retweet itself
	        // is reported through the async listener.
	        sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_SENDING_DIRECT_MESSAGE, String.format("Sending retweet for Id: %s",retweetId)); 
	        asyncTwitter.retweetStatus(retweetId);
		}
		else{
			sendStatus(STATUS_TYPE_USER_INPUT, STATUS_ACTION_ERROR, Msg.format("The Retweet Id field must have a value.")); 
		}
	}
		
	/**
	 * Connection events from a stream: cleanup goes only to the debug log, while connect and
	 * disconnect become system statuses at info level.
	 */
	private ConnectionLifeCycleListener createConnectionLifeCycleListener(){
		return new ConnectionLifeCycleListener()
        {
			@Override
			public void onCleanUp() {
				logger.debug("Twitter4j is cleaning up");
			}

			@Override
			public void onConnect() {
				sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_CONNECTED,String.format("=============Connected to twitter"));
			}

			@Override
			public void onDisconnect() {
				sendStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_DISCONNECTED,String.format("=============Disconnected from twitter"));
			}
        };
	}
	
	/**
	 * Builds configuration from the credentials current at call time, so every REST request and
	 * new stream sees the latest values set through the setters.
	 */
	private ConfigurationBuilder createConfigurationBuilder(){
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(consumerKey)
		  .setOAuthConsumerSecret(consumerSecret)
		  .setOAuthAccessToken(accessToken)
		  .setOAuthAccessTokenSecret(accessTokenSecret);
		
		return cb;
	}
	
	/**
	 * Creates a stream from the configuration, sets the access token on it as well, and attaches
	 * the lifecycle listener; callers still must add a status listener and start the stream.
	 */
	private TwitterStream createTwitterStream(){
		TwitterStream twitterStream = new TwitterStreamFactory(createConfigurationBuilder().build()).getInstance();
        AccessToken accestoken = new AccessToken(accessToken,accessTokenSecret);
        twitterStream.setOAuthAccessToken(accestoken);
        twitterStream.addConnectionLifeCycleListener(createConnectionLifeCycleListener());
        
        return twitterStream;
	}
	
	
	
	/**
	 * Does nothing; because suspend closes the streams, a new stream request is needed after
	 * resume to receive tweets again.
	 */
	public void resume(){
	}
	
	/**
	 * Releases the stream and async client; no request-specific state such as currentTweetType is
	 * reset.
	 */
	public void shutdown(){
		shutdownTwitterStreams();
	}
	
	/**
	 * Same teardown as shutdown.
	 */
	public void suspend(){
		shutdownTwitterStreams();
	}
	
	public String getConsumerKey() {
		return consumerKey;
	}
	/**
	 * Credential setters only store the value; it takes effect on the next request, or for posting
	 * after the async client is recreated.
	 */
	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}
	public String getConsumerSecret() {
		return consumerSecret;
	}
	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}
	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
	}
	
	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}
	
	/**
	 * Controls only whether sendStatus emits tuples; logging happens regardless.
	 */
	public void setEnableStatusPort(boolean enableStatusPort) {
		this.enableStatusPort = enableStatusPort;
	}

	
}
