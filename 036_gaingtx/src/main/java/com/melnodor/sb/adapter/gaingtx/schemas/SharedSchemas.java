/*
 * Holds schemas shared across the adapter, plus conversions between them and com.forexster.api FIX
 * property objects. TagValueSchema describes one tag/value string pair, and its helper flattens a
 * list of such tuples into a single semicolon-separated string. FIXCompatiblePropsSchema nests a
 * list of those pairs beside two string lists of problems. Its helper builds that tuple from a
 * FIXCompatibleProperties, renaming keys through the tag name map. StringMapSchema is a plain
 * two-string schema of party role and name.
 */
package com.melnodor.sb.adapter.gaingtx.schemas;

import com.forexster.api.FIXCompatibleProperties;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedSchemas {
	public static class TagValueSchema {
		public static final String FIELDNAME_FIX_TAG = "tag";
		public static final String FIELDNAME_FIX_VAL = "value";
		public static final Field[] fixPropFields = {
			new Field(FIELDNAME_FIX_TAG, CompleteDataType.forString()),
			new Field(FIELDNAME_FIX_VAL, CompleteDataType.forString()) 
		};
		/**
		 * Field positions follow fixPropFields; code reads them through the two FIELDIDX constants
		 * below.
		 */
		public static final Schema SCHEMA = new Schema(null, fixPropFields);
		public static final int FIELDIDX_FIX_TAG = SCHEMA.getFieldIndex(FIELDNAME_FIX_TAG);
		public static final int FIELDIDX_FIX_VAL = SCHEMA.getFieldIndex(FIELDNAME_FIX_VAL);
		
		// helper class to capture various methods for converting/extracting data
		public static class Helper {
			// Take a list of Tag-Value pairs and translate into string with ;'s between them 
			public static String advancedPropsFromList(List<?> list) throws NullValueException, TupleException {
				// A null or empty list returns null, but a non-empty list whose tuples are all
				// skipped returns the empty string. Each element must be a Tuple, or the cast
				// below throws ClassCastException.
				if (list == null || list.size() == 0) return null;
				StringBuffer sb = new StringBuffer();
				for (Iterator<?> iter = list.iterator(); iter.hasNext(); ) {
					Tuple t = (Tuple)(iter.next());
					if (t == null) continue;
					// A pair missing either its tag or its value is dropped whole. For example,
					// tuples (a,1), (null,2) and (b,3) yield "a=1;b=3".
					if (t.isNull(FIELDIDX_FIX_TAG) || t.isNull(FIELDIDX_FIX_VAL)) continue;
					// The separator goes before every kept pair except the first, so the result
					// has no leading or trailing ';'.
					if (sb.length() > 0) sb.append(";");
					sb.append(t.getString(FIELDIDX_FIX_TAG));
					sb.append("=");
					sb.append(t.getString(FIELDIDX_FIX_VAL));
				}
				return sb.toString();
			}
		}
	}
	
	public static class FIXCompatiblePropsSchema {
		public static final String FIELDNAME_COMPAT_PROPS_PROPERTIES = "properties";
		public static final String FIELDNAME_COMPAT_PROPS_POSS_PROBLEMS = "possibleProblems";
		public static final String FIELDNAME_COMPAT_PROPS_DEF_PROBLEMS = "definiteProblems";
		// FIXCompatibleProperties
		public static final Field[] compatiblePropertiesFields = {
			new Field(FIELDNAME_COMPAT_PROPS_PROPERTIES, CompleteDataType.forList(CompleteDataType.forTuple(TagValueSchema.SCHEMA))),
			new Field(FIELDNAME_COMPAT_PROPS_POSS_PROBLEMS, CompleteDataType.forList(CompleteDataType.forString())),
			new Field(FIELDNAME_COMPAT_PROPS_DEF_PROBLEMS, CompleteDataType.forList(CompleteDataType.forString()))
		};
		/**
		 * The properties field embeds TagValueSchema.SCHEMA, so that nested class is initialized
		 * on first use before this schema is built.
		 */
		public static final Schema SCHEMA = new Schema(null, compatiblePropertiesFields);
		public static final int FIELDIDX_COMPAT_PROPS_PROPERTIES = SCHEMA.getFieldIndex(FIELDNAME_COMPAT_PROPS_PROPERTIES);
		public static final int FIELDIDX_COMPAT_PROPS_POSS_PROBLEMS = SCHEMA.getFieldIndex(FIELDNAME_COMPAT_PROPS_POSS_PROBLEMS);
		public static final int FIELDIDX_COMPAT_PROPS_DEF_PROBLEMS = SCHEMA.getFieldIndex(FIELDNAME_COMPAT_PROPS_DEF_PROBLEMS);

		// helper class to capture various methods for converting/extracting data
		public static class Helper {
			// Take a FIXCompatibleProperties and translate into a Tuple with appropriate data
			public static Tuple tupleFromFIXCompatibleProperties(FIXCompatibleProperties props) throws StreamBaseException {
				// props must be non-null, since it is dereferenced at once. The method returns
				// null only when the field map and both problem lists are all null. Otherwise each
				// non-null part fills its field and each null part leaves its field unset.
				Map<String, String> fieldMap = props.getFieldMap();
				List<String> possProblems = props.getPossibleProblems();
				List<String> defProblems = props.getDefiniteProblems();
				if (fieldMap == null && possProblems == null && defProblems == null) return null;

				Map<String, String> tagMap = props.getTagNames();  // only needed for field names
				Tuple t = FIXCompatiblePropsSchema.SCHEMA.createTuple();
				if (possProblems != null) t.setList(FIXCompatiblePropsSchema.FIELDIDX_COMPAT_PROPS_POSS_PROBLEMS, possProblems);
				if (defProblems != null) t.setList(FIXCompatiblePropsSchema.FIELDIDX_COMPAT_PROPS_DEF_PROBLEMS, defProblems);
				if (fieldMap != null) t.setList(FIXCompatiblePropsSchema.FIELDIDX_COMPAT_PROPS_PROPERTIES, listFromProps(fieldMap, tagMap));
				return t;
			}
			/**
			 * Each field map key is replaced by its tag name, falling back to the key itself when
			 * no name is mapped. A null tagMap means every key is used as its own name.
			 * Output order follows the map's iteration order.
			 */
			private static List<Tuple> listFromProps(Map<String, String> fieldMap, Map<String, String> tagMap) throws StreamBaseException {
				List<Tuple> list = new ArrayList<Tuple>();
				// Returns an empty list for null, though tupleFromFIXCompatibleProperties only
				// calls this with a non-null map.
				if (fieldMap == null) return list;
				for (Iterator<Map.Entry<String, String>> iter = fieldMap.entrySet().iterator(); iter.hasNext(); ) {
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					String name = (tagMap == null) ? null : tagMap.get(key); 
					if (name == null) name = key;
					// A new tuple is created for each map entry, so every list element is a
					// separate TagValueSchema tuple.
					Tuple tEntry = TagValueSchema.SCHEMA.createTuple();
					tEntry.setString(TagValueSchema.FIELDIDX_FIX_TAG, name);
					tEntry.setString(TagValueSchema.FIELDIDX_FIX_VAL, entry.getValue());
					list.add(tEntry);
				}
				return list;
			}
		}
	}

	
	/**
	 * No helper is defined for this schema; callers fill partyRole and name through the FIELDIDX
	 * constants.
	 */
	public static class StringMapSchema {
		public static final String FIELDNAME_PARTY_ROLE = "partyRole";
		public static final String FIELDNAME_NAME = "name";
		public static final Field[] fields = {
			new Field(FIELDNAME_PARTY_ROLE, CompleteDataType.forString()),
			new Field(FIELDNAME_NAME, CompleteDataType.forString()) 
		};
		public static final Schema SCHEMA = new Schema(null, fields);
		public static final int FIELDIDX_PARTY_ROLE = SCHEMA.getFieldIndex(FIELDNAME_PARTY_ROLE);
		public static final int FIELDIDX_NAME = SCHEMA.getFieldIndex(FIELDNAME_NAME);
	}
}
