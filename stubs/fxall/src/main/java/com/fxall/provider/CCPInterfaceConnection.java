// Stand-in for the FXall TCPI API's CCPInterfaceConnection: a maker's connection to the venue at a URL (an
// FxallServer of this process). The venue's calls reach the handler on the connection's own thread.
package com.fxall.provider;

import com.fxall.comm.CUserInfo;
import com.fxall.comm.IConnectionHandle;
import com.fxall.constants.CConnectionError;
import com.fxall.constants.CInfoRequestType;
import com.fxall.coreOrder.ICOrder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class CCPInterfaceConnection {
    final String url;
    private volatile AdvancedInterfaceHandler handler;
    private volatile FxallServer venue;
    private volatile IConnectionHandle handle;
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FXall callbacks");
        t.setDaemon(true);
        return t;
    });

    public CCPInterfaceConnection(String url) {
        this.url = url;
    }

    public void setHandler(AdvancedInterfaceHandler handler) {
        this.handler = handler;
    }

    void call(Consumer<AdvancedInterfaceHandler> c) {
        callbacks.execute(() -> {
            AdvancedInterfaceHandler h = handler;
            if (h != null) {
                c.accept(h);
            }
        });
    }

    /** Logs in; null when the venue is not there or refuses the user (the handler hears why). */
    public IConnectionHandle Connect(CUserInfo user) {
        FxallServer v = FxallServer.at(url);
        CConnectionError error = v == null ? CConnectionError.SERVER_UNAVAILABLE : v.login(this, user);
        if (error != CConnectionError.NO_ERROR) {
            call(h -> h.OnConnect(null, error));
            return null;
        }
        final String name = user.getUserName();
        IConnectionHandle hd = new IConnectionHandle() {
            public String getUserName() {
                return name;
            }

            public String getUrl() {
                return url;
            }

            @Override
            public String toString() {
                return name + "@" + url;
            }
        };
        venue = v;
        handle = hd;
        call(h -> h.OnConnect(hd, CConnectionError.NO_ERROR));
        return hd;
    }

    public void Disconnect() {
        FxallServer v = venue;
        IConnectionHandle hd = handle;
        if (v != null) {
            v.logout(this);
            venue = null;
            call(h -> h.OnDisconnect(hd, CConnectionError.NO_ERROR));
        }
    }

    /** The venue closed the connection. */
    void lost() {
        IConnectionHandle hd = handle;
        venue = null;
        call(h -> h.OnDisconnect(hd, CConnectionError.CONNECTION_LOST));
    }

    public boolean isConnected() {
        return venue != null;
    }

    String userName() {
        return handle == null ? null : handle.getUserName();
    }

    public boolean SendQuote(ICOrder order) {
        FxallServer v = venue;
        return v != null && v.quote(this, order);
    }

    public boolean SendWithdrawQuote(String fxallId, int messageCode) {
        return SendWithdrawQuote(fxallId, null, messageCode);
    }

    public boolean SendWithdrawQuote(String fxallId, String makerId, int messageCode) {
        FxallServer v = venue;
        return v != null && v.withdrawQuote(fxallId, makerId, messageCode);
    }

    public boolean SendAbortQuote(String fxallId, int messageCode) {
        FxallServer v = venue;
        return v != null && v.abortQuote(fxallId, messageCode);
    }

    public boolean SendAcceptDeal(ICOrder order) {
        FxallServer v = venue;
        return v != null && v.acceptDeal(this, order);
    }

    public boolean SendRejectDeal(ICOrder order, int messageCode) {
        FxallServer v = venue;
        return v != null && v.rejectDeal(this, order, messageCode);
    }

    public boolean SendPickup(String fxallId, String makerId, String makerName, String makerGroupName) {
        FxallServer v = venue;
        return v != null && v.pickup(fxallId, makerId, makerName, makerGroupName);
    }

    public boolean SendChatMessage(String fxallId, String message) {
        FxallServer v = venue;
        return v != null && v.chat(fxallId, message);
    }

    public boolean SendInfoResponse(String requestId, CInfoRequestType type, Object response, Object additional) {
        FxallServer v = venue;
        return v != null && v.infoResponse(requestId, type, response, additional);
    }

    public boolean ControlCustomerQuote(String fxallId, String makerId, String makerName, String makerGroupName, String sizeLimit) {
        FxallServer v = venue;
        return v != null && v.controlCustomerQuote(fxallId, makerId, makerName, makerGroupName, sizeLimit);
    }

    public boolean CreateShareableStream(String fxallId, String makerId) {
        FxallServer v = venue;
        return v != null && v.shareableStream(fxallId, makerId);
    }
}
