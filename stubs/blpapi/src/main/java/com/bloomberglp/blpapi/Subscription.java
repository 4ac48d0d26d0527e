// Stand-in for BLPAPI's Subscription: a topic, its fields and options, and its correlation id.
package com.bloomberglp.blpapi;

import java.util.ArrayList;
import java.util.List;

public class Subscription {
    private final String topic;
    private final List<String> fields = new ArrayList<>();
    private final String options;
    private final CorrelationID correlationID;

    /** Options are name[=value] items separated by '&'; anything else is refused. */
    public Subscription(String topic, String fields, String options, CorrelationID correlationID) {
        if (options != null && !options.isEmpty()) {
            for (String o : options.split("&")) {
                if (!o.matches("[A-Za-z_][A-Za-z0-9_]*(=[^=\\s]+)?")) {
                    throw new IllegalArgumentException("Invalid subscription option '" + o + "'");
                }
            }
        }
        this.topic = topic;
        if (fields != null) {
            for (String f : fields.split(",")) {
                if (!f.trim().isEmpty()) {
                    this.fields.add(f.trim());
                }
            }
        }
        this.options = options;
        this.correlationID = correlationID;
    }

    public Subscription(String topic, CorrelationID correlationID) {
        this(topic, null, null, correlationID);
    }

    public String topic() {
        return topic;
    }

    public List<String> fields() {
        return fields;
    }

    public String options() {
        return options;
    }

    public CorrelationID correlationID() {
        return correlationID;
    }
}
