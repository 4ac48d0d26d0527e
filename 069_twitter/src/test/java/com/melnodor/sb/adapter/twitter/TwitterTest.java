/*
 * Builds a TwitterStandIn with three users, a follow, one tweet, two places and trends, sets its
 * twitter4j properties, and starts Twitter.sbapp with the key and token filled in. Tests drive the
 * input adapter through Ctl and the output adapter through Post. They check the output streams and
 * the state the TwitterStandIn holds. All tests share one server, so tuples left on a stream
 * remain for later tests. TestServer.await and status skip tuples that do not match, while
 * nextTweet takes whatever comes next.
 */
package com.melnodor.sb.adapter.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.stubs.twitter.TwitterStandIn;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Twitter input and output adapters against the Twitter stand-in: streams, timeline, searches, friendships,
 * rate limits and posting, then the errors they report.
 */
public class TwitterTest {
    private static TwitterStandIn twitter;
    private static SBServerManager server;
    /**
     * bob's user id from addUser, used as the UserIDs filter value.
     */
    private static long bob;
    /**
     * Id of alice's tweet, expected back from Timeline and used as the retweet target.
     */
    private static long aliceTweet;

    @BeforeClass
    public static void start() throws Exception {
        twitter = new TwitterStandIn("key", "token", "sbuser");
        // Called before TestServer.start, so the adapters start after these properties are set.
        twitter.setTwitter4jProperties();
        twitter.addUser("alice", "Alice Smith");
        bob = twitter.addUser("bob", "Bob Jones");
        twitter.addUser("carol", "Carol White");
        twitter.follow("sbuser", "alice");
        aliceTweet = twitter.tweet("alice", "hello timeline");
        twitter.addPlace("p1", "Springfield", "city", "United States", "US", 40.0, -90.0);
        twitter.addPlace("p2", "Shelbyville", "city", "United States", "US", 45.0, -95.0);
        // The trends #donuts and #monorail are placed at 40.1, -90.1, near the 40.0, -90.0 that
        // SearchTrends queries.
        twitter.addTrends(2379574, "Springfield", "United States", 40.1, -90.1, "#donuts", "#monorail");
        // Fills @KEY@ and @TOKEN@ in Twitter.sbapp with the same key and token given to the
        // TwitterStandIn.
        server = TestServer.start("Twitter.sbapp", "KEY", "key", "TOKEN", "token");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        twitter.close();
    }

    static void ctl(String json) throws Exception {
        // The JSON uses single quotes, which JSONSingleQuotesTupleMaker turns into a Ctl tuple.
        server.getEnqueuer("Ctl").enqueue(JSONSingleQuotesTupleMaker.MAKER, json);
    }

    static Tuple status(String stream, String action) throws Exception {
        return TestServer.await(server, stream, "Action", action);
    }

    /** Starts a stream with the command and waits until the stand-in holds it open. */
    static void openStream(String json) throws Exception {
        ctl(json);
        status("InStatus", "Connected");
        // Each new stream command replaces the previous stream. Exactly one open stream means the
        // old one closed and the new one is registered before any tweet is made.
        TestServer.waitFor("the stream", () -> twitter.openStreams() == 1);
    }

    static Tuple nextTweet() throws Exception {
        List<Tuple> tweets = server.getDequeuer("Tweets").dequeue(1, 10, TimeUnit.SECONDS);
        assertEquals(1, tweets.size());
        return tweets.get(0);
    }

    @Test
    public void streamsDeliverTheTweetsTheyMatch() throws Exception {
        // sunny day lacks the keyword, so the next tweet must be the storm one.
        openStream("{'Command':'Filter','Filter':{'Keywords':['storm']}}");
        twitter.tweet("alice", "sunny day");
        twitter.tweet("alice", "a storm is coming");
        Tuple t = nextTweet();
        assertEquals("a storm is coming", t.getString("Text"));
        assertEquals("Filter", t.getString("TweetType"));
        assertEquals("alice", t.getTuple("User").getString("ScreenName"));

        // Only bob's tweet matches this filter, so alice's is skipped.
        openStream("{'Command':'Filter','Filter':{'UserIDs':[" + bob + "]}}");
        twitter.tweet("alice", "not from bob");
        twitter.tweet("bob", "from bob");
        assertEquals("from bob", nextTweet().getString("Text"));

        openStream("{'Command':'Sample'}");
        twitter.tweet("carol", "anything");
        t = nextTweet();
        assertEquals("anything", t.getString("Text"));
        assertEquals("Sample", t.getString("TweetType"));

        // The Link stream passes only tweets with a link, so no link is skipped.
        openStream("{'Command':'Link'}");
        twitter.tweet("carol", "no link");
        twitter.tweet("carol", "see http://example.com");
        t = nextTweet();
        assertEquals("see http://example.com", t.getString("Text"));
        assertEquals("Link", t.getString("TweetType"));

        // Waiting for zero open streams keeps this stream out of any later openStream check.
        ctl("{'Command':'Disconnect'}");
        TestServer.waitFor("the stream to close", () -> twitter.openStreams() == 0);
    }

    @Test
    public void timelineAndSearchesEmitTheirResults() throws Exception {
        ctl("{'Command':'Timeline'}");
        Tuple t = TestServer.await(server, "Tweets", "Text", "hello timeline");
        assertEquals("Timeline Result", t.getString("TweetType"));
        assertEquals(aliceTweet, t.getLong("Id"));
        status("InStatus", "Timeline Request Completed");

        // SearchTerm TIMELINE in capitals still finds 'hello timeline'.
        ctl("{'Command':'SearchTweets','SearchTweets':{'SearchTerm':'TIMELINE','Count':5}}");
        t = TestServer.await(server, "Tweets", "Text", "hello timeline");
        assertEquals("Search Result", t.getString("TweetType"));
        status("InStatus", "Search Request Completed");

        ctl("{'Command':'SearchUsers','SearchUsers':{'SearchTerm':'smith'}}");
        Tuple user = TestServer.await(server, "Users", "ScreenName", "alice");
        assertEquals("Alice Smith", user.getString("Name"));

        // Shelbyville at 45, -95 is 1 degree off in each axis from 44, -94, and Springfield at 40,
        // -90 is 4 off, so Shelbyville comes first.
        ctl("{'Command':'SearchPlaces','SearchPlaces':{'Latitude':44.0,'Longitude':-94.0,'Granularity':'City'}}");
        List<Tuple> places = server.getDequeuer("Places").dequeue(2, 10, TimeUnit.SECONDS);
        assertEquals("Shelbyville", places.get(0).getString("Name"));
        assertEquals("Springfield", places.get(1).getString("Name"));
        assertEquals("US", places.get(0).getString("CountryCode"));

        ctl("{'Command':'SearchTrends','SearchTrends':{'GeoLocation':{'Latitude':40.0,'Longitude':-90.0}}}");
        List<String> names = new ArrayList<>();
        for (Tuple trend : server.getDequeuer("Trends").dequeue(2, 10, TimeUnit.SECONDS)) {
            names.add(trend.getString("Name"));
        }
        assertEquals(List.of("#donuts", "#monorail"), names);
    }

    @Test
    public void friendshipsAreMadeListedAndUndone() throws Exception {
        ctl("{'Command':'Follow','ScreenName':'carol'}");
        status("InStatus", "Success");
        assertTrue(twitter.follows("sbuser", "carol"));

        ctl("{'Command':'LookupFriendship','ScreenName':'carol'}");
        Tuple f = TestServer.await(server, "Friendships", "ScreenName", "carol");
        assertTrue(f.getBoolean("isFollowing"));
        // carol does not follow sbuser back.
        assertFalse(f.getBoolean("isFollowedBy"));

        ctl("{'Command':'Following','ScreenName':'sbuser'}");
        TestServer.await(server, "Users", "ScreenName", "carol");
        ctl("{'Command':'Followers','ScreenName':'carol'}");
        TestServer.await(server, "Users", "ScreenName", "sbuser");

        ctl("{'Command':'Unfollow','ScreenName':'carol'}");
        // Awaited by Message because the assertion is on the text, not on an Action value.
        TestServer.await(server, "InStatus", "Message", "Sucessfully unfollowed: carol");
        assertFalse(twitter.follows("sbuser", "carol"));

        // nobody was never added, so the follow fails with 404.
        ctl("{'Command':'Follow','ScreenName':'nobody'}");
        assertTrue(status("InStatus", "Error").getString("Message").startsWith("Failed to follow user: 404"));
    }

    @Test
    public void rateLimitsAreReportedAndEnforced() throws Exception {
        ctl("{'Command':'RateLimitsStatus'}");
        // One tuple per endpoint comes, and await skips those before /statuses/home_timeline.
        Tuple limit = TestServer.await(server, "Limits", "EndPoint", "/statuses/home_timeline");
        assertEquals(15, limit.getInt("Limit"));
        assertTrue(limit.getInt("Remaining") <= 15);

        // A limit of 0 makes the next place search fail with 429. finally restores 15 so later
        // place searches still work.
        twitter.setRateLimit("/geo/search", 0);
        try {
            ctl("{'Command':'SearchPlaces','SearchPlaces':{'IP':'127.0.0.1'}}");
            assertTrue(status("InStatus", "Error").getString("Message").startsWith("Failed to search places: 429"));
        } finally {
            twitter.setRateLimit("/geo/search", 15);
        }
    }

    @Test
    public void tweetsAndRetweetsArePosted() throws Exception {
        server.getEnqueuer("Post").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'Command':'Tweet','Tweet':{'Status':'posted from sb','Latitude':1.5,'Longitude':2.5}}");
        assertEquals("Sent Tweet 'posted from sb'", status("OutStatus", "Tweet Sent").getString("Message"));
        assertTrue(twitter.tweetsOf("sbuser").contains("posted from sb"));

        // No status is checked for a retweet, so the test polls the TwitterStandIn until sbuser's
        // tweets include RT and the id.
        server.getEnqueuer("Post").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'Command':'Retweet','RetweetId':" + aliceTweet + "}");
        TestServer.waitFor("the retweet", () -> twitter.tweetsOf("sbuser").contains("RT " + aliceTweet));
    }

    @Test
    public void tweetsArePostedAfterADirectMessage() throws Exception {
        server.getEnqueuer("Post").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'Command':'Tweet','Tweet':{'Status':'before the message'}}");
        // Waiting here keeps the first tweet's status from being taken for the second's.
        TestServer.await(server, "OutStatus", "Message", "Sent Tweet 'before the message'");
        server.getEnqueuer("Post").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'Command':'DirectMessage','DirectMessage':{'ScreenName':'alice','Text':'hi'}}");
        server.getEnqueuer("Post").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'Command':'Tweet','Tweet':{'Status':'after the message'}}");
        TestServer.await(server, "OutStatus", "Message", "Sent Tweet 'after the message'");
        assertTrue(twitter.tweetsOf("sbuser").contains("after the message"));
    }

    @Test
    public void badInputAndRefusedCallsAreReported() throws Exception {
        // Jump is not a known command and is reported as Invalid.
        ctl("{'Command':'Jump'}");
        assertTrue(status("InStatus", "Invalid").getString("Message").startsWith("A command field value is required"));
        ctl("{'Command':'Filter','Filter':{'Count':3}}");
        assertEquals("A keyword or userId must be supplied to filter on",
                status("InStatus", "Invalid").getString("Message"));
        ctl("{'Command':'SearchTweets','SearchTweets':{'Count':3}}");
        assertEquals("A search term must be provided", status("InStatus", "Invalid").getString("Message"));
        ctl("{'Command':'User'}");
        assertEquals("Deprecated", status("InStatus", "Not Supported").getString("Type"));

        // The BadCtl adapter's timeline call is refused with 401.
        server.getEnqueuer("BadCtl").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'Command':'Timeline'}");
        assertTrue(TestServer.await(server, "BadStatus", "Action", "Error").getString("Message")
                .startsWith("Failed to get timeline: 401"));

        // 161 characters, one over the 160 the error names.
        StringBuilder tooLong = new StringBuilder();
        for (int i = 0; i < 161; ++i) {
            tooLong.append('x');
        }
        server.getEnqueuer("Post").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'Command':'Tweet','Tweet':{'Status':'" + tooLong + "'}}");
        assertTrue(status("OutStatus", "Error").getString("Message").startsWith("The maximum Tweet length of 160"));
        // The DirectMessage has a screen name but no text.
        server.getEnqueuer("Post").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'Command':'DirectMessage','DirectMessage':{'ScreenName':'alice'}}");
        assertEquals("The text and screen name fields must have a value.",
                status("OutStatus", "Error").getString("Message"));
        // A Retweet without RetweetId is rejected.
        server.getEnqueuer("Post").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'Command':'Retweet'}");
        assertEquals("The Retweet Id field must have a value.", status("OutStatus", "Error").getString("Message"));
    }
}
