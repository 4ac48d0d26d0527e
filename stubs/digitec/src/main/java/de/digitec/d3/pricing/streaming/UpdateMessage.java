// Stand-in for the Digitec D3 streaming client's UpdateMessage: the fields of one symbol sent to one subscription.
package de.digitec.d3.pricing.streaming;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateMessage {
    private final String subscriptionId;
    private final String symbol;
    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    public UpdateMessage(String subscriptionId, String symbol) {
        this.subscriptionId = subscriptionId;
        this.symbol = symbol;
    }

    void add(Field f) {
        fields.put(f.getName(), f);
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getSymbol() {
        return symbol;
    }

    /** The field of that name, or null when the message has none. */
    public Field getField(String name) {
        return fields.get(name);
    }

    @Override
    public String toString() {
        return "Update[" + subscriptionId + "," + symbol + "," + fields.values() + "]";
    }
}
