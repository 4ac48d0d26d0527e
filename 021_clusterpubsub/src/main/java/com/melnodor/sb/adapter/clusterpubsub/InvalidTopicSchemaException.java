/*
 * Exception that carries two schemas, the one recorded for a topic and the one held by an
 * operator, so a handler can inspect both alongside the message.
 */
package com.melnodor.sb.adapter.clusterpubsub;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;

public class InvalidTopicSchemaException extends StreamBaseException
{
    private static final long serialVersionUID = 5077322437761339536L;

    private final Schema topicSchema;
    private final Schema operatorSchema;

    public InvalidTopicSchemaException(String message, Schema topicSchema, Schema operatorSchema) {
        super(message);

        this.topicSchema = topicSchema;
        this.operatorSchema = operatorSchema;
    }

    /**
     * Same as the other constructor, but also keeps the underlying cause.
     */
    public InvalidTopicSchemaException(String message, Throwable cause, Schema topicSchema, Schema operatorSchema) {
        super(message, cause);

        this.topicSchema = topicSchema;
        this.operatorSchema = operatorSchema;
    }

    public Schema getTopicSchema() {
        return this.topicSchema;
    }

    public Schema getOperatorSchema() {
        return this.operatorSchema;
    }
}
