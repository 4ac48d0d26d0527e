/*
 * Describes a recent-change event in the sb schema model as static constants. Nested schemas for
 * meta, length and revision are built first, then wrapped with CompleteDataType.forTuple inside
 * the top-level fields array that makes up SCHEMA. Unlike the other event schema classes here,
 * this array names its fields through the FIELDNAME_ constants, so each constant and its field
 * name stay equal. Everything is built once at class initialization, in textual order, which is
 * why each nested Schema sits above the array that uses it.
 */
package com.melnodor.sb.adapter.wiki.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

/**
 *    Represents the RecentChange event schema.
 */
public class RecentChangeSchema
{

    /**
     * Most of these constants feed the fields array below directly. The trailing comments on the
     * later ones note the kind of value each field carries.
     */
    public static final String FIELDNAME_META = "meta";
    public static final String FIELDNAME_ID = "id";
    public static final String FIELDNAME_TYPE = "type";
    public static final String FIELDNAME_TITLE = "title";
    public static final String FIELDNAME_NAMESPACE = "namespace";
    public static final String FIELDNAME_COMMENT = "comment";
    public static final String FIELDNAME_PARSED_COMMENT = "parsedcomment";
    public static final String FIELDNAME_TIMESTAMP = "timestamp";
    public static final String FIELDNAME_USER = "user";
    public static final String FIELDNAME_BOT = "bot";
    public static final String FIELDNAME_SERVER_URL = "server_url";
    public static final String FIELDNAME_SERVER_NAME = "server_name";
    public static final String FIELDNAME_SERVER_SCRIPT_PATH = "server_script_path";
    public static final String FIELDNAME_WIKI = "wiki";                      // string
    public static final String FIELDNAME_MINOR = "minor";                    // boolean
    public static final String FIELDNAME_PATROLLED = "patrolled";            // boolean
    /**
     * Marked as object because its field holds a LENGTH_SCHEMA tuple rather than a scalar;
     * revision on the next line is the same, over REVISION_SCHEMA.
     */
    public static final String FIELDNAME_LENGTH = "length";                  // object
    public static final String FIELDNAME_REVISION = "revision";              // object
    public static final String FIELDNAME_LOG_ID = "log_id";                  // int
    public static final String FIELDNAME_LOG_TYPE = "log_type";              // string
    public static final String FIELDNAME_LOG_ACTION = "log_action";          // string
    public static final String FIELDNAME_LOG_PARAMS = "log_params";
    public static final String FIELDNAME_LOG_ACTION_COMMENT = "log_action_comment";  // string

    /**
     * Same seven string fields as the meta lists in the other event schemas, rebuilt here into
     * this class's own Meta_Schema.
     */
    public static final Field[] metaFields = new Field[] {
        new Field("topic", "The queue topic name this message belongs to", CompleteDataType.forString()),
        new Field("uri", "The unique URI identifying the event", CompleteDataType.forString()),
        new Field("schema_uri", "The URI identifying the jsonschema for this event.  This may be just a short uri containing only the name and revision at the end of the URI path.  e.g. schema_name/12345 is acceptable.  This field is not required.", CompleteDataType.forString()),
        new Field("request_id", "The unique ID of the request that caused the event", CompleteDataType.forString()),
        new Field("id", "The unique ID of the request that caused the event", CompleteDataType.forString()),
        new Field("dt", "The time stamp of the event, in ISO8601 format", CompleteDataType.forString()),
        new Field("domain", "The domain the event pertains to", CompleteDataType.forString())
    };
    /**
     * The fields array refers to this by simple name, so declaring it after that array would be an
     * illegal forward reference and fail to compile.
     */
    public static final Schema META_SCHEMA = new Schema("Meta_Schema", metaFields);

    /**
     * Two int fields, old and new. Their description strings hold source column names rather than
     * prose.
     */
    public static final Field[] lengthFields = new Field[] {
            new Field("old", "rc_old_len", CompleteDataType.forInt()),
            new Field("new", "rc_new_len", CompleteDataType.forInt())
    };
    public static final Schema LENGTH_SCHEMA = new Schema("Length_Schema", lengthFields);
    
    /**
     * Also two int fields named new and old, with column names as descriptions. The order here is
     * new then old, the reverse of lengthFields.
     */
    public static final Field[] revisionFields = new Field[] {
            new Field("new", "rc_last_oldid", CompleteDataType.forInt()),
            new Field("old", "rc_this_oldid", CompleteDataType.forInt())
    };
    public static final Schema REVISION_SCHEMA = new Schema("Revision_Schema", revisionFields);
    
    /**
     * Twenty-two top-level fields. Meta, length and revision are tuples; id, namespace, timestamp
     * and log_id are ints; bot, minor and patrolled are booleans; the remaining twelve are
     * strings. Note that timestamp is an int Unix time, while meta's dt is an ISO8601 string, so
     * the two cannot be compared directly.
     */
    public static final Field[] fields = new Field[] {
        new Field(FIELDNAME_META, "All events schemas should have this", CompleteDataType.forTuple(META_SCHEMA)),
        new Field(FIELDNAME_ID, "ID of the recentchange event (rcid)", CompleteDataType.forInt()),
        new Field(FIELDNAME_TYPE, "Type of recentchange event (rc_type). One of \"edit\", \"new\", \"log\", \"categorize\", or \"external\". (See Manual:Recentchanges table#rc_type)", CompleteDataType.forString()),
        new Field(FIELDNAME_TITLE, "Full page name, from Title::getPrefixedText", CompleteDataType.forString()),
        new Field(FIELDNAME_NAMESPACE, "ID of relevant namespace of affected page (rc_namespace, page_namespace).  This is -1 (\"Special\") for log events", CompleteDataType.forInt()),
        new Field(FIELDNAME_COMMENT, "The comment left by the user that performed this change", CompleteDataType.forString()),
        new Field(FIELDNAME_PARSED_COMMENT, "The comment left by the user that performed this change parsed into simple HTM", CompleteDataType.forString()),
        new Field(FIELDNAME_TIMESTAMP, "Unix timestamp", CompleteDataType.forInt()),
        new Field(FIELDNAME_USER, "rc_user_text", CompleteDataType.forString()),
        new Field(FIELDNAME_BOT, "rc_bot", CompleteDataType.forBoolean()),
        new Field(FIELDNAME_SERVER_URL, "$wgCanonicalServer", CompleteDataType.forString()),
        new Field(FIELDNAME_SERVER_NAME, "$wgServerName", CompleteDataType.forString()),
        new Field(FIELDNAME_SERVER_SCRIPT_PATH, "$wgScriptPath", CompleteDataType.forString()),
        new Field(FIELDNAME_WIKI, "wfWikiID ($wgDBprefix, $wgDBname)", CompleteDataType.forString()),
        new Field(FIELDNAME_MINOR, "rc_minor", CompleteDataType.forBoolean()),
        new Field(FIELDNAME_PATROLLED, "(rc_patrolled). This property only exists if patrolling is supported for this event (based on $wgUseRCPatrol, $wgUseNPPatrol)", CompleteDataType.forBoolean()),
        new Field(FIELDNAME_LENGTH, "Length of old and new change", CompleteDataType.forTuple(LENGTH_SCHEMA)),
        new Field(FIELDNAME_REVISION, "Old and new revision IDs", CompleteDataType.forTuple(REVISION_SCHEMA)),
        new Field(FIELDNAME_LOG_ID, "rc_log_id", CompleteDataType.forInt()),
        new Field(FIELDNAME_LOG_TYPE, "rc_log_type", CompleteDataType.forString()),
        new Field(FIELDNAME_LOG_ACTION, "rc_log_action", CompleteDataType.forString()),
        new Field(FIELDNAME_LOG_ACTION_COMMENT, "", CompleteDataType.forString())
    };
    /**
     * Initialized after all three nested schemas and the fields array, which it wraps under the
     * name RecentChangeSchema.
     */
    public static final Schema SCHEMA = new Schema("RecentChangeSchema", fields);
}
