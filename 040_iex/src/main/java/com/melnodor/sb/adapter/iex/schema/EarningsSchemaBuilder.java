/*
 * Defines a schema for one earnings record and a list schema that pairs a symbol with a list of
 * those records. It then fills a list-schema tuple from an Earnings object. setTuple reads the
 * element schema from the tuple's own Earnings field, builds and fills one element tuple for each
 * Earning, and sets the whole list at the end.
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

import pl.zankowski.iextrading4j.api.stocks.Earning;
import pl.zankowski.iextrading4j.api.stocks.Earnings;

public class EarningsSchemaBuilder {

  /**
   * Both schemas returned by this class carry this name.
   */
  private static final String SCHEMA_EARNINGS_SCHEMA = "EarningsSchema";
  private static final String FIELD_YEAR_AGO_CHANGE_PERCENT = "YearAgoChangePercent";
  private static final String FIELD_YEAR_AGO = "YearAgo";
  private static final String FIELD_FISCAL_END_DATE = "FiscalEndDate";
  private static final String FIELD_FISCAL_PERIOD = "FiscalPeriod";
  private static final String FIELD_EPS_REPORT_DATE = "EPSReportDate";
  private static final String FIELD_EPS_SURPRISE_DOLLAR = "EPSSurpriseDollar";
  private static final String FIELD_NUMBER_OF_ESTIMATES = "NumberOfEstimates";
  private static final String FIELD_ANNOUNCE_TIME = "AnnounceTime";
  private static final String FIELD_ESTIMATED_EPS = "EstimatedEPS";
  private static final String FIELD_CONSENSUS_EPS = "ConsensusEPS";
  private static final String FIELD_ACTUAL_EPS = "ActualEPS";

  public static final String FIELD_SYMBOL = "Symbol";
  public static final String FIELD_EARNINGS = "Earnings";

  /**
   * NumberOfEstimates is stored as a double like the EPS values, and the two dates are stored as
   * timestamps. AnnounceTime and FiscalPeriod stay strings.
   */
  public static Schema getSchema() {
    List<Schema.Field> fields = new ArrayList<>();
    fields.add(new Schema.Field(FIELD_ACTUAL_EPS, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_CONSENSUS_EPS, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_ESTIMATED_EPS, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_ANNOUNCE_TIME, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_NUMBER_OF_ESTIMATES, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_EPS_SURPRISE_DOLLAR, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_EPS_REPORT_DATE, CompleteDataType.forTimestamp()));
    fields.add(new Schema.Field(FIELD_FISCAL_PERIOD, CompleteDataType.forString()));
    fields.add(new Schema.Field(FIELD_FISCAL_END_DATE, CompleteDataType.forTimestamp()));
    fields.add(new Schema.Field(FIELD_YEAR_AGO, CompleteDataType.forDouble()));
    fields.add(new Schema.Field(FIELD_YEAR_AGO_CHANGE_PERCENT, CompleteDataType.forDouble()));

    return new Schema(SCHEMA_EARNINGS_SCHEMA, fields);
  }

  /**
   * The element type of the Earnings list is the record schema from getSchema. Element tuples
   * created from this field therefore have every field that setTuple writes.
   */
  public static Schema getListSchema() {
    return new Schema(SCHEMA_EARNINGS_SCHEMA, new Schema.Field[] {
        new Schema.Field(FIELD_SYMBOL, CompleteDataType.forString()),
        new Schema.Field(FIELD_EARNINGS, CompleteDataType.forList(CompleteDataType.forTuple(
            getSchema())))
    });
  }

  /**
   * The tuple must have been created from getListSchema or from a schema of the same shape. The
   * element schema is taken from the tuple's own Earnings field, not from getSchema.
   */
  public static void setTuple(Tuple tuple, Earnings data) throws TupleException {
    setString(tuple, FIELD_SYMBOL, data.getSymbol());
    List<Tuple> tuples = new ArrayList<>();
    // Earnings keep their input order, so three Earning objects produce a list of three tuples in
    // the same sequence. An empty earnings list results in an empty list being set.
    for (Earning earning : data.getEarnings()) {
      Tuple earningTuple = tuple.getSchema().getField(FIELD_EARNINGS).getElementType().getSchema()
          .createTuple();
      setDouble(earningTuple, FIELD_ACTUAL_EPS, earning.getActualEPS());
      setDouble(earningTuple, FIELD_CONSENSUS_EPS, earning.getConsensusEPS());
      setDouble(earningTuple, FIELD_ESTIMATED_EPS, earning.getEstimatedEPS());
      setString(earningTuple, FIELD_ANNOUNCE_TIME, earning.getAnnounceTime());
      setDouble(earningTuple, FIELD_NUMBER_OF_ESTIMATES, earning.getNumberOfEstimates());
      setDouble(earningTuple, FIELD_EPS_SURPRISE_DOLLAR, earning.getEPSSurpriseDollar());
      setTimestampFromLocalDate(earningTuple, FIELD_EPS_REPORT_DATE, earning.getEPSReportDate());
      setString(earningTuple, FIELD_FISCAL_PERIOD, earning.getFiscalPeriod());
      setTimestampFromLocalDate(earningTuple, FIELD_FISCAL_END_DATE, earning.getFiscalEndDate());
      setDouble(earningTuple, FIELD_YEAR_AGO, earning.getYearAgo());
      setDouble(earningTuple, FIELD_YEAR_AGO_CHANGE_PERCENT, earning.getYearAgoChangePercent());
      tuples.add(earningTuple);
    }
    // The list is set once, after the loop. If any element write throws TupleException, this call
    // never sets the Earnings field, although Symbol has already been written.
    tuple.setList(FIELD_EARNINGS, tuples);
  }

}
