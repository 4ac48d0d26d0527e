// Stand-in for the Hotspot FX API's Orders message (the state of a conditional order (S/L, T/P, OCO)).
package com.hotspotfx.message;

public class Orders extends HsfxMessage {
    public static final int TYPE = 305;
    public String orderId;
    public String userId;
    public String currency;
    public String side;
    public double amount;
    public double rate;
    public String orderType;
    public String comm;
    public String status;
    public String msg;
    public int link;

    public Orders copy() {
        Orders o = new Orders();
        o.orderId = orderId;
        o.userId = userId;
        o.currency = currency;
        o.side = side;
        o.amount = amount;
        o.rate = rate;
        o.orderType = orderType;
        o.comm = comm;
        o.status = status;
        o.msg = msg;
        o.link = link;
        return o;
    }

    @Override
    public int getMessageType() {
        return TYPE;
    }
}
