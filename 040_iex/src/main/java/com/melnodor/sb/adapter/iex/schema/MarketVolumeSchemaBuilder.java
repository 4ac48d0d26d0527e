/*
 * Maps iextrading4j MarketVolume entries into StreamBase tuples. getSchema declares the venue
 * identifiers, the volume figures and a last-updated time. getListSchema wraps that schema as the
 * element type of a single list field. getTuple creates a tuple from the schema the caller passes
 * in and fills it by the shared field-name constants.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.market.MarketVolume;

public class MarketVolumeSchemaBuilder {
  /**
   * Despite its FIELD prefix, this constant is used as a schema name, by both getSchema and
   * getListSchema.
   */
  private static final String FIELD_MARKET_VOLUME_SCHEMA = "MarketVolumeSchema";

  /**
   * Public so callers can address the list field in the schema from getListSchema.
   */
  public static final String FIELD_MARKET_VOLUMES = "MarketVolumes";

  private static final String FIELD_LAST_UPDATED = "LastUpdated";

  private static final String FIELD_MARKET_PERCENT = "MarketPercent";

  private static final String FIELD_TAPE_C = "TapeC";

  private static final String FIELD_TAPE_B = "TapeB";

  private static final String FIELD_TAPE_A = "TapeA";

  private static final String FIELD_VOLUME = "Volume";

  private static final String FIELD_VENUE_NAME = "VenueName";

  private static final String FIELD_TAPE_ID = "TapeId";

  private static final String FIELD_MIC = "Mic";

  public static Schema getSchema() {
    List<Schema.Field> fields = new ArrayList<Schema.Field>();
    fields.add(new Schema.Field(FIELD_MIC, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_TAPE_ID, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_VENUE_NAME, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_VOLUME, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_TAPE_A, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_TAPE_B, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_TAPE_C, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_MARKET_PERCENT, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_LAST_UPDATED, CompleteDataType.forTimestamp()));

    return new Schema(FIELD_MARKET_VOLUME_SCHEMA, fields);
  }

  public static Schema getListSchema() {
    // A new element schema is built on each call.
    Schema volumeSchema = getSchema();
    // The list schema's only field holds a list of tuples in the market-volume schema.
    Schema.Field[] schemaFields = new Schema.Field[]{
	      new Schema.Field(FIELD_MARKET_VOLUMES, CompleteDataType.forList(CompleteDataType.forTuple(volumeSchema)))};
    
    return new Schema(FIELD_MARKET_VOLUME_SCHEMA, schemaFields);
  }

  public static Tuple getTuple(Schema schema, MarketVolume value)
      throws NullValueException, TupleException {
    // The passed schema must declare every field written below with matching types, which is
    // normally true when it comes from getSchema.
    Tuple tuple = schema.createTuple();
    
    Util.setString(tuple, FIELD_MIC, value.getMic());
    Util.setString(tuple, FIELD_TAPE_ID, value.getTapeId());
    Util.setString(tuple, FIELD_VENUE_NAME, value.getVenueName());
    Util.setDouble(tuple, FIELD_VOLUME, value.getVolume());
    Util.setDouble(tuple, FIELD_TAPE_A, value.getTapeA());
    Util.setDouble(tuple, FIELD_TAPE_B, value.getTapeB());
    Util.setDouble(tuple, FIELD_TAPE_C, value.getTapeC());
    Util.setDouble(tuple, FIELD_MARKET_PERCENT, value.getMarketPercent());
    // LastUpdated arrives as a long and is converted into the timestamp field by
    // setTimestampFromLong.
    Util.setTimestampFromLong(tuple, FIELD_LAST_UPDATED, value.getLastUpdated());

    return tuple;
  }
}
