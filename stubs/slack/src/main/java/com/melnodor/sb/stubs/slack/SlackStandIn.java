/*
 * Stand-in for Slack's Web API and Real Time Messaging (RTM) socket, as jSlack 3.4.2 calls them for the Slack
 * operators (061_slack): one Jetty port on 127.0.0.1 serving the Web API methods under "/api/" (form posts, the
 * token as form field or bearer header) and the RTM WebSocket under "/rtm". One workspace in memory: users with
 * their tokens, channels with members, messages by timestamp. Web API changes become RTM events for every open
 * socket (message with its changed/deleted subtypes, channel_created, channel_joined, channel_left,
 * member_joined_channel, member_left_channel, channel_rename); a message sent on a socket is answered with its reply
 * and reaches the other sockets. Visibility rules (who may see which event) are not modelled. jSlack is pointed at
 * it by its SlackConfig methods endpoint URL (methodsEndpointUrlPrefix()); rtm.connect hands out the socket URL.
 */
package com.melnodor.sb.stubs.slack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public final class SlackStandIn implements Closeable {

    private static final class Channel {
        final String id;
        String name;
        final String creator;
        final long created = System.currentTimeMillis() / 1000;
        final Set<String> members = new LinkedHashSet<>();
        /** Messages by timestamp: user and text. */
        final Map<String, String[]> messages = new LinkedHashMap<>();

        Channel(String id, String name, String creator) {
            this.id = id;
            this.name = name;
            this.creator = creator;
        }
    }

    private final Server server;
    private final Map<String, String> userOfToken = new LinkedHashMap<>();
    private final Map<String, String> nameOfUser = new LinkedHashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final List<Rtm> sockets = new CopyOnWriteArrayList<>();
    private int nextId = 1;
    private long lastTs;

    /** Starts the stand-in on a free port of 127.0.0.1, with the workspace's channel #general. */
    public SlackStandIn() throws Exception {
        nameOfUser.put("USLACKBOT", "slackbot");
        channels.put("C0", new Channel("C0", "general", "USLACKBOT"));
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                JsonObject answer = call(req.getPathInfo().substring(1), req);
                resp.setContentType("application/json;charset=utf-8");
                resp.getWriter().write(answer.toString());
            }
        }), "/api/*");
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((req, resp) -> new Rtm(userOf(req.getParameterMap().containsKey("token")
                        ? req.getParameterMap().get("token").get(0) : null)));
            }
        }), "/rtm");
        server.setHandler(context);
        server.start();
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The Web API base URL, for jSlack's SlackConfig.setMethodsEndpointUrlPrefix. */
    public String methodsEndpointUrlPrefix() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    @Override
    public void close() throws IOException {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ------------------------------------------------------------------ state a user of the stand-in gives

    /** Adds a user (a member of #general) who calls with the token; returns the user's id. */
    public synchronized String addUser(String name, String token) {
        String id = "U" + (nextId++);
        nameOfUser.put(id, name);
        userOfToken.put(token, id);
        channels.get("C0").members.add(id);
        return id;
    }

    /** The texts of a channel's messages, oldest first. */
    public synchronized List<String> messages(String channelName) {
        List<String> texts = new ArrayList<>();
        Channel c = byName(channelName);
        if (c != null) {
            for (String[] m : c.messages.values()) {
                texts.add(m[1]);
            }
        }
        return texts;
    }

    public synchronized String channelId(String channelName) {
        Channel c = byName(channelName);
        return c == null ? null : c.id;
    }

    public synchronized boolean isMember(String userId, String channelName) {
        Channel c = byName(channelName);
        return c != null && c.members.contains(userId);
    }

    /** Another user starts typing in a channel (Slack's clients tell this; here the test does). */
    public synchronized void typing(String userId, String channelName) {
        JsonObject e = event("user_typing");
        e.addProperty("channel", byName(channelName).id);
        e.addProperty("user", userId);
        broadcast(e, null);
    }

    /** An administrator deletes a channel. */
    public synchronized void deleteChannel(String channelName) {
        Channel c = channels.remove(byName(channelName).id);
        JsonObject e = event("channel_deleted");
        e.addProperty("channel", c.id);
        broadcast(e, null);
    }

    /** The number of RTM sockets open now. */
    public int rtmConnections() {
        return sockets.size();
    }

    // ------------------------------------------------------------------ Web API

    private static final class Refused extends Exception {
        Refused(String error) {
            super(error);
        }
    }

    private JsonObject call(String method, HttpServletRequest req) {
        try {
            String token = req.getParameter("token");
            String bearer = req.getHeader("Authorization");
            if (token == null && bearer != null && bearer.startsWith("Bearer ")) {
                token = bearer.substring("Bearer ".length());
            }
            if (token == null || token.isEmpty()) {
                throw new Refused("not_authed");
            }
            synchronized (this) {
                String user = userOf(token);
                if (user == null) {
                    throw new Refused("invalid_auth");
                }
                JsonObject answer = answer(method, user, token, req);
                answer.addProperty("ok", true);
                return answer;
            }
        } catch (Refused e) {
            JsonObject answer = new JsonObject();
            answer.addProperty("ok", false);
            answer.addProperty("error", e.getMessage());
            return answer;
        }
    }

    private JsonObject answer(String method, String user, String token, HttpServletRequest req) throws Refused {
        JsonObject answer = new JsonObject();
        switch (method) {
        // Every channel comes back in one answer, with no response_metadata, whatever limit,
        // cursor, types or exclude_archived the call gives; Slack pages this list by cursor and
        // filters it by those arguments.
        case "conversations.list": {
            JsonArray list = new JsonArray();
            for (Channel c : channels.values()) {
                list.add(channel(c, user));
            }
            answer.add("channels", list);
            return answer;
        }
        case "conversations.create": {
            // Any non-empty name is accepted as given, capitals and spaces included; Slack refuses
            // names outside its rules (lowercase letters, digits, hyphens and underscores, at most
            // 80 characters) with errors such as invalid_name_specials.
            String name = required(req, "name", "invalid_name_required");
            if (byName(name) != null) {
                throw new Refused("name_taken");
            }
            Channel c = new Channel("C" + (nextId++), name, user);
            c.members.add(user);
            channels.put(c.id, c);
            JsonObject e = event("channel_created");
            e.add("channel", channel(c, user));
            broadcast(e, null);
            answer.add("channel", channel(c, user));
            return answer;
        }
        case "conversations.join":
        case "conversations.leave": {
            Channel c = channel(req);
            boolean join = method.endsWith("join");
            // #general (C0) may be left here like any other channel, while Slack refuses that with
            // cant_leave_general.
            if (!join && !c.members.contains(user)) {
                throw new Refused("not_in_channel");
            }
            // A join by a user already in the channel answers plain ok here; Slack's answer then
            // also carries the warning already_in_channel.
            if (join ? c.members.add(user) : c.members.remove(user)) {
                JsonObject own = event(join ? "channel_joined" : "channel_left");
                if (join) {
                    own.add("channel", channel(c, user));
                } else {
                    own.addProperty("channel", c.id);
                }
                broadcast(own, null);
                JsonObject member = event(join ? "member_joined_channel" : "member_left_channel");
                member.addProperty("user", user);
                member.addProperty("channel", c.id);
                member.addProperty("channel_type", "C");
                if (join) {
                    member.addProperty("inviter", user);
                }
                broadcast(member, null);
            }
            if (join) {
                answer.add("channel", channel(c, user));
            }
            return answer;
        }
        case "conversations.rename": {
            Channel c = channel(req);
            // The new name is not checked against Slack's naming rules here either, unlike Slack,
            // which refuses invalid names on rename as it does on create.
            String name = required(req, "name", "invalid_name_required");
            if (byName(name) != null) {
                throw new Refused("name_taken");
            }
            c.name = name;
            JsonObject e = event("channel_rename");
            e.add("channel", channel(c, user));
            broadcast(e, null);
            answer.add("channel", channel(c, user));
            return answer;
        }
        case "chat.postMessage":
        case "chat.meMessage": {
            Channel c = channel(req);
            String text = required(req, "text", "no_text");
            if (!c.members.contains(user)) {
                throw new Refused("not_in_channel");
            }
            String ts = post(c, user, text, method.equals("chat.meMessage") ? "me_message" : null, null);
            answer.addProperty("channel", c.id);
            answer.addProperty("ts", ts);
            return answer;
        }
        case "chat.update":
        case "chat.delete": {
            Channel c = channel(req);
            String ts = required(req, "ts", "message_not_found");
            String[] old = c.messages.get(ts);
            if (old == null) {
                throw new Refused("message_not_found");
            }
            if (!old[0].equals(user)) {
                throw new Refused(method.equals("chat.update") ? "cant_update_message" : "cant_delete_message");
            }
            JsonObject e = event("message");
            e.addProperty("channel", c.id);
            e.addProperty("hidden", true);
            e.addProperty("ts", nextTs());
            JsonObject previous = message(old[0], old[1], ts);
            e.add("previous_message", previous);
            if (method.equals("chat.update")) {
                String text = required(req, "text", "no_text");
                c.messages.put(ts, new String[] { user, text });
                e.addProperty("subtype", "message_changed");
                e.add("message", message(user, text, ts));
                answer.addProperty("text", text);
            } else {
                c.messages.remove(ts);
                e.addProperty("subtype", "message_deleted");
                e.addProperty("deleted_ts", ts);
            }
            broadcast(e, null);
            answer.addProperty("channel", c.id);
            answer.addProperty("ts", ts);
            return answer;
        }
        case "rtm.connect": {
            // The URL carries the user's token and stays usable for as long as that token is known
            // here; the URL Slack's rtm.connect hands out is valid only for about 30 seconds after
            // the call.
            answer.addProperty("url", "ws://127.0.0.1:" + port() + "/rtm?token=" + token);
            answer.add("self", user(user));
            JsonObject team = new JsonObject();
            team.addProperty("id", "T1");
            team.addProperty("name", "Stand-in");
            team.addProperty("domain", "stand-in");
            answer.add("team", team);
            return answer;
        }
        case "users.info": {
            String id = required(req, "user", "user_not_found");
            if (!nameOfUser.containsKey(id)) {
                throw new Refused("user_not_found");
            }
            answer.add("user", user(id));
            return answer;
        }
        default:
            throw new Refused("unknown_method");
        }
    }

    private static String required(HttpServletRequest req, String name, String error) throws Refused {
        String value = req.getParameter(name);
        if (value == null || value.isEmpty()) {
            throw new Refused(error);
        }
        return value;
    }

    private Channel channel(HttpServletRequest req) throws Refused {
        Channel c = channels.get(req.getParameter("channel"));
        if (c == null) {
            throw new Refused("channel_not_found");
        }
        return c;
    }

    private Channel byName(String name) {
        for (Channel c : channels.values()) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    private synchronized String userOf(String token) {
        return token == null ? null : userOfToken.get(token);
    }

    /** Stores a message and sends its event to the sockets (but the one it came from); returns its timestamp. */
    private String post(Channel c, String user, String text, String subtype, Rtm from) {
        String ts = nextTs();
        c.messages.put(ts, new String[] { user, text });
        JsonObject e = event("message");
        if (subtype != null) {
            e.addProperty("subtype", subtype);
        }
        e.addProperty("channel", c.id);
        e.addProperty("user", user);
        e.addProperty("text", text);
        e.addProperty("ts", ts);
        broadcast(e, from);
        return ts;
    }

    /** Slack's timestamps: seconds and a unique six-digit fraction. */
    private String nextTs() {
        long now = System.currentTimeMillis() * 1000;
        lastTs = Math.max(now, lastTs + 1);
        return String.format("%d.%06d", lastTs / 1000000, lastTs % 1000000);
    }

    private JsonObject event(String type) {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty("event_ts", nextTs());
        return e;
    }

    private void broadcast(JsonObject event, Rtm except) {
        for (Rtm socket : sockets) {
            if (socket != except) {
                socket.send(event);
            }
        }
    }

    private JsonObject channel(Channel c, String user) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("is_channel", true);
        o.addProperty("created", c.created);
        o.addProperty("creator", c.creator);
        o.addProperty("is_archived", false);
        o.addProperty("is_member", c.members.contains(user));
        JsonArray members = new JsonArray();
        c.members.forEach(members::add);
        o.add("members", members);
        o.addProperty("num_members", c.members.size());
        return o;
    }

    private JsonObject user(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", nameOfUser.get(id));
        o.addProperty("real_name", nameOfUser.get(id));
        o.addProperty("team_id", "T1");
        return o;
    }

    private static JsonObject message(String user, String text, String ts) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "message");
        o.addProperty("user", user);
        o.addProperty("text", text);
        o.addProperty("ts", ts);
        return o;
    }

    // ------------------------------------------------------------------ RTM

    /** One RTM socket of a user: hello on connect, replies to the messages it sends. */
    @WebSocket
    public final class Rtm {
        private final String user;
        private Session session;

        Rtm(String user) {
            this.user = user;
        }

        @OnWebSocketConnect
        public void onConnect(Session s) {
            session = s;
            if (user == null) {
                send(error(1, "invalid_auth"));
                s.close(1008, "invalid_auth");
                return;
            }
            sockets.add(this);
            send(event("hello"));
        }

        @OnWebSocketClose
        public void onClose(int code, String reason) {
            sockets.remove(this);
        }

        @OnWebSocketMessage
        public void onMessage(String text) {
            JsonObject m;
            try {
                JsonElement e = JsonParser.parseString(text);
                m = e.getAsJsonObject();
            } catch (RuntimeException e) {
                send(error(3, "invalid JSON"));
                return;
            }
            synchronized (SlackStandIn.this) {
                String type = m.has("type") ? m.get("type").getAsString() : "";
                Channel c = m.has("channel") ? channels.get(m.get("channel").getAsString()) : null;
                if (type.equals("typing") && c != null) {
                    JsonObject e = event("user_typing");
                    e.addProperty("channel", c.id);
                    e.addProperty("user", user);
                    broadcast(e, this);
                } else if (!type.equals("message")) {
                    // A ping is refused here as an unsupported type; Slack's RTM answers
                    // {"type":"ping"} with a pong event that carries the ping's id as reply_to.
                    send(error(4, "unsupported type: " + type));
                } else if (!m.has("text") || m.get("text").getAsString().isEmpty()) {
                    send(error(2, "message text is missing"));
                } else if (c == null) {
                    send(error(5, "channel not found"));
                } else if (!c.members.contains(user)) {
                    send(error(6, "not in channel"));
                } else {
                    String body = m.get("text").getAsString();
                    String ts = post(c, user, body, null, this);
                    JsonObject reply = new JsonObject();
                    reply.addProperty("ok", true);
                    if (m.has("id")) {
                        reply.add("reply_to", m.get("id"));
                    }
                    reply.addProperty("ts", ts);
                    reply.addProperty("text", body);
                    send(reply);
                }
            }
        }

        private JsonObject error(int code, String msg) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("msg", msg);
            JsonObject e = new JsonObject();
            e.addProperty("type", "error");
            e.add("error", error);
            return e;
        }

        void send(JsonObject o) {
            Session s = session;
            if (s != null && s.isOpen()) {
                s.getRemote().sendStringByFuture(o.toString());
            }
        }
    }

    /** Runs the stand-in until stopped: args pairs of user name and token. Prints the Web API base URL. */
    public static void main(String[] args) throws Exception {
        SlackStandIn standIn = new SlackStandIn();
        for (int i = 0; i + 1 < args.length; i += 2) {
            standIn.addUser(args[i], args[i + 1]);
        }
        System.out.println(standIn.methodsEndpointUrlPrefix());
        standIn.server.join();
    }
}
