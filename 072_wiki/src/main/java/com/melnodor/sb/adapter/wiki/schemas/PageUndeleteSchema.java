/*
 * Declares, as static constants, the field layout of a page-undelete event in the sb schema model.
 * A top-level Schema named PageUndeleteSchema has three tuple fields: meta, performer and
 * prior_state. Each nested Schema is built first from its own Field array and then wrapped with
 * CompleteDataType.forTuple inside the top-level array. Data therefore nests from metaFields,
 * performerFields and priorStateFields into fields, and finally into SCHEMA. Everything is built
 * once, during class initialization, in declaration order.
 */
package com.melnodor.sb.adapter.wiki.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

public class PageUndeleteSchema
{
    /**
     * The fields array below does not use these constants; it repeats each name as a literal
     * string. Renaming a field therefore means changing both places so the two strings stay equal.
     */
    public static final String FIELDNAME_META = "meta";
    public static final String FIELDNAME_DATABASE = "database";
    public static final String FIELDNAME_PERFORMER = "performer";
    public static final String FIELDNAME_COMMENT = "comment";
    public static final String FIELDNAME_PARSED_COMMENT = "parsedcomment";
    public static final String FIELDNAME_PAGE_ID = "page_id";
    public static final String FIELDNAME_PAGE_TITLE = "page_title";
    public static final String FIELDNAME_PAGE_NAMESPACE = "page_namespace";
    public static final String FIELDNAME_PAGE_IS_REDIRECT = "page_is_redirect";
    public static final String FIELDNAME_REV_ID = "rev_id";
    public static final String FIELDNAME_PRIOR_STATE = "prior_state";

    /**
     * Every entry is a string, including dt, whose description gives it as an ISO8601 time stamp.
     * The other event schemas define the same seven-field list, and each builds its own
     * Meta_Schema instance from it.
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
     * Keep this above fields. The array refers to it through the qualified class name, which Java
     * accepts even ahead of the declaration. If it were declared below fields, forTuple would
     * receive null instead of the build failing to compile.
     */
    public static final Schema META_SCHEMA = new Schema("Meta_Schema", metaFields);



    /**
     * user_groups is the only list-typed field here, built with forStringList. user_id and
     * user_edit_count are ints, and user_registration_dt is kept as a string rather than a date
     * type.
     */
    public static final Field[] performerFields = new Field[] {
        new Field("user_id", "The user id that performed this change.  This is optional, and will not be present for anonymous user", CompleteDataType.forInt()),
        new Field("user_text", "The text representation of the user that performed this change", CompleteDataType.forString()),
        new Field("user_groups", "A list of the groups this user belongs to.  E.g. bot, sysop etc", CompleteDataType.forStringList()),
        new Field("user_is_bot", "True if this user is considered to be a bot.  This is checked via the $user->isBot() method, which considers both user_groups and user permissions.", CompleteDataType.forBoolean()),
        new Field("user_registration_dt", "The datetime of the user account registration. Not present for anonymous users or if missing in the MW database", CompleteDataType.forString()),
        new Field("user_edit_count", "The number of edits this user has made at the time this revision is created. Not present for anonymous users", CompleteDataType.forInt())
    };
    public static final Schema PERFORMER_SCHEMA = new Schema("Performer_Schema", performerFields);

    /**
     * Holds a single int field, so an undelete event's prior_state tuple carries only the earlier
     * page ID.
     */
    public static final Field[] priorStateFields = new Field[] {
        new Field("page_id", "The page ID before this restore as it was in the archive table", CompleteDataType.forInt())
    };
    public static final Schema PRIOR_STATE_SCHEMA = new Schema("PriorStateSchema", priorStateFields);

    /**
     * Eleven top-level fields. Three of them (meta, performer and prior_state) are tuples over the
     * schemas above; the other eight are plain strings, ints and booleans.
     */
    public static final Field[] fields = new Field[] {
        new Field("meta", "All events schemas should have this", CompleteDataType.forTuple(PageUndeleteSchema.META_SCHEMA)),
        new Field("database", "The name of the wiki database this event belongs to", CompleteDataType.forString()),
        new Field("performer", "Represents the user that performed this change", CompleteDataType.forTuple(PageUndeleteSchema.PERFORMER_SCHEMA)),
        new Field("comment", "The comment left by the user that performed this change", CompleteDataType.forString()),
        new Field("parsedcomment", "The comment left by the user that performed this change parsed into simple HTM", CompleteDataType.forString()),
        new Field("page_id", "The page ID of the moved page", CompleteDataType.forInt()),
        new Field("page_title", "The normalized title of the page", CompleteDataType.forString()),
        new Field("page_namespace", "The namespace ID this page belongs to", CompleteDataType.forInt()),
        new Field("page_is_redirect", "True if this page is currently a redirect page.  This fact is ultimately represented by revision content containing redirect wikitext.  If rev_id's content has redirect wikitext, then this page is a redirect.  Note that this state is also stored on the Mediawiki page table", CompleteDataType.forBoolean()),
        new Field("rev_id", "The new head revision created during this page move", CompleteDataType.forInt()),
        new Field("prior_state", "The namespace ID this page belongs to", CompleteDataType.forTuple(PageUndeleteSchema.PRIOR_STATE_SCHEMA))
    };
    /**
     * Built last, after every nested schema and the fields array it wraps have been initialized.
     */
    public static final Schema SCHEMA = new Schema("PageUndeleteSchema",  fields);

}
