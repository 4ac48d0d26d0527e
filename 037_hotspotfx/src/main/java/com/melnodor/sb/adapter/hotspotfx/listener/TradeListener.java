/*
 * Turns each incoming trade message into one output tuple of 24 columns and sends it on. onMessage
 * fetches the client from the adapter on first use and asks it whether the trade is partially
 * fillable. It records such trades with that client, fills the columns in schema order and passes
 * the tuple to sendOutput. A single tuple instance is reused for every message, so each call
 * overwrites the values written by the previous one.
 */
package com.melnodor.sb.adapter.hotspotfx.listener;

import com.hotspotfx.message.HsfxMessage;
import com.hotspotfx.message.Trade;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.hotspotfx.HotspotClient;
import com.melnodor.sb.adapter.hotspotfx.HotspotFXAdapterBase;

public class TradeListener extends Listener
{
    /**
     * Field order here fixes the column indices used in onMessage, so adding, removing or
     * reordering a field means moving the matching set call too.
     */
    private Schema schema = new Schema(null, new Schema.Field[] 
            {Schema.createField(DataType.INT, "aggressor"),
             Schema.createField(DataType.BOOL, "bidFullMatched"),
             Schema.createField(DataType.STRING, "ccy1"),
             Schema.createField(DataType.STRING, "ccy2"),
             Schema.createField(DataType.STRING, "cpty1LoginId"),
             Schema.createField(DataType.STRING, "cpty1Name"),
             Schema.createField(DataType.STRING, "cpty1ShortName"),
             Schema.createField(DataType.STRING, "cpty1RequestId"),
             Schema.createField(DataType.STRING, "cpty2LoginId"),
             Schema.createField(DataType.STRING, "cpty2Name"),
             Schema.createField(DataType.STRING, "cpty2ShortName"),
             Schema.createField(DataType.STRING, "cpty2RequestId"),
             Schema.createField(DataType.STRING, "dealtCcy"),
             Schema.createField(DataType.STRING, "extPriceId"),
             Schema.createField(DataType.BOOL, "offerFullMatched"),
             Schema.createField(DataType.DOUBLE, "price"),
             Schema.createField(DataType.DOUBLE, "quantity1"),
             Schema.createField(DataType.DOUBLE, "quantity2"),
             Schema.createField(DataType.TIMESTAMP, "tradeDate"),
             Schema.createField(DataType.STRING, "tradeId"),
             Schema.createField(DataType.INT, "tradeType"),
             Schema.createField(DataType.TIMESTAMP, "trantime"),
             Schema.createField(DataType.TIMESTAMP, "valueDate"),
             Schema.createField(DataType.BOOL, "isPartialFillable")
            });
    
    /**
     * Created once from the initial schema and refilled in place on each message rather than
     * rebuilt.
     */
    private Tuple tuple = schema.createTuple();
    private HotspotClient client;

    public TradeListener(HotspotFXAdapterBase _adapter)
    {
        super(_adapter);
    }

    public Schema getSchema()
    {
        return schema;
    }

    public void setSchema(Schema s)
    {
        this.schema = s;
    }

    public String getMessageType()
    {
        return "trade";
    }
    
    public void onMessage(HsfxMessage message)
    {
        // The client is looked up lazily and cached; if the adapter still returns null, the lookup
        // is retried on the next message.
        if(client == null)
        {
            client = adapter.getClient();
        }
        Trade msg = (Trade) message;
        // With no client the trade counts as not partially fillable, so nothing is recorded and
        // the last column is false.
        boolean partialFillable = (client == null) ? false : client.isPartialFillable(msg);
        if(partialFillable)
        {
            // Only trades the client judges partially fillable are handed back to it here.
            client.addPartiallyFillableTrade(msg);
        }
        // colNum steps from 0 to 23, one per schema field, so each set call must stay in the same
        // order as the fields.
        int colNum = 0;
        setInt(tuple, colNum++, msg.aggressor);
        setBoolean(tuple, colNum++, msg.bidFullMatched);
        setString(tuple, colNum++, msg.ccy1);
        setString(tuple, colNum++, msg.ccy2);
        setString(tuple, colNum++, msg.cpty1LoginId);
        setString(tuple, colNum++, msg.cpty1Name);
        setString(tuple, colNum++, msg.cpty1ShortName);
        setString(tuple, colNum++, msg.cpty1RequestId);
        setString(tuple, colNum++, msg.cpty2LoginId);
        setString(tuple, colNum++, msg.cpty2Name);
        setString(tuple, colNum++, msg.cpty2ShortName);
        setString(tuple, colNum++, msg.cpty2RequestId);
        setString(tuple, colNum++, msg.dealtCcy);
        setString(tuple, colNum++, msg.extPriceID);
        setBoolean(tuple, colNum++, msg.offerFullMatched);
        setDouble(tuple, colNum++, msg.price);
        setDouble(tuple, colNum++, msg.quantity1);
        setDouble(tuple, colNum++, msg.quantity2);
        // tradeDate and valueDate go through the date converter while trantime uses the time
        // converter, though all three columns are TIMESTAMP.
        setTimestampFromDate(tuple, colNum++, msg.tradeDate);
        setString(tuple, colNum++, msg.tradeId);
        setInt(tuple, colNum++, msg.tradeType);
        setTimestampFromTime(tuple, colNum++, msg.trantime);
        setTimestampFromDate(tuple, colNum++, msg.valueDate);
        // The last column holds the computed flag rather than a field read from the message.
        setBoolean(tuple, colNum++, partialFillable);
        // Sent only after all 24 columns have been written for this trade.
        sendOutput(tuple);
    }

}
