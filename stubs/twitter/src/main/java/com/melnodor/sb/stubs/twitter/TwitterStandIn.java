/*
 * Stand-in for Twitter's REST API v1.1 and streaming API, as twitter4j 4.0.7 calls them for the Twitter adapters
 * (069_twitter): one HTTP port on 127.0.0.1 serving both base URLs ("/1.1/"), with the account whose OAuth consumer
 * key and access token it was made with (other credentials get 401; signatures are not checked), users, tweets,
 * friendships, places, trend locations and per-endpoint rate limits in memory. Streams (sample, filter, links) stay
 * open and get each new tweet that matches them as one JSON line. twitter4j is pointed at it by its own system
 * properties twitter4j.restBaseURL and twitter4j.streamBaseURL (see setTwitter4jProperties).
 */
package com.melnodor.sb.stubs.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public final class TwitterStandIn implements Closeable {
    /** Rate-limit window, as Twitter's: 15 minutes. */
    private static final long WINDOW_MS = 15 * 60 * 1000L;

    private static final class Account {
        final long id;
        final String screenName;
        final String name;
        final Date createdAt = new Date();
        final Set<Long> friends = new LinkedHashSet<>();
        final Set<Long> followers = new LinkedHashSet<>();

        Account(long id, String screenName, String name) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
        }
    }

    private static final class Tweet {
        final long id;
        final Account user;
        final String text;
        final Date createdAt = new Date();
        Double latitude;
        Double longitude;
        Long inReplyTo;
        JsonObject place;
        Tweet retweetOf;
        int retweets;

        Tweet(long id, Account user, String text) {
            this.id = id;
            this.user = user;
            this.text = text;
        }
    }

    private static final class Limit {
        int limit;
        int remaining;
        long reset;

        Limit(int limit) {
            this.limit = limit;
            this.remaining = limit;
            this.reset = System.currentTimeMillis() + WINDOW_MS;
        }
    }

    /** An open stream: its kind (sample, filter, links) and, for filter, what it tracks and follows. */
    private static final class Stream {
        final String kind;
        final List<String> track;
        final Set<Long> follow;
        final OutputStream out;
        final CountDownLatch closed = new CountDownLatch(1);

        Stream(String kind, List<String> track, Set<Long> follow, OutputStream out) {
            this.kind = kind;
            this.track = track;
            this.follow = follow;
            this.out = out;
        }

        /**
         * A sample stream (the default case) gets every new tweet here, while Twitter's sample
         * stream carries only a small random sample of public tweets.
         */
        boolean matches(Tweet t) {
            switch (kind) {
            case "filter":
                // Follow matches only tweets whose author is a followed id; a retweet counts
                // because it is made under the retweeting account. Twitter also delivers replies
                // to that user's tweets and retweets of them.
                if (follow.contains(t.user.id)) {
                    return true;
                }
                // Each comma-separated track entry is matched as one case-insensitive substring of
                // the text, so track=red car matches only texts holding "red car". Twitter instead
                // matches a phrase when all of its space-separated terms appear, in any order and
                // ignoring case.
                for (String word : track) {
                    if (t.text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
                return false;
            case "links":
                return t.text.contains("http://") || t.text.contains("https://");
            default:
                return true;
            }
        }

        synchronized boolean write(String line) {
            try {
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                closed.countDown();
                return false;
            }
        }
    }

    private final HttpServer server;
    private final String consumerKey;
    private final String accessToken;
    private final Account me;
    private final Map<String, Account> users = new LinkedHashMap<>();
    private final List<Tweet> tweets = new ArrayList<>();
    private final List<JsonObject> places = new ArrayList<>();
    private final List<JsonObject> trendLocations = new ArrayList<>();
    private final Map<Long, List<String>> trends = new HashMap<>();
    private final Map<String, Integer> limitOf = new HashMap<>();
    private final Map<String, Limit> limits = new LinkedHashMap<>();
    private final List<Stream> streams = new CopyOnWriteArrayList<>();
    private long nextId = 1000;

    /**
     * Starts the stand-in on a free port of 127.0.0.1 for the account screenName, reached with the consumer key and
     * access token given.
     */
    public TwitterStandIn(String consumerKey, String accessToken, String screenName) throws IOException {
        this.consumerKey = consumerKey;
        this.accessToken = accessToken;
        this.me = account(screenName, screenName);
        for (String endpoint : new String[] { "/statuses/home_timeline", "/geo/search", "/followers/list",
                "/friends/list", "/friendships/lookup" }) {
            limitOf.put(endpoint, 15);
        }
        for (String endpoint : new String[] { "/search/tweets", "/application/rate_limit_status" }) {
            limitOf.put(endpoint, 180);
        }
        limitOf.put("/users/search", 900);
        limitOf.put("/trends/closest", 75);
        limitOf.put("/trends/place", 75);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "twitter-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/1.1/", this::handle);
        server.start();
        Thread keepAlive = new Thread(() -> {
            // Twitter's keep-alive newlines; a stream whose client went away fails to take one and is closed
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Blank lines go out every half second here, while Twitter sends its
                    // keep-alive newlines about every 30 seconds.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                for (Stream s : streams) {
                    if (!s.write("\r\n")) {
                        streams.remove(s);
                    }
                }
            }
        }, "twitter-stand-in-keepalive");
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The REST and streaming base URL, e.g. http://127.0.0.1:40000/1.1/ */
    public String baseURL() {
        return "http://127.0.0.1:" + port() + "/1.1/";
    }

    /** Points twitter4j's configurations made from now on at this stand-in (twitter4j's own system properties). */
    public void setTwitter4jProperties() {
        System.setProperty("twitter4j.restBaseURL", baseURL());
        System.setProperty("twitter4j.streamBaseURL", baseURL());
    }

    @Override
    public void close() {
        server.stop(0);
        for (Stream s : streams) {
            s.closed.countDown();
        }
    }

    // ------------------------------------------------------------------ state a user of the stand-in gives

    /** Adds a user (if new) and returns its id. */
    public synchronized long addUser(String screenName, String name) {
        return account(screenName, name).id;
    }

    /** Posts a tweet of a user and sends it to the open streams it matches; returns its id. */
    public long tweet(String screenName, String text) {
        Tweet t;
        synchronized (this) {
            t = newTweet(account(screenName, screenName), text);
        }
        publish(t);
        return t.id;
    }

    public synchronized void follow(String who, String whom) {
        Account a = account(who, who);
        Account b = account(whom, whom);
        a.friends.add(b.id);
        b.followers.add(a.id);
    }

    public synchronized void addPlace(String id, String name, String placeType, String country, String countryCode,
            double latitude, double longitude) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("name", name);
        p.addProperty("full_name", name + ", " + country);
        p.addProperty("place_type", placeType);
        p.addProperty("country", country);
        p.addProperty("country_code", countryCode);
        p.addProperty("url", baseURL() + "geo/id/" + id + ".json");
        JsonObject box = new JsonObject();
        box.addProperty("type", "Polygon");
        JsonArray ring = new JsonArray();
        for (double[] c : new double[][] { { -0.1, -0.1 }, { 0.1, -0.1 }, { 0.1, 0.1 }, { -0.1, 0.1 } }) {
            ring.add(point(latitude + c[0], longitude + c[1]));
        }
        JsonArray rings = new JsonArray();
        rings.add(ring);
        box.add("coordinates", rings);
        p.add("bounding_box", box);
        p.addProperty("lat", latitude);
        p.addProperty("long", longitude);
        places.add(p);
    }

    /** Adds a trend location (a WOEID at a point) with the names of its trends. */
    public synchronized void addTrends(long woeid, String name, String country, double latitude, double longitude,
            String... names) {
        JsonObject l = new JsonObject();
        l.addProperty("woeid", woeid);
        l.addProperty("name", name);
        l.addProperty("country", country);
        l.addProperty("countryCode", country.substring(0, Math.min(2, country.length())).toUpperCase(Locale.ROOT));
        l.addProperty("url", "http://where.example/" + woeid);
        JsonObject type = new JsonObject();
        type.addProperty("code", 7);
        type.addProperty("name", "Town");
        l.add("placeType", type);
        l.addProperty("lat", latitude);
        l.addProperty("long", longitude);
        trendLocations.add(l);
        trends.put(woeid, Arrays.asList(names));
    }

    /** Sets the calls a window allows on an endpoint, e.g. "/statuses/home_timeline" (a new window starts). */
    public synchronized void setRateLimit(String endpoint, int limit) {
        limitOf.put(endpoint, limit);
        limits.remove(endpoint);
    }

    /** The texts of a user's tweets, oldest first. */
    public synchronized List<String> tweetsOf(String screenName) {
        List<String> texts = new ArrayList<>();
        for (Tweet t : tweets) {
            if (t.user.screenName.equals(screenName)) {
                texts.add(t.retweetOf == null ? t.text : "RT " + t.retweetOf.id);
            }
        }
        return texts;
    }

    public synchronized boolean follows(String who, String whom) {
        Account a = users.get(who.toLowerCase(Locale.ROOT));
        Account b = users.get(whom.toLowerCase(Locale.ROOT));
        return a != null && b != null && a.friends.contains(b.id);
    }

    /** The number of streams open now. */
    public int openStreams() {
        return streams.size();
    }

    private Account account(String screenName, String name) {
        return users.computeIfAbsent(screenName.toLowerCase(Locale.ROOT), k -> new Account(nextId++, screenName, name));
    }

    private Tweet newTweet(Account user, String text) {
        Tweet t = new Tweet(nextId++, user, text);
        tweets.add(t);
        return t;
    }

    private void publish(Tweet t) {
        String line;
        synchronized (this) {
            line = status(t).toString() + "\r\n";
        }
        for (Stream s : streams) {
            if (s.matches(t) && !s.write(line)) {
                streams.remove(s);
            }
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Failure extends Exception {
        final int code;
        final int twitterCode;

        Failure(int code, int twitterCode, String message) {
            super(message);
            this.code = code;
            this.twitterCode = twitterCode;
        }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath().substring("/1.1/".length());
            Map<String, String> params = params(x.getRequestURI().getRawQuery());
            if ("POST".equals(x.getRequestMethod())) {
                params.putAll(params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            authorize(x.getRequestHeaders().getFirst("Authorization"));
            if (path.startsWith("statuses/sample") || path.startsWith("statuses/filter")
                    || path.startsWith("statuses/links")) {
                stream(x, path.substring("statuses/".length(), path.indexOf('.')), params);
                return;
            }
            JsonElement answer;
            synchronized (this) {
                answer = answer(x.getRequestMethod(), path, params);
            }
            respond(x, 200, answer);
        } catch (Failure f) {
            JsonObject error = new JsonObject();
            error.addProperty("code", f.twitterCode);
            error.addProperty("message", f.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(error);
            JsonObject body = new JsonObject();
            body.add("errors", errors);
            respond(x, f.code, body);
        } catch (RuntimeException e) {
            JsonObject body = new JsonObject();
            body.addProperty("error", String.valueOf(e));
            respond(x, 400, body);
        }
    }

    /**
     * No x-rate-limit-limit, x-rate-limit-remaining or x-rate-limit-reset headers are set, unlike
     * Twitter, which adds them to rate-limited responses. Here the counts can only be read through
     * /application/rate_limit_status.
     */
    private static void respond(HttpExchange x, int code, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void authorize(String authorization) throws Failure {
        if (authorization == null || !authorization.startsWith("OAuth ")
                || !consumerKey.equals(oauthParam(authorization, "oauth_consumer_key"))
                || !accessToken.equals(oauthParam(authorization, "oauth_token"))) {
            throw new Failure(401, 32, "Could not authenticate you.");
        }
    }

    private static String oauthParam(String header, String name) {
        for (String part : header.substring("OAuth ".length()).split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return decode(kv[1].replace("\"", ""));
            }
        }
        return null;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * Any number of streams can be open at once for the one account, while Twitter allows one
     * standing connection per account to its public stream endpoints. A filter request with
     * neither track nor follow is accepted here and matches nothing, where Twitter rejects a
     * filter request with no predicates.
     */
    private void stream(HttpExchange x, String kind, Map<String, String> params) throws IOException {
        List<String> track = new ArrayList<>();
        Set<Long> follow = new LinkedHashSet<>();
        if (params.containsKey("track") && !params.get("track").isEmpty()) {
            track.addAll(Arrays.asList(params.get("track").split(",")));
        }
        if (params.containsKey("follow") && !params.get("follow").isEmpty()) {
            for (String id : params.get("follow").split(",")) {
                follow.add(Long.parseLong(id.trim()));
            }
        }
        x.getResponseHeaders().set("Content-Type", "application/json");
        Stream s = new Stream(kind, track, follow, x.getResponseBody());
        synchronized (s) {
            // open to tweets once the client can have seen the answer; writes wait for the headers
            streams.add(s);
            x.sendResponseHeaders(200, 0);
        }
        try {
            s.closed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            streams.remove(s);
            x.close();
        }
    }

    private JsonElement answer(String method, String path, Map<String, String> params) throws Failure {
        // Retweeting the same tweet again makes another retweet and raises the count again here,
        // while Twitter refuses a second retweet of a tweet by the same user with error code 327.
        if (path.startsWith("statuses/retweet/") && "POST".equals(method)) {
            Tweet original = find(Long.parseLong(path.substring("statuses/retweet/".length(), path.indexOf(".json"))));
            Tweet rt = newTweet(me, "RT @" + original.user.screenName + ": " + original.text);
            rt.retweetOf = original;
            original.retweets++;
            publishLater(rt);
            return status(rt);
        }
        String endpoint = "/" + path.replace(".json", "");
        if ("GET".equals(method)) {
            count(endpoint);
        }
        // The request method is not checked below: a GET to statuses/update or friendships/create
        // changes state just like a POST, while Twitter requires POST for these endpoints.
        switch (endpoint) {
        case "/statuses/home_timeline": {
            JsonArray list = new JsonArray();
            // No upper bound is put on count here, while Twitter caps home_timeline at 200 tweets
            // per call.
            int count = Integer.parseInt(params.getOrDefault("count", "20"));
            for (int i = tweets.size() - 1; i >= 0 && list.size() < count; --i) {
                Tweet t = tweets.get(i);
                if (t.user == me || me.friends.contains(t.user.id)) {
                    list.add(status(t));
                }
            }
            return list;
        }
        case "/statuses/update": {
            String text = params.get("status");
            if (text == null || text.isEmpty()) {
                throw new Failure(403, 170, "Missing required parameter: status.");
            }
            // Any non-empty text is posted, including a repeat of the account's last text or one
            // of any length, while Twitter rejects a duplicate status (error 187) and overlong
            // text.
            Tweet t = newTweet(me, text);
            if (params.containsKey("lat") && params.containsKey("long")) {
                t.latitude = Double.valueOf(params.get("lat"));
                t.longitude = Double.valueOf(params.get("long"));
            }
            if (params.containsKey("in_reply_to_status_id")) {
                t.inReplyTo = Long.valueOf(params.get("in_reply_to_status_id"));
            }
            if (params.containsKey("place_id")) {
                t.place = placeById(params.get("place_id"));
            }
            publishLater(t);
            return status(t);
        }
        case "/search/tweets": {
            String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            // Count is not capped here, while Twitter's search returns at most 100 tweets per
            // call.
            int count = Integer.parseInt(params.getOrDefault("count", "15"));
            Date since = params.containsKey("since") ? day(params.get("since")) : null;
            JsonArray list = new JsonArray();
            for (int i = tweets.size() - 1; i >= 0 && list.size() < count; --i) {
                Tweet t = tweets.get(i);
                if (t.text.toLowerCase(Locale.ROOT).contains(q) && (since == null || !t.createdAt.before(since))) {
                    list.add(status(t));
                }
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("query", params.get("q"));
            meta.addProperty("count", count);
            meta.addProperty("completed_in", 0.001);
            JsonObject result = new JsonObject();
            result.add("statuses", list);
            result.add("search_metadata", meta);
            return result;
        }
        case "/users/search": {
            String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            JsonArray list = new JsonArray();
            for (Account a : users.values()) {
                if (a.screenName.toLowerCase(Locale.ROOT).contains(q) || a.name.toLowerCase(Locale.ROOT).contains(q)) {
                    list.add(user(a));
                }
            }
            return list;
        }
        case "/geo/search": {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject p : places) {
                if (!params.containsKey("granularity")
                        || params.get("granularity").equals(p.get("place_type").getAsString())) {
                    found.add(p);
                }
            }
            if (params.containsKey("lat") && params.containsKey("long")) {
                double lat = Double.parseDouble(params.get("lat"));
                double lng = Double.parseDouble(params.get("long"));
                found.sort(Comparator.comparingDouble(p -> distance(p, lat, lng)));
            }
            JsonArray list = new JsonArray();
            found.forEach(list::add);
            JsonObject result = new JsonObject();
            result.add("places", list);
            JsonObject answer = new JsonObject();
            answer.add("result", result);
            return answer;
        }
        case "/friendships/create":
        case "/friendships/destroy": {
            Account other = byScreenName(params.get("screen_name"));
            if (endpoint.endsWith("create")) {
                me.friends.add(other.id);
                other.followers.add(me.id);
            } else {
                me.friends.remove(other.id);
                other.followers.remove(me.id);
            }
            return user(other);
        }
        case "/followers/list":
        case "/friends/list": {
            Account a = byScreenName(params.get("screen_name"));
            JsonArray list = new JsonArray();
            for (Long id : endpoint.startsWith("/followers") ? a.followers : a.friends) {
                list.add(user(byId(id)));
            }
            JsonObject page = new JsonObject();
            page.add("users", list);
            page.addProperty("next_cursor", 0);
            page.addProperty("previous_cursor", 0);
            return page;
        }
        case "/friendships/lookup": {
            JsonArray list = new JsonArray();
            for (String name : params.getOrDefault("screen_name", "").split(",")) {
                Account a = users.get(name.toLowerCase(Locale.ROOT));
                if (a == null) {
                    continue;
                }
                JsonObject f = new JsonObject();
                f.addProperty("id", a.id);
                f.addProperty("id_str", String.valueOf(a.id));
                f.addProperty("name", a.name);
                f.addProperty("screen_name", a.screenName);
                JsonArray connections = new JsonArray();
                if (me.friends.contains(a.id)) {
                    connections.add("following");
                }
                if (me.followers.contains(a.id)) {
                    connections.add("followed_by");
                }
                if (connections.size() == 0) {
                    connections.add("none");
                }
                f.add("connections", connections);
                list.add(f);
            }
            return list;
        }
        case "/trends/closest": {
            double lat = Double.parseDouble(params.get("lat"));
            double lng = Double.parseDouble(params.get("long"));
            JsonArray list = new JsonArray();
            trendLocations.stream().min(Comparator.comparingDouble(l -> distance(l, lat, lng))).ifPresent(list::add);
            return list;
        }
        case "/trends/place": {
            long woeid = Long.parseLong(params.get("id"));
            List<String> names = trends.get(woeid);
            if (names == null) {
                throw new Failure(404, 34, "Sorry, that page does not exist.");
            }
            JsonArray list = new JsonArray();
            for (String name : names) {
                JsonObject t = new JsonObject();
                t.addProperty("name", name);
                t.addProperty("query", encode(name));
                t.addProperty("url", "http://twitter.example/search?q=" + encode(name));
                list.add(t);
            }
            JsonObject location = new JsonObject();
            location.addProperty("woeid", woeid);
            JsonArray locations = new JsonArray();
            locations.add(location);
            JsonObject at = new JsonObject();
            String now = iso(new Date());
            at.add("trends", list);
            at.addProperty("as_of", now);
            at.addProperty("created_at", now);
            at.add("locations", locations);
            JsonArray answer = new JsonArray();
            answer.add(at);
            return answer;
        }
        case "/application/rate_limit_status": {
            JsonObject resources = new JsonObject();
            for (String e : limitOf.keySet()) {
                Limit l = limit(e);
                String group = e.substring(1, e.indexOf('/', 1));
                if (!resources.has(group)) {
                    resources.add(group, new JsonObject());
                }
                JsonObject o = new JsonObject();
                o.addProperty("limit", l.limit);
                o.addProperty("remaining", l.remaining);
                o.addProperty("reset", l.reset / 1000);
                resources.getAsJsonObject(group).add(e, o);
            }
            JsonObject answer = new JsonObject();
            answer.add("resources", resources);
            return answer;
        }
        default:
            throw new Failure(404, 34, "Sorry, that page does not exist.");
        }
    }

    /** A tweet posted through the API reaches the streams once its answer is made (outside the lock). */
    private void publishLater(Tweet t) {
        Thread thread = new Thread(() -> publish(t), "twitter-stand-in-publish");
        thread.setDaemon(true);
        thread.start();
    }

    private void count(String endpoint) throws Failure {
        if (!limitOf.containsKey(endpoint)) {
            return;
        }
        Limit l = limit(endpoint);
        if (l.remaining <= 0) {
            throw new Failure(429, 88, "Rate limit exceeded");
        }
        l.remaining--;
    }

    private Limit limit(String endpoint) {
        Limit l = limits.get(endpoint);
        if (l == null || System.currentTimeMillis() >= l.reset) {
            l = new Limit(limitOf.get(endpoint));
            limits.put(endpoint, l);
        }
        return l;
    }

    private Tweet find(long id) throws Failure {
        for (Tweet t : tweets) {
            if (t.id == id) {
                return t;
            }
        }
        throw new Failure(404, 144, "No status found with that ID.");
    }

    private Account byScreenName(String screenName) throws Failure {
        Account a = screenName == null ? null : users.get(screenName.toLowerCase(Locale.ROOT));
        if (a == null) {
            throw new Failure(404, 50, "User not found.");
        }
        return a;
    }

    private Account byId(long id) {
        for (Account a : users.values()) {
            if (a.id == id) {
                return a;
            }
        }
        throw new IllegalStateException("no user " + id);
    }

    private JsonObject placeById(String id) throws Failure {
        for (JsonObject p : places) {
            if (p.get("id").getAsString().equals(id)) {
                return p;
            }
        }
        throw new Failure(400, 13, "No location associated with the specified IP address.");
    }

    private static double distance(JsonObject o, double lat, double lng) {
        double dLat = o.get("lat").getAsDouble() - lat;
        double dLng = o.get("long").getAsDouble() - lng;
        return dLat * dLat + dLng * dLng;
    }

    private static JsonArray point(double latitude, double longitude) {
        JsonArray p = new JsonArray();
        p.add(longitude);
        p.add(latitude);
        return p;
    }

    // ------------------------------------------------------------------ JSON of Twitter's objects

    private JsonObject user(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("id", a.id);
        u.addProperty("id_str", String.valueOf(a.id));
        u.addProperty("name", a.name);
        u.addProperty("screen_name", a.screenName);
        u.addProperty("created_at", date(a.createdAt));
        u.addProperty("description", "");
        u.addProperty("location", "");
        u.add("url", JsonNull.INSTANCE);
        u.addProperty("followers_count", a.followers.size());
        u.addProperty("friends_count", a.friends.size());
        u.addProperty("favourites_count", 0);
        u.addProperty("listed_count", 0);
        long statuses = tweets.stream().filter(t -> t.user == a).count();
        u.addProperty("statuses_count", statuses);
        u.addProperty("lang", "en");
        u.addProperty("utc_offset", 0);
        u.addProperty("time_zone", "UTC");
        u.addProperty("geo_enabled", false);
        u.addProperty("verified", false);
        u.addProperty("follow_request_sent", false);
        u.addProperty("profile_image_url", "http://127.0.0.1:" + port() + "/images/" + a.id + "_normal.png");
        u.addProperty("profile_image_url_https", "https://127.0.0.1:" + port() + "/images/" + a.id + "_normal.png");
        return u;
    }

    private JsonObject status(Tweet t) {
        JsonObject s = new JsonObject();
        s.addProperty("created_at", date(t.createdAt));
        s.addProperty("id", t.id);
        s.addProperty("id_str", String.valueOf(t.id));
        s.addProperty("text", t.text);
        s.addProperty("source", "web");
        s.addProperty("truncated", false);
        s.addProperty("lang", "en");
        if (t.inReplyTo != null) {
            s.addProperty("in_reply_to_status_id", t.inReplyTo);
        }
        s.add("user", user(t.user));
        if (t.latitude != null) {
            JsonObject c = new JsonObject();
            c.addProperty("type", "Point");
            c.add("coordinates", point(t.latitude, t.longitude));
            s.add("coordinates", c);
        } else {
            s.add("coordinates", JsonNull.INSTANCE);
        }
        s.add("place", t.place == null ? JsonNull.INSTANCE : t.place);
        s.addProperty("retweet_count", t.retweets);
        s.addProperty("favorite_count", 0);
        s.addProperty("favorited", false);
        // Favorited and retweeted are always false here, while Twitter sets them to true on tweets
        // the authenticating user has liked or retweeted.
        s.addProperty("retweeted", false);
        if (t.retweetOf != null) {
            s.add("retweeted_status", status(t.retweetOf));
        }
        return s;
    }

    private static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static Date day(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("since: " + s);
        }
    }

    private static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Runs the stand-in until stopped: args consumer key, access token, screen name. Prints the base URL to give
     * twitter4j (-Dtwitter4j.restBaseURL=... -Dtwitter4j.streamBaseURL=...).
     */
    public static void main(String[] args) throws Exception {
        TwitterStandIn standIn = new TwitterStandIn(args[0], args[1], args[2]);
        System.out.println(standIn.baseURL());
        Thread.sleep(Long.MAX_VALUE);
    }
}
