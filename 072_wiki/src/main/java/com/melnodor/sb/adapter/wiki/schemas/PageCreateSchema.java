/*
 * Describes a page creation event as static schemas built bottom-up: the seven-field meta and
 * six-field performer schemas come first, then they are nested as tuple fields inside the
 * eight-field top-level SCHEMA, next to the database, comment and page identity fields. Java runs
 * static initializers in declaration order, and a reference by simple name above a declaration
 * does not compile, so each array stays above its Schema and each nested Schema above fields. The
 * FIELDNAME constants repeat the top-level names used in fields, so both must be edited together.
 */
package com.melnodor.sb.adapter.wiki.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * 
 * Page Create Event Schema
 */
public class PageCreateSchema {
	/**
	 * Top-level names only; nested meta and performer fields use inline string literals and have
	 * no constants.
	 */
	public static final String FIELDNAME_META = "meta";
	public static final String FIELDNAME_DATABASE = "database";
	public static final String FIELDNAME_PERFORMER = "performer";
	public static final String FIELDNAME_COMMENT = "comment";
	public static final String FIELDNAME_PARSED_COMMENT = "parsedcomment";
	public static final String FIELDNAME_PAGE_ID = "page_id";
	public static final String FIELDNAME_PAGE_TITLE = "page_title";
	public static final String FIELDNAME_PAGE_NAMESPACE = "page_namespace";

	/**
	 * Adds schema_uri and request_id to the five meta fields of BasicSchema, giving seven. All are
	 * strings, including dt, which holds ISO8601 text rather than a timestamp type.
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
	public final static Schema META_SCHEMA = new Schema("Meta_Schema", metaFields);
	
	/**
	 * Mixes types: user_id and user_edit_count are ints, user_groups a string list, user_is_bot a
	 * boolean, and the rest strings. The trailing comma after the last element is legal Java and
	 * adds no entry.
	 */
	public static final Schema.Field[] performerFields = {		
		new Schema.Field("user_id","The user id that performed this change.  This is optional, and will not be present for anonymous user",CompleteDataType.forInt()),
		new Schema.Field("user_text","The text representation of the user that performed this change",CompleteDataType.forString()),
		new Schema.Field("user_groups","A list of the groups this user belongs to.  E.g. bot, sysop etc",CompleteDataType.forStringList()),
		new Schema.Field("user_is_bot","True if this user is considered to be a bot.  This is checked via the $user->isBot() method, which considers both user_groups and user permissions.",CompleteDataType.forBoolean()),
		new Schema.Field("user_registration_dt","The datetime of the user account registration. Not present for anonymous users or if missing in the MW database",CompleteDataType.forString()),
		new Schema.Field("user_edit_count","The number of edits this user has made at the time this revision is created. Not present for anonymous users",CompleteDataType.forInt()),
	};
	/**
	 * Built after performerFields and before fields, which nests it as the performer tuple.
	 */
	public final static Schema PERFORMER_SCHEMA = new Schema("Performer_Schema", performerFields);
	
	/**
	 * Order here is the order of fields in SCHEMA. Meta and performer are tuples carrying the
	 * nested schemas, and every other entry is scalar.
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
	};
	
	public final static Schema SCHEMA = new Schema("PageCreateSchema", fields);
}
