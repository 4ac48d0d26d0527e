/*
 * Builds single-operator applications from the APP template and checks that each fails to load
 * with a given message. The helper fills in the payload field type, the input port, the operator
 * class, the connection element and extra parameters, then passes the result to
 * TestServer.assertRefused with a configuration that uses fixed ports.
 */
package com.melnodor.sb.adapter.mqtt.client;

import org.junit.Test;

/**
 * Applications whose MQTT operators are set up wrong fail to load, saying what is wrong.
 */
public class TypecheckTest {
    /**
     * The five %s slots, in order, are: Payload field type, optional input element, class name,
     * connection element, extra params.
     */
    private static final String APP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify version=\"1\"><add>"
            + "<stream name=\"In\"><schema><field name=\"Topic\" type=\"string\"/><field name=\"Payload\" type=\"%s\"/>"
            + "</schema></stream><box name=\"Op\" type=\"java\">%s"
            + "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.mqtt.client.%s\"/>"
            + "<param name=\"mqttConnectionElement\" value=\"%s\"/>%s</box></add></modify>";

    /** An operator with In as its input (a publisher) or no input (a subscriber). */
    private static void assertRefused(String payloadType, String javaclass, String element, String params,
            String expected) throws Exception {
        String conf = TestServer.text("mqtt.sbconf", "BROKER", 1883, "RELAY", 1884, "REFUSED", 1885);
        // Only publisher classes get "In" on input port 1. Subscribers are built with no input.
        String input = javaclass.startsWith("publish") ? "<input port=\"1\" stream=\"In\"/>" : "";
        TestServer.assertRefused(conf, String.format(APP, payloadType, input, javaclass, element, params), expected);
    }

    @Test
    public void theConnectionElementMustBeConfiguredWithValidURIs() throws Exception {
        // "elsewhere" is not an element of the configuration, so it must be reported as not found.
        assertRefused("string", "publish.MQTTClientPublish", "elsewhere", "",
                "Error reading adapter configuration, could not find elsewhere");
        // The "badUri" element must be refused with its URI quoted as empty.
        assertRefused("string", "publish.MQTTClientPublish", "badUri", "", "URI '' is invalid");
    }

    @Test
    public void fieldsAndInitialSubscriptionsAreChecked() throws Exception {
        // A Payload of type int must be refused, since only String or Blob is accepted.
        assertRefused("int", "publish.MQTTClientPublish", "broker", "",
                "The Payload field must have a value and the field must exists in the incoming tuple and be type String or Blob.");
        // Row 0 of initialSubscriptions gets topic "/t" and Qos 5, which is outside MQTT's range
        // of 0 to 2.
        assertRefused("string", "subscribe.MQTTClientSubscribe", "broker",
                "<param name=\"initialSubscriptions.0.0\" value=\"/t\"/><param name=\"initialSubscriptions.0.1\" value=\"5\"/>",
                "must have a valid integer value between 0 and 2 for the Qos column");
    }
}
