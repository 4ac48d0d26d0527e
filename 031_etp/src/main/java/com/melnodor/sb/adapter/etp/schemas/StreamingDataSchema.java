/*
 * Defines the shape of a streaming-data result as nested tuple schemas built once at class load.
 * Each attribute is an int ID paired with a string value. Each data item holds a long channel ID,
 * a list of long indexes, a string value and a list of attribute tuples. The top-level schema
 * pairs the shared response header tuple with a list of data-item tuples. The schemas are built
 * bottom-up in textual order, so each must be declared before the field array that nests it.
 */
package com.melnodor.sb.adapter.etp.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

public class StreamingDataSchema
{
  // Schema for representation of each DataItem's DataAttributes
  public static final String FIELDNAME_DATAATTR_ID = "attributeID";
  public static final String FIELDNAME_DATAATTR_VAL = "attributeValue";
  
  /**
   * The order of entries here is the tuple's field order, and neither field is given a
   * description.
   */
  public static final Field[] daFields = {new Field(FIELDNAME_DATAATTR_ID, null, CompleteDataType.forInt()),
                                          new Field(FIELDNAME_DATAATTR_VAL, null, CompleteDataType.forString() )};
  
  public static final Schema DATAATTR_SCHEMA = new Schema("Streaming_Data_Attribute", daFields);
  
  
  // Schema for representation of each DataItem return value
  public static final String FIELDNAME_DATAITEM_CHANNELID = "channelID";
  public static final String FIELDNAME_DATAITEM_INDEXES = "indexes";
  public static final String FIELDNAME_DATAITEM_VAL = "value";
  public static final String FIELDNAME_DATAITEM_ATTR = "valueAttributes";
  
  /**
   * Must stay below DATAATTR_SCHEMA because static initializers run top to bottom and the
   * attribute list type is built from it.
   */
  public static final Field[] diFields = {new Field(FIELDNAME_DATAITEM_CHANNELID, null, CompleteDataType.forLong() ),
                                          new Field(FIELDNAME_DATAITEM_INDEXES, null, CompleteDataType.forList(CompleteDataType.forLong())),
                                          new Field(FIELDNAME_DATAITEM_VAL, null, CompleteDataType.forString()),
                                          new Field(FIELDNAME_DATAITEM_ATTR, null,
                                                   CompleteDataType.forList(CompleteDataType.forTuple(DATAATTR_SCHEMA)) )};
  
  
  public static final Schema DATAITEM_SCHEMA = new Schema("Streaming_Data_Item", diFields);
  
  
  
  // Overall complete streaming data result object
  public static final String FIELDNAME_HEADER = "header";
  public static final String FIELDDESC_HEADER = "Standard ETP message header";
  public static final String FIELDNAME_DATA = "data";
  public static final String FIELDDESC_DATA = "Each entry represents the update values received for a data item";
  
  /**
   * Unlike the nested fields, both top-level fields carry a description string.
   */
  public static final Field[] fields = {new Field(FIELDNAME_HEADER, FIELDDESC_HEADER, CompleteDataType.forTuple(ResponseHeaderSchema.SCHEMA)),
                                        new Field(FIELDNAME_DATA, FIELDDESC_DATA,
                                                  CompleteDataType.forList(CompleteDataType.forTuple(DATAITEM_SCHEMA)) )};
  
  public static final Schema SCHEMA = new Schema("StreamingDataSchema", fields);
}
