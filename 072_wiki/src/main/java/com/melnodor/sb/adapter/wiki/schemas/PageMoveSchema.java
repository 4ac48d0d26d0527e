/*
 * Describes a page move event as a tree of static schemas: four sub-schemas (meta, performer,
 * prior state, new redirect page) are built first, then nested as tuple fields in the twelve-field
 * top-level SCHEMA. Beside the page's current title, namespace, redirect flag and head revision,
 * prior_state carries the title, namespace and revision from before the move, and
 * new_redirect_page describes the page left at the old title. Static fields initialize in
 * declaration order and a forward reference by simple name does not compile, so each array
 * precedes its Schema and every sub-schema precedes fields.
 */
package com.melnodor.sb.adapter.wiki.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * 
 * Page Move Event Schema
 */
public class PageMoveSchema {
	/**
	 * Constants cover top-level names only; the nested prior_state and new_redirect_page fields
	 * are addressed by literal names such as page_title.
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
	public static final String FIELDNAME_NEW_REDIRECT_PAGE = "new_redirect_page";

	/**
	 * Seven string fields, the same list as in the other event classes but a separate array
	 * instance.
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
	 * Six performer fields of mixed types: ints for user_id and user_edit_count, a string list for
	 * user_groups and a boolean for user_is_bot.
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
	 * Three fields whose names repeat top-level ones (page_title, page_namespace, rev_id). Because
	 * they sit in their own schema, the nested tuple keeps them apart from the current values.
	 */
	public static final Schema.Field[] priorStateFields = {		
		new Schema.Field("page_title","The normalized title of this page before this event",CompleteDataType.forString()),
		new Schema.Field("page_namespace","The namespace ID this page belonged to before this event",CompleteDataType.forInt()),
		new Schema.Field("rev_id","The head revision of this page before this event",CompleteDataType.forInt())
	};
	/**
	 * Named PriorStateSchema and wrapped by forTuple in the prior_state entry of fields.
	 */
	public final static Schema PRIOR_STATE_SCHEMA = new Schema("PriorStateSchema", priorStateFields);
	
	/**
	 * Four fields: page_id first, then the same three names and types as priorStateFields.
	 */
	public static final Schema.Field[] newRedirectPageFields = {		
		new Schema.Field("page_id","The page ID of the newly created redirect page",CompleteDataType.forInt()),
		new Schema.Field("page_title","The normalized title of this page before this event",CompleteDataType.forString()),
		new Schema.Field("page_namespace","The namespace ID this page belonged to before this event",CompleteDataType.forInt()),
		new Schema.Field("rev_id","The head revision of this page before this event",CompleteDataType.forInt())
	};
	/**
	 * Declared after PRIOR_STATE_SCHEMA but does not depend on it; only fields below depends on
	 * both.
	 */
	public final static Schema NEW_REDIRECT_PAGE_SCHEMA = new Schema("NewRedirectPageSchema", newRedirectPageFields);
	
	/**
	 * The first ten entries follow the page deletion layout up to rev_id, without rev_count.
	 * prior_state and new_redirect_page close the list as tuple fields.
	 */
	public static final Schema.Field[] fields = {
		new Schema.Field(FIELDNAME_META,"All events schemas should have this",CompleteDataType.forTuple(META_SCHEMA)),
 		new Schema.Field(FIELDNAME_DATABASE,"The name of the wiki database this event belongs to",CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_PERFORMER,"Represents the user that performed this change",CompleteDataType.forTuple(PERFORMER_SCHEMA)),
 		new Schema.Field(FIELDNAME_COMMENT,"The comment left by the user that performed this change",CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_PARSED_COMMENT,"The comment left by the user that performed this change parsed into simple HTM",CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_PAGE_ID,"The page ID of the moved page",CompleteDataType.forInt()),
		new Schema.Field(FIELDNAME_PAGE_TITLE,"The normalized title of the page",CompleteDataType.forString()),
		new Schema.Field(FIELDNAME_PAGE_NAMESPACE,"The namespace ID this page belongs to",CompleteDataType.forInt()),
		new Schema.Field(FIELDNAME_PAGE_IS_REDIRECT,"True if this page is currently a redirect page.  This fact is ultimately represented by revision content containing redirect wikitext.  If rev_id's content has redirect wikitext, then this page is a redirect.  Note that this state is also stored on the Mediawiki page table",CompleteDataType.forBoolean()),
		new Schema.Field(FIELDNAME_REV_ID,"The new head revision created during this page move",CompleteDataType.forInt()),
		new Schema.Field(FIELDNAME_PRIOR_STATE,"The namespace ID this page belongs to",CompleteDataType.forTuple(PRIOR_STATE_SCHEMA)),
		new Schema.Field(FIELDNAME_NEW_REDIRECT_PAGE,"Information about the new redirect page auto-created at the old title as a result of this page move. This field is optional and will be absent if no redirect page was created",CompleteDataType.forTuple(NEW_REDIRECT_PAGE_SCHEMA)),
	};
	
	/**
	 * Depends on every schema above through fields, so it must stay last.
	 */
	public final static Schema SCHEMA = new Schema("PageMoveSchema", fields);
}
