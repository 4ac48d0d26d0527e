/*
 * Lays out a revision-create event in the sb schema model as static constants. Meta and performer
 * are each defined as a Field array, wrapped in a Schema, and then embedded as tuple fields
 * through CompleteDataType.forTuple in the top-level fields array behind SCHEMA. Initialization
 * runs once, in declaration order, so each nested Schema is complete before the array that embeds
 * it is built. The FIELDNAME_ constants carry the same strings as the top-level field names, but
 * the array spells those names out literally, so the two must be kept equal by hand.
 */
package com.melnodor.sb.adapter.wiki.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

public class RevisionCreateSchema
{
    /**
     * Constant names do not always mirror their values. For example, FIELDNAME_TIMESTAMP holds
     * rev_timestamp and FIELDNAME_PARENT_REV_ID holds rev_parent_id, so look a field up by the
     * string value, not by the constant's name.
     */
    public static final String FIELDNAME_META = "meta";
    public static final String FIELDNAME_DATABASE = "database";
    public static final String FIELDNAME_PERFORMER = "performer";
    public static final String FIELDNAME_COMMENT = "comment";
    public static final String FIELDNAME_PARSED_COMMENT = "parsedcomment";
    public static final String FIELDNAME_PAGE_ID = "page_id";
    public static final String FIELDNAME_PAGE_TITLE = "page_title";
    public static final String FIELDNAME_PAGE_NAMESPACE = "page_namespace";
    public static final String FIELDNAME_REV_ID = "rev_id";
    public static final String FIELDNAME_PARENT_REV_ID = "rev_parent_id";
    public static final String FIELDNAME_TIMESTAMP = "rev_timestamp";
    public static final String FIELDNAME_REV_SHA1 = "rev_sha1";
    public static final String FIELDNAME_REV_LEN = "rev_len";
    public static final String FIELDNAME_REV_MINOR_EDIT = "rev_minor_edit";
    public static final String FIELDNAME_REV_CONTENT_MODEL = "rev_content_model";
    public static final String FIELDNAME_REV_CONTENT_FORMAT = "rev_content_format";
    public static final String FIELDNAME_REV_CONTENT_CHANGED = "rev_content_changed";
    public static final String FIELDNAME_PAGE_IS_REDIRECT = "page_is_redirect";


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
     * Keep this above fields. The array reaches it through the qualified name
     * RevisionCreateSchema.META_SCHEMA, which compiles even as a forward reference. Declared below
     * the array, it would still be null when forTuple reads it, and the build would not catch
     * this.
     */
    public static final Schema META_SCHEMA = new Schema("Meta_Schema", metaFields);



    /**
     * Same six performer fields as in the undelete schema. user_groups is the one string list, and
     * user_registration_dt is a string rather than a date type.
     */
    public static final Field[] performerFields = new Field[] {
        new Field("user_id", "The user id that performed this change.  This is optional, and will not be present for anonymous user", CompleteDataType.forInt()),
        new Field("user_text", "The text representation of the user that performed this change", CompleteDataType.forString()),
        new Field("user_groups", "A list of the groups this user belongs to.  E.g. bot, sysop etc", CompleteDataType.forStringList()),
        new Field("user_is_bot", "True if this user is considered to be a bot.  This is checked via the $user->isBot() method, which considers both user_groups and user permissions.", CompleteDataType.forBoolean()),
        new Field("user_registration_dt", "The datetime of the user account registration. Not present for anonymous users or if missing in the MW database", CompleteDataType.forString()),
        new Field("user_edit_count", "The number of edits this user has made at the time this revision is created. Not present for anonymous users", CompleteDataType.forInt())
    };
    /**
     * Like META_SCHEMA, this is reached from fields by qualified name, so it must stay declared
     * above that array for forTuple to receive a built schema.
     */
    public static final Schema PERFORMER_SCHEMA = new Schema("Performer_Schema", performerFields);

    public static final Field[] priorStateFields = new Field[] {
        new Field("page_title", "The normalized title of this page before this event", CompleteDataType.forString()),
        new Field("page_namespace", "The namespace ID this page belonged to before this event", CompleteDataType.forInt()),
        new Field("rev_id", "The head revision of this page before this event", CompleteDataType.forInt())
    };
    public static final Schema PRIOR_STATE_SCHEMA = new Schema("PriorStateSchema", priorStateFields);

    /**
     * Eighteen top-level fields, of which only meta and performer are tuples. Their order does not
     * follow the FIELDNAME_ constant order: page_is_redirect comes right after rev_parent_id, and
     * rev_content_format precedes rev_content_model. rev_timestamp and rev_sha1 are strings, while
     * rev_len, page_id, page_namespace, rev_id and rev_parent_id are ints.
     */
    public static final Field[] fields = new Field[] {
            new Field("meta", "All events schemas should have this", CompleteDataType.forTuple(RevisionCreateSchema.META_SCHEMA)),
            new Field("database", "The name of the wiki database this event belongs to", CompleteDataType.forString()),
            new Field("performer", "Represents the user that performed this change", CompleteDataType.forTuple(RevisionCreateSchema.PERFORMER_SCHEMA)),
            new Field("comment", "The comment left by the user that performed this change", CompleteDataType.forString()),
            new Field("parsedcomment", "The comment left by the user that performed this change parsed into simple HTM", CompleteDataType.forString()),
            new Field("page_id", "The page ID of the page this revision belongs to", CompleteDataType.forInt()),
            new Field("page_title", "The normalized title of the page", CompleteDataType.forString()),
            new Field("page_namespace", "The namespace ID this page belongs to", CompleteDataType.forInt()),
            new Field("rev_id", "The new head revision created during this page move", CompleteDataType.forInt()),
            new Field("rev_parent_id", "The parent revision of the revision that this event affects", CompleteDataType.forInt()),
            new Field("page_is_redirect", "True if this page is currently a redirect page.  This fact is ultimately represented by revision content containing redirect wikitext.  If rev_id's content has redirect wikitext, then this page is a redirect.  Note that this state is also stored on the Mediawiki page table", CompleteDataType.forBoolean()),
            new Field("rev_timestamp", "The revision's creation time in ISO8601 format.  This field does not end in '_dt' to better match the field name on the Mediawiki revision table", CompleteDataType.forString()),
            new Field("rev_sha1", "The sha1 of the revision text", CompleteDataType.forString()),
            new Field("rev_len", "The length of the revision text in bytes", CompleteDataType.forInt()),
            new Field("rev_minor_edit", "Flag identifying if the revision is minor", CompleteDataType.forBoolean()),
            new Field("rev_content_format", "The content format of the revision", CompleteDataType.forString()),
            new Field("rev_content_model","The content model of the revision", CompleteDataType.forString()),
            new Field("rev_content_changed","Whether the revision actually changes the page content", CompleteDataType.forBoolean())

    };
    /**
     * Built last, after META_SCHEMA, PERFORMER_SCHEMA and the fields array that embeds them, under
     * the name RevisionCreateSchema.
     */
    public static final Schema SCHEMA = new Schema("RevisionCreateSchema", fields);
}
