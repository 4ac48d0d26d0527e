/*
 * Defines the nested tuple schema returned by a channel metadata request, built once at class
 * load. String name/value pairs form a custom-data tuple that is reused inside both index records
 * and channel records. An index record describes one index with string properties, an int scale
 * and its custom data. A channel record carries a long ID, long start and end indexes, string
 * descriptors, a domain object tuple, its list of index records and its custom data. The top level
 * pairs the response header tuple with a list of channel records, and the position of the channels
 * field is looked up once that schema exists.
 */
package com.melnodor.sb.adapter.etp.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

public class StreamingMetadataSchema
{
  // This is the top-level schema used by the Channel Metadata request operation
  
  
  // Subschemas
  
  public static final String FIELDNAME_CUSTOMDATA_NAME = "name";
  public static final String FIELDNAME_CUSTOMDATA_VAL = "value";
  
  /**
   * Built first because both idxFields and mdrFields nest CUSTOMDATA_SCHEMA, and static
   * initializers run in textual order, so moving it below either array would break those
   * declarations.
   */
  public static final Field[] customDataFields = { new Field( FIELDNAME_CUSTOMDATA_NAME, null, CompleteDataType.forString()),
                                                   new Field( FIELDNAME_CUSTOMDATA_VAL , null, CompleteDataType.forString()) };
  
  public static final Schema CUSTOMDATA_SCHEMA = new Schema("Streaming_CustomData", customDataFields);
  
  
  /**
   * Several index record names repeat channel record names ("uom", "description", "customData"),
   * but each set belongs to its own schema, so the repeats do not clash.
   */
  public static final String FIELDNAME_IDXRECORD_URI = "uri";
  public static final String FIELDNAME_IDXRECORD_INDEXTYPE = "indexType";
  public static final String FIELDNAME_IDXRECORD_UOM = "uom";
  public static final String FIELDNAME_IDXRECORD_DEPTHDATUM = "depthDatum";
  public static final String FIELDNAME_IDXRECORD_DIRECTION = "direction";
  public static final String FIELDNAME_IDXRECORD_MNEMONIC = "mnemonic";
  public static final String FIELDNAME_IDXRECORD_DESC = "description";
  public static final String FIELDNAME_IDXRECORD_SCALE = "scale";
  public static final String FIELDNAME_IDXRECORD_TIMEDATUM = "timeDatum";
  public static final String FIELDNAME_IDXRECORD_CUSTOMDATA = "customData";
  
  /**
   * scale is the only int field here; every other index property is a string, apart from the
   * trailing custom-data list.
   */
  public static final Field[] idxFields = { new Field( FIELDNAME_IDXRECORD_URI, null, CompleteDataType.forString()),
                                            new Field( FIELDNAME_IDXRECORD_INDEXTYPE, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_IDXRECORD_UOM, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_IDXRECORD_DEPTHDATUM, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_IDXRECORD_DIRECTION, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_IDXRECORD_MNEMONIC, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_IDXRECORD_DESC, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_IDXRECORD_SCALE, null, CompleteDataType.forInt() ),
                                            new Field( FIELDNAME_IDXRECORD_TIMEDATUM, null, CompleteDataType.forString() ),
                                            new Field(  FIELDNAME_IDXRECORD_CUSTOMDATA, null, CompleteDataType.forList(CompleteDataType.forTuple(CUSTOMDATA_SCHEMA))) };
  
  public static final Schema IDXRECORD_SCHEMA = new Schema("Streaming_Metadata_Record_IndexRecord", idxFields);
  
  
  
  /**
   * Uses the same "channelID" name as the data item's channel field in the streaming data schema,
   * and the field is long-typed in both.
   */
  public static final String FIELDNAME_MDRECORD_ID = "channelID";
  public static final String FIELDNAME_MDRECORD_NAME = "channelName";
  public static final String FIELDNAME_MDRECORD_URI = "channelURI";
  public static final String FIELDNAME_MDRECORD_DATATYPE = "dataType";
  public static final String FIELDNAME_MDRECORD_UOM = "uom";
  public static final String FIELDNAME_MDRECORD_STARTIDX = "startIndex";
  public static final String FIELDNAME_MDRECORD_ENDIDX = "endIndex";
  public static final String FIELDNAME_MDRECORD_DESC = "description";
  public static final String FIELDNAME_MDRECORD_STATUS = "status";
  public static final String FIELDNAME_MDRECORD_CONTENTTYPE = "contentType";
  public static final String FIELDNAME_MDRECORD_SOURCE = "source";
  public static final String FIELDNAME_MDRECORD_MEASURECLASS = "measureClass";
  public static final String FIELDNAME_MDRECORD_UUID = "uuid";
  public static final String FIELDNAME_MDRECORD_DOMAINOBJ = "domainObject";
  /**
   * Has the same name as the streaming data item's indexes field, but here each entry is a full
   * index record tuple rather than a long.
   */
  public static final String FIELDNAME_MDRECORD_INDEXES = "indexes";
  public static final String FIELDNAME_MDRECORD_CUSTOMDATA = "customData";
  
  
  /**
   * Start and end indexes are long, like the channel ID. The last three fields nest the domain
   * object tuple, the index record list and the custom data list, so IDXRECORD_SCHEMA and
   * CUSTOMDATA_SCHEMA must already be initialized above this array.
   */
  public static final Field[] mdrFields = { new Field( FIELDNAME_MDRECORD_ID, null, CompleteDataType.forLong() ),
                                            new Field( FIELDNAME_MDRECORD_NAME, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_MDRECORD_URI, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_MDRECORD_DATATYPE, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_MDRECORD_UOM, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_MDRECORD_STARTIDX, null, CompleteDataType.forLong() ),
                                            new Field( FIELDNAME_MDRECORD_ENDIDX, null, CompleteDataType.forLong() ),
                                            new Field( FIELDNAME_MDRECORD_DESC, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_MDRECORD_STATUS, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_MDRECORD_CONTENTTYPE, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_MDRECORD_SOURCE, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_MDRECORD_MEASURECLASS, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_MDRECORD_UUID, null, CompleteDataType.forString() ),
                                            new Field( FIELDNAME_MDRECORD_DOMAINOBJ, null,
                                                                CompleteDataType.forTuple(DataObjectSchema.SCHEMA) ),
                                            new Field( FIELDNAME_MDRECORD_INDEXES, null,
                                                                CompleteDataType.forList(CompleteDataType.forTuple(IDXRECORD_SCHEMA)) ),
                                            new Field( FIELDNAME_MDRECORD_CUSTOMDATA, null,
                                                                CompleteDataType.forList(CompleteDataType.forTuple(CUSTOMDATA_SCHEMA)) )
  
  
                                          };
  
  public static final Schema MDRECORD_SCHEMA = new Schema("Streaming_Metadata_Record", mdrFields);
  
  
  
  // Overall complete metadata result object
  public static final String FIELDNAME_HEADER = "header";
  /**
   * The header and channels descriptions are passed only to the top-level fields; every nested
   * field leaves its description null.
   */
  public static final String FIELDDESC_HEADER = "Standard ETP message header";
  public static final String FIELDNAME_CHANNELS = "channels";
  public static final String FIELDDESC_CHANNELS = "Each entry represents the metadata retrieved for one channel";
  
  /**
   * channels is the second entry here, and its position is read back later by FIELDIDX_CHANNELS.
   */
  public static final Field[] fields = { new Field( FIELDNAME_HEADER, FIELDDESC_HEADER,
                                                    CompleteDataType.forTuple(ResponseHeaderSchema.SCHEMA)),
                                         new Field( FIELDNAME_CHANNELS, FIELDDESC_CHANNELS, 
                                                    CompleteDataType.forList(CompleteDataType.forTuple(MDRECORD_SCHEMA)) ) };
  
  
  public static final Schema SCHEMA = new Schema("StreamingMetadataSchema", fields);
  
  // init the field index constants
  
  public static final int FIELDIDX_CHANNELS = SCHEMA.getFieldIndex(FIELDNAME_CHANNELS);
  
  
}
