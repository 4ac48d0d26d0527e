/*
 * Checks that loading an application whose RabbitMQ operator is set up wrong is refused with a
 * given message. Each case builds a one-stream, one-box application from a field name, an operator
 * class, a server element and extra parameters. It passes that application, with a server
 * configuration that is the same for every case, to TestServer.assertRefused.
 */
package com.melnodor.sb.adapter.rabbitmq;

import org.junit.Test;

/**
 * Applications whose RabbitMQ operators are set up wrong fail to load, saying what is wrong.
 */
public class TypecheckTest {
    /**
     * Only a producer box gets an input port wired to stream In. A consumer box has none, so the
     * field name matters only when the class is RabbitMQProducer.
     */
    private static void assertRefused(String field, String javaclass, String server, String params, String expected)
            throws Exception {
        String app = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify version=\"1\"><add>"
                + "<stream name=\"In\"><schema><field name=\"" + field + "\" type=\"string\"/></schema></stream>"
                + "<box name=\"Op\" type=\"java\">"
                + (javaclass.equals("RabbitMQProducer") ? "<input port=\"1\" stream=\"In\"/>" : "")
                + "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.rabbitmq." + javaclass + "\"/>"
                + "<param name=\"rabbitMQServerElement\" value=\"" + server + "\"/>" + params + "</box></add></modify>";
        // The configuration text is identical for every call, so only the application, and through
        // it the chosen server element and parameters, differs between cases.
        TestServer.assertRefused(TestServer.text("rabbitmq.sbconf", "BROKER", 5672, "REFUSED", 5673), app, expected);
    }

    @Test
    public void theServerMustBeConfiguredWithAHost() throws Exception {
        assertRefused("message", "RabbitMQProducer", "elsewhere", "", "could not find elsewhere");
        assertRefused("message", "RabbitMQProducer", "noHost", "", "The host value in the config must not be empty");
    }

    @Test
    public void messagesNeedAFieldOrASchema() throws Exception {
        assertRefused("text", "RabbitMQProducer", "local", "", "The input schema must contain a field named 'message'");
        assertRefused("message", "RabbitMQConsumer", "local",
                "<param name=\"queueDeclare\" value=\"true\"/><param name=\"messageDataType\" value=\"TUPLE\"/>",
                "a message schema must be defined");
    }
}
