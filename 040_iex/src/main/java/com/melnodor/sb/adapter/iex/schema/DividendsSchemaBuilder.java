/*
 * Describes one dividend record as a tuple schema and copies a Dividends object into it. getSchema
 * defines the fields of a single record. getSnapshotSchema wraps that record schema as the element
 * type of a single Dividends list field. setTuple fills one record-level tuple, not the list
 * wrapper.
 */
package com.melnodor.sb.adapter.iex.schema;

import static com.melnodor.sb.adapter.iex.schema.Util.setDouble;
import static com.melnodor.sb.adapter.iex.schema.Util.setString;
import static com.melnodor.sb.adapter.iex.schema.Util.setTimestampFromLocalDate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.stocks.v1.Dividends;

public class DividendsSchemaBuilder {

  private static final String FIELD_FLAG = "Flag";
  private static final String FIELD_AMOUNT = "Amount";
  private static final String FIELD_DECLARED_DATE = "DeclaredDate";
  private static final String FIELD_RECORD_DATE = "RecordDate";
  private static final String FIELD_PAYMENT_DATE = "PaymentDate";
  private static final String FIELD_EX_DATE = "ExDate";
  public static final String FIELD_DIVIDENDS = "Dividends";
  public static final String FIELD_CURRENCY = "Currency";
  public static final String FIELD_DESCRIPTION = "Description";
  public static final String FIELD_FREQUENCY = "Frequency";
  public static final String FIELD_DATE = "Date";

  /**
   * Date values are stored as timestamps. The trailing Date field is a separate timestamp from the
   * ex, payment, record and declared dates.
   */
  public static Schema getSchema() {
    List<Schema.Field> fields = new ArrayList<>();
    fields.add(new Schema.Field(FIELD_EX_DATE, CompleteDataType.forTimestamp()));
    fields.add(new Schema.Field(FIELD_PAYMENT_DATE, CompleteDataType.forTimestamp()));
    fields.add(new Schema.Field(FIELD_RECORD_DATE, CompleteDataType.forTimestamp()));
    fields.add(new Schema.Field(FIELD_DECLARED_DATE, CompleteDataType.forTimestamp()));
    fields.add(new Schema.Field(FIELD_AMOUNT, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_FLAG, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_DESCRIPTION, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_FREQUENCY, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_DATE, CompleteDataType.forTimestamp()));
    fields.add(new Schema.Field(FIELD_CURRENCY, CompleteDataType.forString()));
    return new Schema("DividendsSchema", fields);
  }

  /**
   * The wrapper holds only the list field and has the same schema name as the record schema.
   */
  public static Schema getSnapshotSchema() {
    return new Schema("DividendsSchema", new Schema.Field[] {
        new Schema.Field(FIELD_DIVIDENDS, CompleteDataType.forList(CompleteDataType.forTuple(getSchema())))
    });
  }

  /**
   * The tuple must come from getSchema or from another schema with these ten field names, and
   * every field is written. LocalDate values are converted by setTimestampFromLocalDate. Writes go
   * by field name, so the write order here can differ from the declaration order without effect.
   */
  public static void setTuple(Tuple tuple, Dividends dividends) throws TupleException {
    setTimestampFromLocalDate(tuple, FIELD_EX_DATE, dividends.getExDate());
    setTimestampFromLocalDate(tuple, FIELD_PAYMENT_DATE, dividends.getPaymentDate());
    setTimestampFromLocalDate(tuple, FIELD_RECORD_DATE, dividends.getRecordDate());
    setTimestampFromLocalDate(tuple, FIELD_DECLARED_DATE, dividends.getDeclaredDate());
    setDouble(tuple, FIELD_AMOUNT, dividends.getAmount());
    setString(tuple, FIELD_FLAG, dividends.getFlag());
    setString(tuple, FIELD_CURRENCY, dividends.getCurrency());
    setString(tuple, FIELD_DESCRIPTION, dividends.getDescription());
    setString(tuple, FIELD_FREQUENCY, dividends.getFrequency());
    setTimestampFromLocalDate(tuple, FIELD_DATE, dividends.getDate());
  }
}
