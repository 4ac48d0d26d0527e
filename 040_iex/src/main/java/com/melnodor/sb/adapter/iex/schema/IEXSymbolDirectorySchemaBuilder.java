/*
 * Describes one symbol-directory record from the iextrading4j reference data as a StreamBase
 * schema of 27 fields, offers a list schema whose single field holds tuples of that schema, and
 * copies an IEXSymbolDirectory object into a tuple. getSchema fixes the names and types,
 * getListSchema builds its element type by calling getSchema, and setTuple writes each field by
 * the same name constants. The tuple passed to setTuple must therefore carry those fields.
 * Enum-valued flags and types become strings, dates and date-times become timestamps, and sizes,
 * prices and ratios become doubles.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.refdata.IEXSymbolDirectory;

/**
 * Helper class to generate StreamBase Schema for IEXSymbolDirectorySchemaBuilder. Additionally
 * it also provides methods to set field values from IEXSymbolDirectorySchemaBuilder data received
 * via iextrading4j library.
 */
public class IEXSymbolDirectorySchemaBuilder {
    /**
     * Name of the outer list schema; the element schema name below differs from it only in its
     * plural form.
     */
    private static final String SCHEMA_IEX_SYMBOL_DIRECTORIES_SCHEMA = "IEXSymbolDirectoriesSchema";

    /**
     * Name of each element schema returned by getSchema.
     */
    private static final String SCHEMA_IEX_SYMBOL_DIRECTORY_SCHEMA = "IEXSymbolDirectorySchema";

    /**
     * These name constants are shared by getSchema and setTuple, so a value changed here renames
     * the field in both places at once.
     */
    private static final String FIELD_RECORD_UPDATE_TIME = "RecordUpdateTime";

    private static final String FIELD_INVERSE_ETP_FLAG = "InverseETPFlag";

    private static final String FIELD_LEVERAGED_ETP_RATIO = "LeveragedETPRatio";

    private static final String FIELD_LEVERAGED_ETP_FLAG = "LeveragedETPFlag";

    private static final String FIELD_COUNTRYOF_INCORPORATION = "CountryofIncorporation";

    private static final String FIELD_LULD_TIER_INDICATOR = "LULDTierIndicator";

    private static final String FIELD_FIRST_DATE_LISTED = "FirstDateListed";

    private static final String FIELD_IPO_FLAG = "IPOFlag";

    private static final String FIELD_WHEN_DISTRIBUTED_FLAG = "WhenDistributedFlag";

    private static final String FIELD_WHEN_ISSUED_FLAG = "WhenIssuedFlag";

    private static final String FIELD_ADJUSTED_PREVIOUS_OFFICIAL_CLOSING_PRICE = "AdjustedPreviousOfficialClosingPrice";

    private static final String FIELD_PREVIOUS_OFFICIAL_CLOSING_PRICE = "PreviousOfficialClosingPrice";

    private static final String FIELD_ROUND_LOT_SIZE = "RoundLotSize";

    private static final String FIELD_FINANCIAL_STATUS = "FinancialStatus";

    private static final String FIELD_TRANSFER_AGENT = "TransferAgent";

    private static final String FIELD_SIC_CODE = "SICCode";

    private static final String FIELD_ISSUE_SUB_TYPE = "IssueSubType";

    private static final String FIELD_ISSUE_TYPE = "IssueType";

    private static final String FIELD_ISSUE_DESCRIPTION = "IssueDescription";

    private static final String FIELD_TEST_ISSUE = "TestIssue";

    private static final String FIELD_COMPANY_NAME = "CompanyName";

    private static final String FIELD_SECURITY_NAME = "SecurityName";

    private static final String FIELD_SYMBOLIN_CMS_SYMBOLOGY = "SymbolinCMSSymbology";

    private static final String FIELD_SYMBOLIN_CQS_SYMBOLOGY = "SymbolinCQSSymbology";

    private static final String FIELD_SYMBOLIN_INET_SYMBOLOGY = "SymbolinINETSymbology";

    private static final String FIELD_DAILY_LIST_TIMESTAMP = "DailyListTimestamp";

    private static final String FIELD_RECORD_ID = "RecordID";

    /**
     * Public so callers can address the single list field of the schema from getListSchema.
     */
    public static final String FIELD_IEXSYMBOL_DIRECTORIES = "IEXSymbolDirectories";

    /**
     * Static method to generate IEXSymbolDirectorySchemaBuilder
     *
     * @return Schema
     */
    public static Schema getSchema()
    {
        // Fields are declared in the same order that setTuple writes them. setTuple finds each
        // field by name, but keeping the order aligned makes gaps easy to see.
        List<Schema.Field> fields = new ArrayList<>();

        fields.add(new Schema.Field(FIELD_RECORD_ID, CompleteDataType.forString()));
        // Only DailyListTimestamp and RecordUpdateTime come from date-time values; FirstDateListed
        // comes from a plain date. All three are timestamp fields.
        fields.add(new Schema.Field(FIELD_DAILY_LIST_TIMESTAMP, CompleteDataType.forTimestamp()));

        fields.add(new Schema.Field(FIELD_SYMBOLIN_INET_SYMBOLOGY, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_SYMBOLIN_CQS_SYMBOLOGY, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_SYMBOLIN_CMS_SYMBOLOGY, CompleteDataType.forString()));

        fields.add(new Schema.Field(FIELD_SECURITY_NAME, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_COMPANY_NAME, CompleteDataType.forString()));
        // TestIssue is a string field because setTuple fills it from an enum through
        // setStringWithEnum. The same holds for the issue type fields, FinancialStatus, the
        // when-issued, when-distributed, IPO, LULD tier, leveraged and inverse ETP flags.
        fields.add(new Schema.Field(FIELD_TEST_ISSUE, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_ISSUE_DESCRIPTION, CompleteDataType.forString()));

        fields.add(new Schema.Field(FIELD_ISSUE_TYPE, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_ISSUE_SUB_TYPE, CompleteDataType.forString()));
        // SICCode is a string, not a number, because setTuple copies it with plain setString.
        fields.add(new Schema.Field(FIELD_SIC_CODE, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_TRANSFER_AGENT, CompleteDataType.forString()));

        fields.add(new Schema.Field(FIELD_FINANCIAL_STATUS, CompleteDataType.forString()));
        // The round lot size and both closing prices are doubles, matching the setDouble calls in
        // setTuple.
        fields.add(new Schema.Field(FIELD_ROUND_LOT_SIZE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_PREVIOUS_OFFICIAL_CLOSING_PRICE, CompleteDataType.forDouble()));
        fields.add(new Schema.Field(FIELD_ADJUSTED_PREVIOUS_OFFICIAL_CLOSING_PRICE, CompleteDataType.forDouble()));

        fields.add(new Schema.Field(FIELD_WHEN_ISSUED_FLAG, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_WHEN_DISTRIBUTED_FLAG, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_IPO_FLAG, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_FIRST_DATE_LISTED, CompleteDataType.forTimestamp()));

        fields.add(new Schema.Field(FIELD_LULD_TIER_INDICATOR, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_COUNTRYOF_INCORPORATION, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_LEVERAGED_ETP_FLAG, CompleteDataType.forString()));
        // The leveraged ETP ratio is a double, while the leveraged ETP flag beside it is an
        // enum-derived string.
        fields.add(new Schema.Field(FIELD_LEVERAGED_ETP_RATIO, CompleteDataType.forDouble()));

        fields.add(new Schema.Field(FIELD_INVERSE_ETP_FLAG, CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_RECORD_UPDATE_TIME, CompleteDataType.forTimestamp()));

        // Returns the element schema under the singular name; getListSchema wraps this result.
        return new Schema(SCHEMA_IEX_SYMBOL_DIRECTORY_SCHEMA, fields);
    }

    /**
     * Static method to generate IEXSymbolDirectoryBuilderSchema
     *
     * @return Schema
     */
    public static Schema getListSchema()
    {
        // A new element schema is built on every call; nothing is cached.
        Schema symbolDirectorySchema = getSchema();
        // The list schema has one field whose type is a list of tuples of the symbol-directory
        // schema.
        Schema.Field[] schemaFields = new Schema.Field[]{
                new Schema.Field(FIELD_IEXSYMBOL_DIRECTORIES,
                        CompleteDataType.forList(CompleteDataType.forTuple(symbolDirectorySchema)))};

        return new Schema(SCHEMA_IEX_SYMBOL_DIRECTORIES_SCHEMA, schemaFields);
    }

    /**
     * Getting method Tuple from IEXSymbolDirectorySchemaBuilder value objects
     *
     * @param tuple
     * @param data
     * @throws TupleException
     */
    public static void setTuple(Tuple tuple, IEXSymbolDirectory data) throws TupleException
    {

        // Precondition: tuple must contain every field from getSchema with matching types. A
        // TupleException from any write propagates out uncaught, and fields written before it stay
        // set.
        Util.setString(tuple, FIELD_RECORD_ID, data.getRecordId());

        // Date-time value, written with the LocalDateTime variant of the timestamp setter.
        Util.setTimestampFromLocalDateTime(tuple, FIELD_DAILY_LIST_TIMESTAMP, data.getDailyListTimestamp());

        Util.setString(tuple, FIELD_SYMBOLIN_INET_SYMBOLOGY, data.getSymbolInINETSymbology());
        Util.setString(tuple, FIELD_SYMBOLIN_CQS_SYMBOLOGY, data.getSymbolInCQSSymbology());
        Util.setString(tuple, FIELD_SYMBOLIN_CMS_SYMBOLOGY, data.getSymbolInCMSSymbology());

        Util.setString(tuple, FIELD_SECURITY_NAME, data.getSecurityName());
        Util.setString(tuple, FIELD_COMPANY_NAME, data.getCompanyName());
        // TestIssue is read as an enum and stored as a string through the enum-aware setter.
        Util.setStringWithEnum(tuple, FIELD_TEST_ISSUE, data.getTestIssue());
        Util.setString(tuple, FIELD_ISSUE_DESCRIPTION, data.getIssueDescription());

        Util.setStringWithEnum(tuple, FIELD_ISSUE_TYPE, data.getIssueType());
        Util.setStringWithEnum(tuple, FIELD_ISSUE_SUB_TYPE, data.getIssueSubType());
        // SicCode and TransferAgent are plain strings, so they need no enum conversion.
        Util.setString(tuple, FIELD_SIC_CODE, data.getSicCode());
        Util.setString(tuple, FIELD_TRANSFER_AGENT, data.getTransferAgent());

        Util.setStringWithEnum(tuple, FIELD_FINANCIAL_STATUS, data.getFinancialStatus());
        // Sizes and prices go through setDouble to match the double fields in getSchema.
        Util.setDouble(tuple, FIELD_ROUND_LOT_SIZE, data.getRoundLotSize());
        Util.setDouble(tuple, FIELD_PREVIOUS_OFFICIAL_CLOSING_PRICE, data.getPreviousOfficialClosingPrice());
        Util.setDouble(tuple, FIELD_ADJUSTED_PREVIOUS_OFFICIAL_CLOSING_PRICE,
                data.getAdjustedPreviousOfficialClosingPrice());

        Util.setStringWithEnum(tuple, FIELD_WHEN_ISSUED_FLAG, data.getWhenIssuedFlag());
        Util.setStringWithEnum(tuple, FIELD_WHEN_DISTRIBUTED_FLAG, data.getWhenDistributedFlag());
        Util.setStringWithEnum(tuple, FIELD_IPO_FLAG, data.getIpoFlag());
        // FirstDateListed is a calendar date, so it uses the LocalDate variant rather than the
        // LocalDateTime one.
        Util.setTimestampFromLocalDate(tuple, FIELD_FIRST_DATE_LISTED, data.getFirstDateListed());

        Util.setStringWithEnum(tuple, FIELD_LULD_TIER_INDICATOR, data.getLuldTierIndicator());
        // CountryOfIncorporation is the one plain string in this group of enum-valued flags.
        Util.setString(tuple, FIELD_COUNTRYOF_INCORPORATION, data.getCountryOfIncorporation());
        Util.setStringWithEnum(tuple, FIELD_LEVERAGED_ETP_FLAG, data.getLeveragedETPFlag());
        Util.setDouble(tuple, FIELD_LEVERAGED_ETP_RATIO, data.getLeveragedETPRatio());

        Util.setStringWithEnum(tuple, FIELD_INVERSE_ETP_FLAG, data.getInverseETPFlag());
        // The final date-time field is written last, in the same position it has in getSchema.
        Util.setTimestampFromLocalDateTime(tuple, FIELD_RECORD_UPDATE_TIME, data.getRecordUpdateTime());

    }
}
