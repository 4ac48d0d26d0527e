/*
 * Describes a page deletion event with the same layout as the page creation schema plus three
 * trailing fields: page_is_redirect, a boolean, and rev_id and rev_count, both ints, for eleven
 * top-level fields. Meta and performer are declared as separate seven- and six-field schemas and
 * nested as tuples, so a consumer reads metadata and the acting user as sub-records, not flat
 * columns. Static fields initialize top to bottom and a forward reference by simple name does not
 * compile, so the arrays and schemas must keep this declaration order.
 */
package com.melnodor.sb.adapter.wiki.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * 
 * Page Delete Event Schema
 */
public class PageDeleteSchema {
	/**
	 * One constant for each entry of fields, in the same order, so lookups by constant match the
	 * names the schema is built with.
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
	public static final String FIELDNAME_REV_COUNT = "rev_count";

	/**
	 * A new array of its own rather than a reference to another class's array, so edits here leave
	 * the other event schemas unchanged.
	 */
	public static final Schema.Field[] metaFields = {
		new Schema.Field("topic","The queue topic name this message belongs to",CompleteDataType.forString()),
		new Schema.Field("uri","The unique URI identifying the event",CompleteDataType.forString()),
		new Schema.Field("schema_uri","The URI identifying the jsonschema for this event.  This may be just a short uri containing only the name and revision at the end of the URI path.  e.g. schema_name/12345 is acceptable.  This field is not required.",CompleteDataType.forString()),
		new Schema.Field("request_id","The unique ID of the request that caused the event",CompleteDataType.forString()),
		new Schema.Field("id","The unique ID of the request that caused the event",CompleteDataType.forString()),
		new Schema.Field("dt","The time stamp of the event, in ISO8601 format",CompleteDataType.forString()),
		new Schema.Field("domain","The domain the event pertains to",CompleteDataType.forString())
	};
	/**
	 * Shares the name Meta_Schema with BasicSchema and the other event classes, though its field
	 * list has seven entries, not five.
	 */
	public final static Schema META_SCHEMA = new Schema("Meta_Schema", metaFields);
	
	/**
	 * user_id and user_edit_count are ints, user_groups a string list and user_is_bot a boolean;
	 * the other two are strings.
	 */
	public static final Schema.Field[] performerFields = {		
		new Schema.Field("user_id","The user id that performed this change.  This is optional, and will not be present for anonymous user",CompleteDataType.forInt()),
		new Schema.Field("user_text","The text representation of the user that performed this change",CompleteDataType.forString()),
		new Schema.Field("user_groups","A list of the groups this user belongs to.  E.g. bot, sysop etc",CompleteDataType.forStringList()),
		new Schema.Field("user_is_bot","True if this user is considered to be a bot.  This is checked via the $user->isBot() method, which considers both user_groups and user permissions.",CompleteDataType.forBoolean()),
		new Schema.Field("user_registration_dt","The datetime of the user account registration. Not present for anonymous users or if missing in the MW database",CompleteDataType.forString()),
		new Schema.Field("user_edit_count","The number of edits this user has made at the time this revision is created. Not present for anonymous users",CompleteDataType.forInt()),
	};
	public final static Schema PERFORMER_SCHEMA = new Schema("Performer_Schema", performerFields);
	
	/**
	 * Positions 0 to 7 match the page creation layout, and the three added fields follow at
	 * positions 8 to 10.
	 */
	public static final Schema.Field[] fields = {
		new Schema.Field(FIELDNAME_META,"All events schemas should have this",CompleteDataType.forTuple(META_SCHEMA)),
 		new Schema.Field(FIELDNAME_DATABASE,"The name of the wiki database this event belongs to",CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_PERFORMER,"Represents the user that performed this change",CompleteDataType.forTuple(PERFORMER_SCHEMA)),
 		new Schema.Field(FIELDNAME_COMMENT,"The comment left by the user that performed this change",CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_PARSED_COMMENT,"The comment left by the user that performed this change parsed into simple HTM",CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_PAGE_ID,"The page ID of the created page",CompleteDataType.forInt()),
		new Schema.Field(FIELDNAME_PAGE_TITLE,"The normalized title of the page",CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_PAGE_NAMESPACE,"The namespace ID this page belongs to",CompleteDataType.forInt()),
		new Schema.Field(FIELDNAME_PAGE_IS_REDIRECT,"True if this page is currently a redirect page.  This fact is ultimately represented by revision content containing redirect wikitext.  If rev_id's content has redirect wikitext, then this page is a redirect.  Note that this state is also stored on the Mediawiki page table",CompleteDataType.forBoolean()),
		new Schema.Field(FIELDNAME_REV_ID,"The new head revision created during this page move",CompleteDataType.forInt()),
		new Schema.Field(FIELDNAME_REV_COUNT,"The number of revisions of this page at the time of this event. During a delete, this number of revisions will be archived",CompleteDataType.forInt()),
	};
	
	/**
	 * Built last because it depends on fields, which in turn depends on META_SCHEMA and
	 * PERFORMER_SCHEMA.
	 */
	public final static Schema SCHEMA = new Schema("PageDeleteSchema", fields);
}
