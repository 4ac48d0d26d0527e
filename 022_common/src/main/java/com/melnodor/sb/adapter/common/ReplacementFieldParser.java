package com.melnodor.sb.adapter.common;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.util.Util;

import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides the ability to parse a String containing replaceable fields (surrounded by ${ and }),
 * and substitute the field part with actual data from a Tuple. By default, a field is just turned into a String,
 * but a formatter can be specified as well by putting the desired format in braces after the field name. If a
 * field contains complicated data, a sequence of fields and indexes can be specified with a period and brackets accordingly.
 * Fields with and without formatters can be combined with each other as well.
 * 
 * Here is an example of some tuple replacement fields:
 * ${un[1]} - gets the item at index 1 from the un field
 * ${tuple2field[0].accountID} - gets the accountID field from the item at index 0 of the tuple2field list
 * ${city} - gets the city field
 * ${city{%-4s}} - gets the city field and formats it as a String left-justified to a width of 4 characters
 * ${tuple2field[0].accountID{%-4s}} - gets the accountID field from the item at index 0 of the tuple2field list
 *    and formats it as a String left-justified to a width of 4 characters
 */
public class ReplacementFieldParser
{
   /**
    * This is compared with the upper-cased format item, so "json" and "Json" also select JSON
    * output.
    */
   private static final String TUPLE_FORMAT_JSON = "JSON";
   
   private Pattern searchForParametersPattern;
   private Pattern searchForArrayParameterPattern;
   private Pattern searchForFormatterPattern;
   /**
    * The last field and format that replaceFields began on, reset for each match so a caller can
    * name the failing field after an exception.
    */
   private String currentField = "";
   private String currentFormat = "";
   
   /**
    * Pairs a value with its full type, so the path walk knows whether to descend into a tuple or
    * index a list, and which element type results.
    */
   class FieldInfo {
      private Object data;
      private CompleteDataType completeDataType;
      
      public FieldInfo(Object data, CompleteDataType completeDataType) {
         this.data = data;
         this.completeDataType = completeDataType;
      }
      
      public Object getData() {
         return data;
      }
      
      public DataType getDataType() {
         return completeDataType.getDataType();
      }
      
      public CompleteDataType getCompleteDataType() {
         return completeDataType;
      }
   }
   
   public ReplacementFieldParser() {
      // Lazy match up to the closing brace, allowing one inner brace pair for a format.
      // "${city{%-4s}}" gives group 1 "city{%-4s}", and "${city}" gives "city". A format that
      // contains its own "}" is cut short at that brace.
      searchForParametersPattern = Pattern.compile("\\$\\{(.*?\\{?\\}?)\\}");
      // Only non-negative decimal indices match, so "[-1]" or "[i]" is not read as an index.
      searchForArrayParameterPattern = Pattern.compile("\\[(\\d+)\\]");
      // Greedy, from the first "{" to the last "}": for "city{%-4s}", group 1 is "%-4s".
      searchForFormatterPattern = Pattern.compile("\\{(.*)\\}");
   }
   
   public String getCurrentField(){
     return currentField;
   }
   
   public String getCurrentFormat(){
     return currentFormat;
   }
   
   /**
    * Walks a dotted path from the root tuple, e.g. "City[1].zipcode[2]". Returns null when an
    * indexed element is null. An index past the end of a list throws IndexOutOfBoundsException,
    * which is not wrapped.
    */
   private FieldInfo getFieldData(String fieldName, Tuple fields) throws StreamBaseException {
      FieldInfo data = null;
      Matcher arrayMatcher;
      int arrayIndex;
      String fieldPartName;
      try {
         String[] fieldParts = fieldName.split("\\.");
         data = new FieldInfo(fields, CompleteDataType.forTuple(fields.getSchema()));

         // Example: City[1].zipcode[2]
         for(String fieldPart : fieldParts) {
            arrayMatcher = searchForArrayParameterPattern.matcher(fieldPart);
            
            fieldPartName = "";
            
            if(arrayMatcher.find()) {
               // field name without the index part, e.g. City
               fieldPartName = fieldPart.substring(0, fieldPart.indexOf('['));
                              
               int count = 0;
               do {
                  arrayIndex = Integer.parseInt(arrayMatcher.group(1));
                  
                  // first index of this part: look up the list field in the current tuple
                  if(count++ == 0 && data.getData() != null && data.getDataType() == DataType.TUPLE) {
                     Tuple tuple = (Tuple)data.getData();
                     data = new FieldInfo(tuple.getList(fieldPartName),
                           CompleteDataType.forList(tuple.getSchema().getField(fieldPartName).getElementType()));
                  }
                  
                  // A null list is left as is, so the result holds null data and replaceFields
                  // substitutes an empty string.
                  if(data != null && data.getData() != null && data.getDataType() == DataType.LIST) {
                     Object d = ((List)data.getData()).get(arrayIndex);
                     if(d == null) {
                        return null;
                     }
                     data = new FieldInfo(d, data.getCompleteDataType().getElementType());
                  }
               } while(arrayMatcher.find());
            } else if(data.getData() != null && data.getDataType() == DataType.TUPLE) {
               data = new FieldInfo(((Tuple)data.getData()).getField(fieldPart),
                     ((Tuple)data.getData()).getSchema().getField(fieldPart).getCompleteDataType());
            }
         }
      } catch(TupleException e) {
         throw new StreamBaseException(String.format("Unable to access a field from the replacement tuple while "
                  + "while trying to parse item %s", fieldName), e);
      } catch(NumberFormatException e) {
         // Indices match digits only, so this fires on values beyond int range, e.g.
         // "[9999999999]".
         throw new StreamBaseException(String.format("Invalid index value was found while trying to parse item %s",
                  fieldName), e);
      }
      return data;
   }
   
   public String replaceFields(String data, Tuple replacementFields) throws StreamBaseException {
      // The matcher scans the original text. Reassigning data below does not feed inserted values
      // back into the scan, so they are never expanded again.
      Matcher matcher = searchForParametersPattern.matcher(data);
      
      while(matcher.find()) {
         currentField = ""; // clear out currentField and currentFormat so error msg is right.
         currentFormat = "";
         String fullMatchFieldName = matcher.group();
         String fieldName = matcher.group(1);
         currentField = fieldName; //shouldn't fail, but just in case
         Matcher formatterMatcher = searchForFormatterPattern.matcher(fieldName);
         String format = "";
         if(formatterMatcher.find()) {
            format = formatterMatcher.group(1);
            currentFormat = format;
            // Strips the braces and format, so "city{%-4s}" becomes "city".
            fieldName = fieldName.replace(formatterMatcher.group(), "");
            currentField = fieldName;
         }
         FieldInfo fieldData = getFieldData(fieldName, replacementFields);
         if(fieldData == null || fieldData.getData() == null) {
            // String.replace removes every copy of the token, so a repeated field is settled on
            // its first match.
            data = data.replace(fullMatchFieldName, "");
         } else {
            // pick the formatter registered for the field's data type
            ReplacementFieldFormatter formatter = fieldData.getDataType() == null
                  ? null 
                  : converters.get(fieldData.getDataType());
            if(formatter != null) {
               data = data.replace(fullMatchFieldName, formatter.format(format, fieldData.getData()));
            } else {
               data = data.replace(fullMatchFieldName, fieldData.getData().toString());
            }
         }
      }
      return data;
   }
   
   private static abstract class ReplacementFieldFormatter implements
         DataType.Registry.Functor
   {
      public abstract String format(String format, Object data) throws StreamBaseException;
   }
   
   static final DataType.Registry<ReplacementFieldFormatter> converters = new DataType.Registry<ReplacementFieldFormatter>();

   static {
      converters.register(DataType.TIMESTAMP, new ReplacementFieldFormatter()
      {
         @Override
         public String format(String format, Object data) throws StreamBaseException {
            if (data == null)
               return "";
           
            // Without a format this is Timestamp's own text. With one, the format is a
            // SimpleDateFormat pattern such as "yyyy-MM-dd", and an invalid pattern throws
            // IllegalArgumentException.
            String replacement = ((Timestamp) data).toString();
            if(!Util.isEmpty(format)) {
               SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
               replacement = simpleDateFormat.format(((Timestamp) data).toSQLTimestamp());
            }
            return replacement;
         }
      });

      converters.register(EnumSet.of(DataType.STRING, DataType.INT, DataType.DOUBLE, DataType.LONG, DataType.BOOL), new ReplacementFieldFormatter()
            {
               @Override
               public String format(String format, Object data) throws StreamBaseException {
                  // The format is a String.format pattern: "%-4s" on "NY" gives "NY  ". A
                  // conversion that does not fit the value, such as %d on a String, throws
                  // IllegalFormatConversionException.
                  return data == null ? "" : Util.isEmpty(format) ? data.toString() : String.format(format, data);
               }
            });
      converters.register(DataType.TUPLE, new ReplacementFieldFormatter() {
         @Override
         public String format(String format, Object data) throws StreamBaseException {
            if(data != null && data instanceof Tuple) {
               // The format is a "|"-separated list such as "json|include_null_fields". Unknown
               // items are ignored, and the options only take effect when JSON is among them.
               String[] formatItems = format.toUpperCase().split("\\|");
               boolean formatAsJSON = false;
               EnumSet<TupleJSONUtil.Options> options = EnumSet.of(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
               // Leaves the set empty, so only options named in the format are used.
               options.clear();
               for(String formatItem : formatItems) {
                  if(formatItem.equals(TUPLE_FORMAT_JSON)) {
                     formatAsJSON = true;
                  } else if(formatItem.equals(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS.toString())) {
                     options.add(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
                  } else if(formatItem.equals(TupleJSONUtil.Options.PREFER_LIST.toString())) {
                     options.add(TupleJSONUtil.Options.PREFER_LIST);
                  } else if(formatItem.equals(TupleJSONUtil.Options.PREFER_MAP.toString())) {
                     options.add(TupleJSONUtil.Options.PREFER_MAP);
                  }
               }
               
               Tuple tuple = (Tuple)data;
               if(formatAsJSON) {
                  return TupleJSONUtil.toJSONString(tuple, options);
               } else {
                  return tuple.toString();
               }
            } else {
               return "";
            }
         }
      });
      converters.register(DataType.BLOB, new ReplacementFieldFormatter() {
         @Override
         public String format(String format, Object data) throws StreamBaseException {
            // The format is ignored for blobs.
            return data != null && data instanceof ByteArrayView ? Tuple.getTupleFormatter().formatBlob((ByteArrayView)data).toString() : "";
         }
      });
      converters.register(EnumSet.of(DataType.LIST, DataType.CAPTURE, DataType.FUNCTION),
         new ReplacementFieldFormatter() {
            @Override
            public String format(String format, Object data) throws StreamBaseException {
               return data == null ? "" : data.toString();
            }
         });

      // All formatters must be registered above this call.
      converters.finishedRegistering();
   }

}
