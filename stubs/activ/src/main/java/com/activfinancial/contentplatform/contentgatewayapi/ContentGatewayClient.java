// Stand-in for the ACTIV ContentPlatform's gateway client: connects to the in-process ContentGatewayServer at the
// url of the connect parameters, posts requests, and gets the responses and record updates through its callbacks
// (on the application's thread).
package com.activfinancial.contentplatform.contentgatewayapi;

import com.activfinancial.middleware.StatusCode;
import com.activfinancial.middleware.application.Application;
import com.activfinancial.middleware.system.HeapMessage;

public class ContentGatewayClient {
    /** Where and as whom to connect. */
    public static class ConnectParameters {
        public String serviceId;
        public String url;
        public String userId;
        public String password;
    }

    private static final MetaData META_DATA = new MetaData();
    private static final GetEqual GET_EQUAL = new GetEqual();
    private static final GetPattern GET_PATTERN = new GetPattern();
    private static final GetFirst GET_FIRST = new GetFirst();
    private static final GetSymbols GET_SYMBOLS = new GetSymbols();

    private final Application application;
    private volatile ContentGatewayServer server;

    public ContentGatewayClient(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    ContentGatewayServer server() {
        return server;
    }

    /** Runs a callback of this client on its application's thread. */
    void callback(Runnable r) {
        application.post(r);
    }

    public static MetaData getMetaData() {
        return META_DATA;
    }

    public static GetEqual getEqual() {
        return GET_EQUAL;
    }

    public static GetPattern getPattern() {
        return GET_PATTERN;
    }

    public static GetFirst getFirst() {
        return GET_FIRST;
    }

    public static GetSymbols getSymbols() {
        return GET_SYMBOLS;
    }

    public int getProtocolVersion() {
        return 1;
    }

    public StatusCode connect(ConnectParameters parameters, int timeoutMillis) {
        ContentGatewayServer s = ContentGatewayServer.at(parameters.url);
        if (s == null) {
            return StatusCode.STATUS_CODE_NOT_CONNECTED;
        }
        if (!s.login(this, parameters.userId, parameters.password)) {
            return StatusCode.STATUS_CODE_FAILURE;
        }
        server = s;
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    public StatusCode disconnect() {
        ContentGatewayServer s = server;
        server = null;
        if (s == null) {
            return StatusCode.STATUS_CODE_NOT_CONNECTED;
        }
        s.logout(this);
        callback(this::onDisconnect);
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /** The gateway dropped the connection. */
    void broken() {
        server = null;
        callback(this::onBreak);
    }

    public StatusCode unsubscribe(long cookie) {
        ContentGatewayServer s = server;
        return s == null ? StatusCode.STATUS_CODE_NOT_CONNECTED : s.unsubscribe(this, cookie);
    }

    public StatusCode unsubscribeAll() {
        ContentGatewayServer s = server;
        return s == null ? StatusCode.STATUS_CODE_NOT_CONNECTED : s.unsubscribeAll(this);
    }

    public boolean isValidResponse(HeapMessage message) {
        StatusCode c = message.getStatusCode();
        return c == StatusCode.STATUS_CODE_SUCCESS || c == StatusCode.STATUS_CODE_PENDING || c == StatusCode.STATUS_CODE_END_OF_DATA;
    }

    public boolean isCompleteResponse(HeapMessage message) {
        return message.getStatusCode() != StatusCode.STATUS_CODE_PENDING;
    }

    public void onConnect() {
    }

    public void onConnectFailed(StatusCode statusCode) {
    }

    public void onBreak() {
    }

    public void onDisconnect() {
    }

    public void onGetEqualResponse(HeapMessage response) {
    }

    public void onGetPatternResponse(HeapMessage response) {
    }

    public void onGetSymbolsResponse(HeapMessage response) {
    }

    public void onRecordUpdate(HeapMessage update) {
    }
}
