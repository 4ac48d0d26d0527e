// Stand-in for BLPAPI's SessionOptions: the servers to connect to and the session's settings.
package com.bloomberglp.blpapi;

public class SessionOptions {
    public static class ServerAddress {
        private final String host;
        private final int port;

        public ServerAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String host() {
            return host;
        }

        public int port() {
            return port;
        }
    }

    private ServerAddress[] servers = { new ServerAddress("127.0.0.1", 8194) };
    private boolean autoRestartOnDisconnection;
    private int numStartAttempts = 1;
    private String defaultSubscriptionService = "//blp/mktdata";
    private String defaultTopicPrefix = "ticker";
    private int maxEventQueueSize = 10000;
    private float hiWaterMark = 0.75f, loWaterMark = 0.5f;
    private String authenticationOptions;

    public void setServerHost(String host) {
        servers = new ServerAddress[] { new ServerAddress(host, servers[0].port()) };
    }

    public void setServerPort(int port) {
        servers = new ServerAddress[] { new ServerAddress(servers[0].host(), port) };
    }

    public void setServerAddresses(ServerAddress[] servers) {
        this.servers = servers.clone();
    }

    public ServerAddress[] getServerAddresses() {
        return servers.clone();
    }

    public void setAutoRestartOnDisconnection(boolean autoRestart) {
        this.autoRestartOnDisconnection = autoRestart;
    }

    public boolean autoRestartOnDisconnection() {
        return autoRestartOnDisconnection;
    }

    public void setNumStartAttempts(int numStartAttempts) {
        this.numStartAttempts = numStartAttempts;
    }

    public int numStartAttempts() {
        return numStartAttempts;
    }

    public void setDefaultSubscriptionService(String service) {
        this.defaultSubscriptionService = service;
    }

    public String defaultSubscriptionService() {
        return defaultSubscriptionService;
    }

    public void setDefaultTopicPrefix(String prefix) {
        this.defaultTopicPrefix = prefix;
    }

    public String defaultTopicPrefix() {
        return defaultTopicPrefix;
    }

    public void setMaxEventQueueSize(int size) {
        this.maxEventQueueSize = size;
    }

    public int maxEventQueueSize() {
        return maxEventQueueSize;
    }

    public void setSlowConsumerWarningHiWaterMark(float mark) {
        this.hiWaterMark = mark;
    }

    public void setSlowConsumerWarningLoWaterMark(float mark) {
        this.loWaterMark = mark;
    }

    public float slowConsumerWarningHiWaterMark() {
        return hiWaterMark;
    }

    public float slowConsumerWarningLoWaterMark() {
        return loWaterMark;
    }

    public void setAuthenticationOptions(String options) {
        this.authenticationOptions = options;
    }

    public String authenticationOptions() {
        return authenticationOptions;
    }
}
