/*
 * Describes one dividend record from the iextrading4j reference data as a StreamBase schema of 28
 * fields, wraps that schema as the element type of a one-field list schema, and copies an
 * IEXDividends object into a tuple field by field. getSchema fixes the field names and types,
 * getListSchema builds on getSchema for the list form, and setTuple fills a tuple that must
 * already carry those fields, because it writes every value by the same name constants. Strings,
 * enums, dates, date-times and numbers each go through their own Util setter, chosen to match the
 * type getSchema declared for that field.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.refdata.IEXDividends;

/**
 * Helper class to generate StreamBase Schema for IEXDividendsSchemaBuilder. Additionally
 * it also provides methods to set field values from IEXDividendsSchemaBuilder data received
 * via iextrading4j library.
 */
public class IEXDividendsSchemaBuilder {
    /**
     * Name of the outer schema built by getListSchema; it differs from the element schema name
     * below only by the plural "S".
     */
    private static final String SCHEMA_IEX_DIVIDENDS_SCHEMA = "IEXDividendsSchema";

    /**
     * Name given to each element schema, the one returned by getSchema.
     */
    private static final String SCHEMA_IEX_DIVIDEND_SCHEMA = "IEXDividendSchema";

    /**
     * The field-name constants from here down are the only source of names for both getSchema and
     * setTuple, so changing one value renames the field in the schema and in its write together.
     */
    private static final String FIELD_RECORD_UPDATE_TIME = "RecordUpdateTime";

    private static final String FIELD_NOTESFOR_EACH_ENTRY = "NotesforEachEntry";

    private static final String FIELD_BASIS_NOTES = "BasisNotes";

    private static final String FIELD_NET_AMOUNT = "NetAmount";

    private static final String FIELD_GROSS_AMOUNT = "GrossAmount";

    private static final String FIELD_ELECTIONOR_EXPIRATION_DATE = "ElectionorExpirationDate";

    private static final String FIELD_EXERCISE_PRICE_AMOUNT = "ExercisePriceAmount";

    private static final String FIELD_QUALIFIED_DIVIDEND = "QualifiedDividend";

    private static final String FIELD_PRE_SPLIT_SHARES = "PreSplitShares";

    private static final String FIELD_POST_SPLIT_SHARES = "PostSplitShares";

    private static final String FIELD_CASH_AMOUNT = "CashAmount";

    private static final String FIELD_STOCK_AMOUNT = "StockAmount";

    private static final String FIELD_STOCK_ADJUSTMENT_FACTOR = "StockAdjustmentFactor";

    private static final String FIELD_DIVIDEND_TYPE_ID = "DividendTypeID";

    private static final String FIELD_PAYMENT_DATE = "PaymentDate";

    private static final String FIELD_RECORD_DATE = "RecordDate";

    private static final String FIELD_EX_DATE = "ExDate";

    private static final String FIELD_PAYMENT_FREQUENCY = "PaymentFrequency";

    private static final String FIELD_AMOUNT_DESCRIPTION = "AmountDescription";

    private static final String FIELD_DECLARATION_DATE = "DeclarationDate";

    private static final String FIELD_COMPANY_NAME = "CompanyName";

    private static final String FIELD_SECURITY_NAME = "SecurityName";

    private static final String FIELD_SYMBOLIN_CMS_SYMBOLOGY = "SymbolinCMSSymbology";

    private static final String FIELD_SYMBOLIN_CQS_SYMBOLOGY = "SymbolinCQSSymbology";

    private static final String FIELD_SYMBOLIN_INET_SYMBOLOGY = "SymbolinINETSymbology";

    private static final String FIELD_EVENT_TYPE = "EventType";

    private static final String FIELD_DAILY_LIST_TIMESTAMP = "DailyListTimestamp";

    private static final String FIELD_RECORD_ID = "RecordID";

    /**
     * Public so callers can find the list field in the schema from getListSchema; it is that
     * schema's only field.
     */
    public static final String FIELD_IEXDIVIDENDS = "IEXDividends";

    /**
     * Static method to generate IEXDividendsSchemaBuilderSchema
     *
     * @return Schema
     */
    public static Schema getSchema()
    {
        // Fields are added in the same order that setTuple writes them. setTuple looks fields up
        // by name, so the order is not required for it, but keeping the two in step makes a
        // missing field easy to spot.
        List<Schema.Field> fields = new ArrayList<>();

        fields.add(new Schema.Field(FIELD_RECORD_ID, CompleteDataType.forString()));
        // DailyListTimestamp and RecordUpdateTime are filled from date-time values, while
        // DeclarationDate and the other date fields are filled from plain dates; all of them land
        // in timestamp fields.
        fields.add(new Schema.Field(FIELD_DAILY_LIST_TIMESTAMP, CompleteDataType.forTimestamp()));

        fields.add(new Schema.Field(FIELD_EVENT_TYPE, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_SYMBOLIN_INET_SYMBOLOGY, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_SYMBOLIN_CQS_SYMBOLOGY, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_SYMBOLIN_CMS_SYMBOLOGY, CompleteDataType.forString()));

        fields.add(new Schema.Field(FIELD_SECURITY_NAME, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_COMPANY_NAME, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_DECLARATION_DATE, CompleteDataType.forTimestamp()));
        fields.add(new Schema.Field(FIELD_AMOUNT_DESCRIPTION, CompleteDataType.forString()));

        // PaymentFrequency, like EventType, DividendTypeID and QualifiedDividend, is a string
        // field because setTuple stores an enum value in it through setStringWithEnum.
        fields.add(new Schema.Field(FIELD_PAYMENT_FREQUENCY, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_EX_DATE, CompleteDataType.forTimestamp()));
        fields.add(new Schema.Field(FIELD_RECORD_DATE, CompleteDataType.forTimestamp()));
        fields.add(new Schema.Field(FIELD_PAYMENT_DATE, CompleteDataType.forTimestamp()));

        fields.add(new Schema.Field(FIELD_DIVIDEND_TYPE_ID, CompleteDataType.forString()));
        // Adjustment factors, amounts and share counts are all declared double, to match the
        // Util.setDouble calls in setTuple.
        fields.add(new Schema.Field(FIELD_STOCK_ADJUSTMENT_FACTOR, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_STOCK_AMOUNT, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_CASH_AMOUNT, CompleteDataType.forDouble()));

        fields.add(new Schema.Field(FIELD_POST_SPLIT_SHARES, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_PRE_SPLIT_SHARES, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_QUALIFIED_DIVIDEND, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_EXERCISE_PRICE_AMOUNT, CompleteDataType.forDouble()));

        fields.add(new Schema.Field(FIELD_ELECTIONOR_EXPIRATION_DATE, CompleteDataType.forTimestamp()));
        fields.add(new Schema.Field(FIELD_GROSS_AMOUNT, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_NET_AMOUNT, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_BASIS_NOTES, CompleteDataType.forString()));

        fields.add(new Schema.Field(FIELD_NOTESFOR_EACH_ENTRY, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_RECORD_UPDATE_TIME, CompleteDataType.forTimestamp()));

        // The element schema takes the singular name, and getListSchema uses this result as its
        // element type.
        return new Schema(SCHEMA_IEX_DIVIDEND_SCHEMA, fields);
    }

    /**
     * Static method to generate the schema holding a list of IEXDividends tuples
     *
     * @return Schema
     */
    public static Schema getListSchema()
    {
        // A new element schema is built on each call rather than being cached.
        Schema dividendSchema = getSchema();
        // The list schema holds exactly one field: a list whose elements are tuples of the
        // dividend schema. Callers reach it through FIELD_IEXDIVIDENDS.
        Schema.Field[] schemaFields = new Schema.Field[]{
                new Schema.Field(FIELD_IEXDIVIDENDS, CompleteDataType.forList(CompleteDataType.forTuple(dividendSchema)))};

        return new Schema(SCHEMA_IEX_DIVIDENDS_SCHEMA, schemaFields);
    }

    /**
     * Getting method Tuple from IEXDividendsSchemaBuilder value objects
     *
     * @param tuple
     * @param data
     * @throws TupleException
     */
    public static void setTuple(Tuple tuple, IEXDividends data) throws TupleException
    {

        // Precondition: tuple must have every field that getSchema declares, with the same types.
        // No write is caught here, so a TupleException from any call propagates out and leaves the
        // fields written before it already set.
        Util.setString(tuple, FIELD_RECORD_ID, data.getRecordId());

        // Date-time value, written with the LocalDateTime variant; the calendar dates further down
        // use the LocalDate variant.
        Util.setTimestampFromLocalDateTime(tuple, FIELD_DAILY_LIST_TIMESTAMP, data.getDailyListTimestamp());

        // The event type is read as an enum and stored as a string through the enum-aware setter.
        Util.setStringWithEnum(tuple, FIELD_EVENT_TYPE, data.getEventType());

        Util.setString(tuple, FIELD_SYMBOLIN_INET_SYMBOLOGY, data.getSymbolInINETSymbology());
        Util.setString(tuple, FIELD_SYMBOLIN_CQS_SYMBOLOGY, data.getSymbolInCQSSymbology());
        Util.setString(tuple, FIELD_SYMBOLIN_CMS_SYMBOLOGY, data.getSymbolInCMSSymbology());

        Util.setString(tuple, FIELD_SECURITY_NAME, data.getSecurityName());
        Util.setString(tuple, FIELD_COMPANY_NAME, data.getCompanyName());
        // DeclarationDate is a date with no time of day, converted into the timestamp field by the
        // LocalDate setter.
        Util.setTimestampFromLocalDate(tuple, FIELD_DECLARATION_DATE, data.getDeclarationDate());
        Util.setString(tuple, FIELD_AMOUNT_DESCRIPTION, data.getAmountDescription());


        Util.setStringWithEnum(tuple, FIELD_PAYMENT_FREQUENCY, data.getPaymentFrequency());
        Util.setTimestampFromLocalDate(tuple, FIELD_EX_DATE, data.getExDate());
        Util.setTimestampFromLocalDate(tuple, FIELD_RECORD_DATE, data.getRecordDate());
        Util.setTimestampFromLocalDate(tuple, FIELD_PAYMENT_DATE, data.getPaymentDate());

        Util.setStringWithEnum(tuple, FIELD_DIVIDEND_TYPE_ID, data.getDividendTypeId());
        // Numeric values go through setDouble to match the double fields declared in getSchema.
        Util.setDouble(tuple, FIELD_STOCK_ADJUSTMENT_FACTOR, data.getStockAdjustmentFactor());
        Util.setDouble(tuple, FIELD_STOCK_AMOUNT, data.getStockAmount());
        Util.setDouble(tuple, FIELD_CASH_AMOUNT, data.getCashAmount());

        Util.setDouble(tuple, FIELD_POST_SPLIT_SHARES, data.getPostSplitShares());
        Util.setDouble(tuple, FIELD_PRE_SPLIT_SHARES, data.getPreSplitShares());
        Util.setStringWithEnum(tuple, FIELD_QUALIFIED_DIVIDEND, data.getQualifiedDividend());
        Util.setDouble(tuple, FIELD_EXERCISE_PRICE_AMOUNT, data.getExercisePriceAmount());

        Util.setTimestampFromLocalDate(tuple, FIELD_ELECTIONOR_EXPIRATION_DATE, data.getElectionorExpirationDate());
        Util.setDouble(tuple, FIELD_GROSS_AMOUNT, data.getGrossAmount());
        Util.setDouble(tuple, FIELD_NET_AMOUNT, data.getNetAmount());
        Util.setString(tuple, FIELD_BASIS_NOTES, data.getBasisNotes());

        Util.setString(tuple, FIELD_NOTESFOR_EACH_ENTRY, data.getNotesForEachEntry());
        // RecordUpdateTime is the second date-time field, and it is written last, as it is
        // declared last in getSchema.
        Util.setTimestampFromLocalDateTime(tuple, FIELD_RECORD_UPDATE_TIME, data.getRecordUpdateTime());
    }
}
