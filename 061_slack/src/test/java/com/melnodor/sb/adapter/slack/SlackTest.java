/*
 * Tests the Slack client, RTM input and RTM output operators of Slack.sbapp against the server
 * object slack, which the tests also query and drive directly. start points the operators at slack
 * through a system property, registers a user and a bot with their tokens, loads the application
 * with those tokens filled in, and waits for the first channel list and an RTM CONNECTED status.
 * Tests enqueue JSON commands on Cmd, Say and RtmCtl and then check slack's state and the tuples
 * on ClientStatus, Channels and the event streams, using cmd, clientStatus, info and event.
 * Channels, messages, memberships and the RTM connection all carry over from one test to the next.
 */
package com.melnodor.sb.adapter.slack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.stubs.slack.SlackStandIn;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Slack client, RTM input and RTM output operators against the Slack stand-in: messages and channels through the
 * Web API, the events they cause over RTM, messages sent over RTM, then the errors they report.
 */
public class SlackTest {
    private static SlackStandIn slack;
    private static SBServerManager server;
    /**
     * The user and bot ids that addUser returns; events are checked against them.
     */
    private static String user;
    private static String bot;

    @BeforeClass
    public static void start() throws Exception {
        slack = new SlackStandIn();
        // Set before the application loads, so the operators send their Web API calls to slack's
        // endpoint.
        System.setProperty("slack.methodsEndpointUrlPrefix", slack.methodsEndpointUrlPrefix());
        user = slack.addUser("sbuser", "xoxp-user");
        bot = slack.addUser("sbbot", "xoxb-bot");
        // USER and BOT become the tokens in place of @USER@ and @BOT@ in the application text (see
        // TestServer.start).
        server = TestServer.start("Slack.sbapp", "USER", "xoxp-user", "BOT", "xoxb-bot");
        // One Channels tuple is read at startup, and its first channel must be general.
        List<?> channels = server.getDequeuer("Channels").dequeue(1).get(0).getList("channel");
        assertEquals("general", ((Tuple) channels.get(0)).getString("channelName"));
        // Tests that use RTM need the connection, so start waits for CONNECTED.
        TestServer.await(server, "RtmStatus", "status", "CONNECTED");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        slack.close();
    }

    static void cmd(String json) throws Exception {
        // The JSON may use single quotes; the maker turns it into a Cmd tuple.
        server.getEnqueuer("Cmd").enqueue(JSONSingleQuotesTupleMaker.MAKER, json);
    }

    /** The next status tuple of the client, which must have the status given. */
    static Tuple clientStatus(String status) throws Exception {
        Tuple t = server.getDequeuer("ClientStatus").dequeue(1).get(0);
        // On a mismatch the failure message shows the status's Message info, which usually says
        // why.
        assertEquals(info(t, "Message"), status, t.getString("status"));
        return t;
    }

    /**
     * info is a list of name/value tuples; the value of the first entry with the name is returned,
     * or null if there is none, so a missing entry fails an equality check instead of throwing.
     */
    static String info(Tuple status, String name) throws Exception {
        for (Object o : status.getList("info")) {
            Tuple nv = (Tuple) o;
            if (nv.getString("name").equals(name)) {
                return nv.getString("value");
            }
        }
        return null;
    }

    static Tuple event(String stream, String field, Object value) throws Exception {
        // Other tuples on the stream are consumed and dropped while waiting.
        return TestServer.await(server, stream, field, value);
    }

    @Test
    public void clientPostsUpdatesAndDeletesMessagesAndManagesChannels() throws Exception {
        cmd("{'command':'createchannel','channelName':'ops'}");
        clientStatus("SUCCESS");
        String ops = slack.channelId("ops");
        // The channel was made with the user's token, so the user is its creator.
        assertEquals(user, event("ChannelCreated", "channelName", "ops").getString("creator"));

        cmd("{'command':'postmessage','channelName':'ops','text':'deploy done'}");
        // The Time Stamp of the post identifies the message for the update and delete below.
        String ts = info(clientStatus("SUCCESS"), "Time Stamp");
        assertEquals(List.of("deploy done"), slack.messages("ops"));
        // The post also reaches RTM as a Messages event from the user in the new channel.
        Tuple m = event("Messages", "text", "deploy done");
        assertEquals(user, m.getString("userId"));
        assertEquals(ops, m.getString("channelId"));

        cmd("{'command':'updatemessage','channelName':'ops','timeStamp':'" + ts + "','text':'deploy redone'}");
        // The update keeps the message's time stamp.
        assertEquals(ts, info(clientStatus("SUCCESS"), "Time Stamp"));
        assertEquals(List.of("deploy redone"), slack.messages("ops"));
        assertEquals("message_changed", event("Messages", "text", "deploy redone").getString("type"));

        cmd("{'command':'deletemessage','channelName':'ops','timeStamp':'" + ts + "'}");
        clientStatus("SUCCESS");
        assertTrue(slack.messages("ops").isEmpty());
        assertEquals("message_deleted", event("Messages", "type", "message_deleted").getString("type"));

        // sendmemessage needs no time stamp, unlike update and delete.
        cmd("{'command':'sendmemessage','channelName':'ops','text':'waves'}");
        clientStatus("SUCCESS");
        assertEquals(List.of("waves"), slack.messages("ops"));

        cmd("{'command':'renamechannel','channelName':'ops','newChannelName':'ops2'}");
        clientStatus("SUCCESS");
        // A rename keeps the channel id.
        assertEquals(ops, slack.channelId("ops2"));

        cmd("{'command':'leavechannel','channelName':'ops2'}");
        clientStatus("SUCCESS");
        assertFalse(slack.isMember(user, "ops2"));
        // Leaving gives two events: ChannelLeft for the user and MemberLeft naming the user.
        event("ChannelLeft", "channelId", ops);
        assertEquals(user, event("MemberLeft", "channelId", ops).getString("user"));

        cmd("{'command':'joinchannel','channelName':'ops2'}");
        clientStatus("SUCCESS");
        assertTrue(slack.isMember(user, "ops2"));
        // members holds a JSON array of ids as text, here only the user.
        assertEquals("[\"" + user + "\"]", event("ChannelJoined", "channelName", "ops2").getString("members"));
        assertEquals(user, event("MemberJoined", "channelId", ops).getString("user"));

        cmd("{'command':'listchannels'}");
        List<String> names = new ArrayList<>();
        for (Object o : server.getDequeuer("Channels").dequeue(1).get(0).getList("channel")) {
            names.add(((Tuple) o).getString("channelName"));
        }
        // The list must hold general and ops2 in that order; channels made by other tests would
        // break this.
        assertEquals(List.of("general", "ops2"), names);
    }

    @Test
    public void rtmSendsMessagesAndReceivesEvents() throws Exception {
        String general = slack.channelId("general");
        // Say sends over the RTM socket, not the Web API.
        server.getEnqueuer("Say").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'channelId':'" + general + "','text':'hi from rtm'}");
        // The RTM operator confirms each sent message with an OK status.
        assertEquals("message sent successfully", info(event("RtmStatus", "status", "OK"), "Message"));
        assertTrue(slack.messages("general").contains("hi from rtm"));

        // Typing and channel deletion are driven on slack directly and must show up as RTM events.
        slack.typing(user, "general");
        assertEquals(general, event("Typing", "userId", user).getString("channelId"));

        cmd("{'command':'createchannel','channelName':'doomed'}");
        clientStatus("SUCCESS");
        String doomed = slack.channelId("doomed");
        slack.deleteChannel("doomed");
        assertEquals("channel_deleted", event("ChannelDeleted", "channelId", doomed).getString("type"));

        // Disconnect here and connect below differ in case, and both are accepted.
        server.getEnqueuer("RtmCtl").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'command':'Disconnect'}");
        event("RtmStatus", "status", "CLOSED");
        // The CLOSED status can come before slack sees the socket close, so its count is polled.
        TestServer.waitFor("the socket to close", () -> slack.rtmConnections() == 0);
        server.getEnqueuer("RtmCtl").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'command':'connect'}");
        event("RtmStatus", "status", "CONNECTED");
        assertEquals(1, slack.rtmConnections());
    }

    @Test
    public void messageCommandsWithoutATimeStampAreNotSent() throws Exception {
        cmd("{'command':'deletemessage','channelName':'general'}");
        assertEquals("TimeStamp is required", info(clientStatus("INPUT ERROR"), "Message"));
        cmd("{'command':'updatemessage','channelName':'general','text':'changed'}");
        assertEquals("TimeStamp is required", info(clientStatus("INPUT ERROR"), "Message"));
        cmd("{'command':'sendmemessage','channelName':'general','text':'still here'}");
        clientStatus("SUCCESS");
    }

    @Test
    public void aConnectWhileConnectedReplacesTheSocketAndHidesTheToken() throws Exception {
        // A Connect carrying a token while connected must swap the socket.
        server.getEnqueuer("RtmCtl").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'command':'Connect','botUserOAuthAccessToken':'xoxb-bot'}");
        Tuple s;
        do {
            s = server.getDequeuer("RtmStatus").dequeue(1).get(0);
            // No status tuple may show the token; reading goes on until CONNECTED.
            assertFalse(s.toString(), s.toString().contains("xoxb-bot"));
        } while (!"CONNECTED".equals(s.getString("status")));
        // The old socket closes after the new one is up, which leaves exactly one.
        TestServer.waitFor("the old socket to close", () -> slack.rtmConnections() == 1);
    }

    @Test
    public void badCommandsAndRefusedCallsAreReported() throws Exception {
        cmd("{'command':'jump','channelName':'general'}");
        // An unknown command is answered INVALID COMMAND with a list of the valid ones.
        assertTrue(info(clientStatus("INVALID COMMAND"), "Message").startsWith("Invalid command, valid commands are"));
        cmd("{'command':'postmessage','text':'nowhere'}");
        assertEquals("Channel name is required", info(clientStatus("CHANNEL EXCEPTION"), "Message"));
        cmd("{'command':'postmessage','channelName':'unknown','text':'lost'}");
        assertEquals("channel_not_found", info(clientStatus("POST MESSAGE EXCEPTION"), "Message"));
        cmd("{'command':'createchannel','channelName':'x','oAuthAccessToken':'xoxp-wrong'}");
        // A wrong oAuthAccessToken in a command overrides the configured one and makes the call
        // fail with invalid_auth.
        assertEquals("invalid_auth", info(clientStatus("CHANNEL EXCEPTION"), "Message"));
        // general is still there after the refused calls.
        assertNotNull(slack.channelId("general"));

        server.getEnqueuer("Say").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'channelId':'" + slack.channelId("general") + "'}");
        // A Say without text gets an RTM RESPONSE ERROR carrying the error code 2.
        Tuple s = event("RtmStatus", "status", "RESPONSE ERROR");
        assertEquals("message text is missing", info(s, "Message"));
        assertEquals("2", info(s, "Error Code"));

        // An empty command is refused before any connect is tried.
        server.getEnqueuer("RtmCtl").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'command':''}");
        assertEquals("Missing valid command", info(event("RtmStatus", "status", "INPUT ERROR"), "Message"));
        server.getEnqueuer("RtmCtl").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'command':'Connect','botUserOAuthAccessToken':'xoxb-wrong'}");
        assertTrue(info(event("RtmStatus", "status", "INPUT ERROR"), "Message").contains("invalid_auth"));
    }
}
