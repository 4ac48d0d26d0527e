/*
 * Converts between the single integer report field of an MQ message and a StreamBase tuple of
 * booleans grouped by report kind, in both directions. createSchema describes the full layout: an
 * int Value, four nested Basic/Data/FullData tuples, and seven top-level option flags.
 * populateTuple reads msg.report and decodes each bit group into the "Report" sub-tuple of an
 * incoming tuple. populateMessage goes the other way: it picks one value per group and ORs the
 * groups into msg.report. Both directions check each field through the tuple's own schema, so a
 * tuple may carry only part of the layout.
 */
package com.melnodor.sb.adapter.ibmwebspheremq.schema;

import com.ibm.mq.MQMessage;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * Handles converting the MQ message report options to and from StreamBase fields
 * 
 */
public class ReportSchemaHelper
{

	/**
	 * Field names shared by createSchema, populateTuple and populateMessage; renaming one changes
	 * the schema and both conversions together.
	 */
	public static final String FIELD_NAME_VALUE = "Value";
	public static final String FIELD_NAME_EXCEPTION = "Exception";
	public static final String FIELD_NAME_EXPIRATION = "Expiration";
	public static final String FIELD_NAME_COA = "COA";
	public static final String FIELD_NAME_COD = "COD";
	public static final String FIELD_NAME_BASIC = "Basic";
	public static final String FIELD_NAME_DATA = "Data";
	public static final String FIELD_NAME_FULL_DATA = "FullData";
	public static final String FIELD_NAME_NEW_MSG_ID = "NewMsgId";
	public static final String FIELD_NAME_PASS_MSG_ID = "PassMsgId";
	public static final String FIELD_NAME_COPY_MSG_ID_TO_CORREL_ID = "CopyMsgIdToCorrelId";
	public static final String FIELD_NAME_PASS_CORREL_ID = "PassCorrelId";
	public static final String FIELD_NAME_DEAD_LETTER_Q = "DeadLetterQ";
	public static final String FIELD_NAME_DISCARD_MSG = "DiscardMsg";
	public static final String FIELD_NAME_PASS_DISCARD_AND_EXPIRY = "PassDiscardAndExpiry";


	public ReportSchemaHelper()
	{
	}

	/**
	 * Helper method that creates, and returns, the schema to be used for report
	 * options
	 * @return the report schema
	 */
	public static Schema createSchema()
	{
		// One nested schema is reused for all four report kinds, so the Exception, Expiration, COA
		// and COD sub-tuples always have the same three boolean fields.
		Schema basicDataFullDataSchema = new Schema(null,
				new Schema.Field[] {
				new Schema.Field(FIELD_NAME_BASIC, CompleteDataType.forBoolean()),
				new Schema.Field(FIELD_NAME_DATA, CompleteDataType.forBoolean()),				
				new Schema.Field(FIELD_NAME_FULL_DATA, CompleteDataType.forBoolean()),
		
		});

		// Value carries the raw report integer, and the remaining fields are decoded views of that
		// same integer.
		return new Schema(null,
				new Schema.Field[] {
				new Schema.Field(FIELD_NAME_VALUE, CompleteDataType.forInt()),
				new Schema.Field(FIELD_NAME_EXCEPTION, CompleteDataType.forTuple(basicDataFullDataSchema)),
				new Schema.Field(FIELD_NAME_EXPIRATION, CompleteDataType.forTuple(basicDataFullDataSchema)),
				new Schema.Field(FIELD_NAME_COA, CompleteDataType.forTuple(basicDataFullDataSchema)),
				new Schema.Field(FIELD_NAME_COD, CompleteDataType.forTuple(basicDataFullDataSchema)),
				new Schema.Field(FIELD_NAME_NEW_MSG_ID, CompleteDataType.forBoolean()),
				new Schema.Field(FIELD_NAME_PASS_MSG_ID, CompleteDataType.forBoolean()),
				new Schema.Field(FIELD_NAME_COPY_MSG_ID_TO_CORREL_ID, CompleteDataType.forBoolean()),
				new Schema.Field(FIELD_NAME_PASS_CORREL_ID, CompleteDataType.forBoolean()),
				new Schema.Field(FIELD_NAME_DEAD_LETTER_Q, CompleteDataType.forBoolean()),
				new Schema.Field(FIELD_NAME_DISCARD_MSG, CompleteDataType.forBoolean()),
				new Schema.Field(FIELD_NAME_PASS_DISCARD_AND_EXPIRY, CompleteDataType.forBoolean()),				
		});
	}

	/**
	 * Helper method that sets the field on the tuple if it exists in the tuple
	 * @param tuple the tuple to set the field on
	 * @param key
	 * @param value
	 */
	public static void setField(Tuple tuple, String key, Object value)
	{
		// Delegates to MetadataSchemaHelper, so report tuples are written by the same rules as
		// metadata tuples.
		MetadataSchemaHelper.setField(tuple, key, value);

	}
	/**
	 * Populates the tuple from the message
	 * @param msg the message
	 * @param tuple the tuple from the input stream
	 */
	public static void populateTuple(MQMessage msg, Tuple tuple)
	{
		// Without a "Report" field in the incoming schema, the tuple is left unchanged and msg is
		// never read.
		if(!tuple.getSchema().hasField("Report"))
		{
			return;
		}

		try
		{
			// The sub-tuple is built from the schema the incoming stream declares for "Report",
			// not from createSchema, which is why each nested field below is checked with hasField
			// before use.
			Tuple reportTuple = tuple.getSchema()
			.getField("Report")
			.getSchema()
			.createTuple();		

			// Value receives the undecoded integer, and every flag below is derived from this same
			// local copy.
			int report = msg.report;		
			setField(reportTuple, FIELD_NAME_VALUE, report);

			if(reportTuple.getSchema().hasField(FIELD_NAME_EXCEPTION))
			{
				Tuple exception = reportTuple.getSchema().getField(FIELD_NAME_EXCEPTION)
				.getSchema().createTuple();	

				// The group is masked and compared to exact values, so at most one of Basic, Data
				// and FullData is true. For example, report 0x03000000 masks to 0x03000000 and
				// sets only Data. A masked 0, or an unmatched value such as 0x02000000, leaves all
				// three false.
				setField(exception, FIELD_NAME_BASIC, (report & 0x07000000) == 0x01000000);
				setField(exception, FIELD_NAME_DATA, (report & 0x07000000) == 0x03000000);
				setField(exception, FIELD_NAME_FULL_DATA, (report & 0x07000000) == 0x07000000);
				reportTuple.setTuple(FIELD_NAME_EXCEPTION, exception);
			}			

			if(reportTuple.getSchema().hasField(FIELD_NAME_EXPIRATION))
			{
				Tuple expiration = reportTuple.getSchema().getField(FIELD_NAME_EXPIRATION)
				.getSchema().createTuple();	

				// Same three-way decode as Exception, on mask 0x00E00000: for example, 0x00600000
				// sets only Data.
				setField(expiration, FIELD_NAME_BASIC, (report & 0x00E00000) == 0x00200000);
				setField(expiration, FIELD_NAME_DATA, (report & 0x00E00000) == 0x00600000);
				setField(expiration, FIELD_NAME_FULL_DATA, (report & 0x00E00000) == 0x00E00000);
				reportTuple.setTuple(FIELD_NAME_EXPIRATION, expiration);
			}

			if(reportTuple.getSchema().hasField(FIELD_NAME_COA))
			{
				Tuple coa = reportTuple.getSchema().getField(FIELD_NAME_COA)
				.getSchema().createTuple();	

				// The COA group sits in the 0x00000700 bits: for example, report 0x00000100 sets
				// only Basic.
				setField(coa, FIELD_NAME_BASIC, (report & 0x00000700) == 0x00000100);
				setField(coa, FIELD_NAME_DATA, (report & 0x00000700) == 0x00000300);
				setField(coa, FIELD_NAME_FULL_DATA, (report & 0x00000700) == 0x00000700);
				reportTuple.setTuple(FIELD_NAME_COA, coa);
			}

			if(reportTuple.getSchema().hasField(FIELD_NAME_COD))
			{
				Tuple cod = reportTuple.getSchema().getField(FIELD_NAME_COD)
				.getSchema().createTuple();	

				// The COD group uses 0x00003800: 0x00001800 sets Data and 0x00003800 sets
				// FullData.
				setField(cod, FIELD_NAME_BASIC, (report & 0x00003800) == 0x00000800);
				setField(cod, FIELD_NAME_DATA, (report & 0x00003800) == 0x00001800);
				setField(cod, FIELD_NAME_FULL_DATA, (report & 0x00003800) == 0x00003800);
				reportTuple.setTuple(FIELD_NAME_COD, cod);
			}

			//Options
			setField(reportTuple, FIELD_NAME_NEW_MSG_ID, (report & 0x00000080) == 0);
			// PassMsgId is true exactly when bit 0x80 is set, so it is always the opposite of
			// NewMsgId. The 0x40 pair below works the same way.
			setField(reportTuple, FIELD_NAME_PASS_MSG_ID, (report & 0x00000080) == 0x00000080);

			setField(reportTuple, FIELD_NAME_COPY_MSG_ID_TO_CORREL_ID, (report & 0x00000040) == 0);
			setField(reportTuple, FIELD_NAME_PASS_CORREL_ID, (report & 0x00000040) == 0x00000040);

			// Two bits give three named choices. Both clear gives DeadLetterQ, only 0x08000000
			// gives DiscardMsg, and only 0x00004000 gives PassDiscardAndExpiry. With both bits
			// set, all three are false.
			setField(reportTuple, FIELD_NAME_DEAD_LETTER_Q, (report & 0x08004000) == 0);
			setField(reportTuple, FIELD_NAME_DISCARD_MSG,(report & 0x08004000) == 0x08000000);
			setField(reportTuple, FIELD_NAME_PASS_DISCARD_AND_EXPIRY, (report & 0x08004000) == 0x00004000);


			// The sub-tuple is attached only after all its fields are filled, so a failure midway
			// leaves the outer tuple's Report field as it was.
			tuple.setTuple("Report", reportTuple);		

		}
		catch (TupleException e)
		{
			// Tuple errors are printed and swallowed, so the caller gets no signal that decoding
			// stopped.
			e.printStackTrace();
		}

	}
	/**
	 * Checks to see if a sub-tuple has a value.  This check is needed within
	 * nested tuples because the top level tuple may not have the field but
	 * would be non-null because the subtuple is non-null.
	 * @param tuple tuple to check
	 * @param fieldName field to check on the tuple
	 */
	public static boolean hasValue(Tuple tuple, String fieldName)
	{
		try 
		{
			// hasField is checked first, so a schema lacking the field yields false instead of a
			// lookup error; any other TupleException also yields false.
			return tuple.getSchema().hasField(fieldName) && !tuple.isNull(fieldName);
		} catch (TupleException e) 
		{			
			return false;
		}		
	}    


	/** Populate the message with data from the supplied Tuple.
	 * 
	 * @param tuple Input tuple containing data.
	 * @param msg Output message to set data on.
	 * @throws Exception If there is an unsupported type on the input tuple.
	 */
	public static void populateMessage(Tuple tuple, MQMessage msg) throws Exception 
	{
		// Unlike populateTuple, tuple here is the report tuple itself, with Exception, COA and the
		// option flags at its top level. Its Value field is never read. Each group whose fields
		// are absent, null or all false contributes 0.
		int report = 0;
		int exception = 0;
		int expiration = 0;		
		int coa = 0;
		int cod = 0;
		int msgId = 0;
		int correlId = 0;
		int discard = 0;

		if(hasValue(tuple, FIELD_NAME_EXCEPTION))
		{			
			Tuple eTuple = tuple.getTuple(FIELD_NAME_EXCEPTION);
			// When more than one flag is true, the first in the order Basic, Data, FullData wins:
			// Basic and FullData both true encodes as 0x01000000.
			if(hasValue(eTuple, FIELD_NAME_BASIC) && eTuple.getBoolean(FIELD_NAME_BASIC))
			{
				exception = 0x01000000;
			}
			else if(hasValue(eTuple, FIELD_NAME_DATA) && eTuple.getBoolean(FIELD_NAME_DATA))
			{
				exception = 0x03000000;
			}			
			else if(hasValue(eTuple, FIELD_NAME_FULL_DATA) && eTuple.getBoolean(FIELD_NAME_FULL_DATA))
			{
				exception = 0x07000000;
			}			
		}
		
		// Same Basic-first priority as Exception, producing one of the three Expiration values or
		// 0.
		if(hasValue(tuple, FIELD_NAME_EXPIRATION))
		{			
			Tuple eTuple = tuple.getTuple(FIELD_NAME_EXPIRATION);
			if(hasValue(eTuple, FIELD_NAME_BASIC) && eTuple.getBoolean(FIELD_NAME_BASIC))
			{
				expiration = 0x00200000;
			}
			else if(hasValue(eTuple, FIELD_NAME_DATA) && eTuple.getBoolean(FIELD_NAME_DATA))
			{
				expiration = 0x00600000;
			}			
			else if(hasValue(eTuple, FIELD_NAME_FULL_DATA) && eTuple.getBoolean(FIELD_NAME_FULL_DATA))
			{
				expiration = 0x00E00000;
			}			
		}
		
		// Same priority rule for COA, within the 0x00000700 bits.
		if(hasValue(tuple, FIELD_NAME_COA))
		{			
			Tuple eTuple = tuple.getTuple(FIELD_NAME_COA);
			if(hasValue(eTuple, FIELD_NAME_BASIC) && eTuple.getBoolean(FIELD_NAME_BASIC))
			{
				coa = 0x00000100;
			}
			else if(hasValue(eTuple, FIELD_NAME_DATA) && eTuple.getBoolean(FIELD_NAME_DATA))
			{
				coa = 0x00000300;
			}			
			else if(hasValue(eTuple, FIELD_NAME_FULL_DATA) && eTuple.getBoolean(FIELD_NAME_FULL_DATA))
			{
				coa = 0x00000700;
			}			
		}
		
		// Same priority rule for COD, within the 0x00003800 bits.
		if(hasValue(tuple, FIELD_NAME_COD))
		{			
			Tuple eTuple = tuple.getTuple(FIELD_NAME_COD);
			if(hasValue(eTuple, FIELD_NAME_BASIC) && eTuple.getBoolean(FIELD_NAME_BASIC))
			{
				cod = 0x00000800;
			}
			else if(hasValue(eTuple, FIELD_NAME_DATA) && eTuple.getBoolean(FIELD_NAME_DATA))
			{
				cod = 0x00001800;
			}			
			else if(hasValue(eTuple, FIELD_NAME_FULL_DATA) && eTuple.getBoolean(FIELD_NAME_FULL_DATA))
			{
				cod = 0x00003800;
			}			
		}
		
		//options part 1
		if(hasValue(tuple, FIELD_NAME_NEW_MSG_ID) && tuple.getBoolean(FIELD_NAME_NEW_MSG_ID))
		{
			// NewMsgId true keeps 0, the same as when neither flag is set, but it also stops
			// PassMsgId from being consulted.
			msgId = 0;
		}
		else if(hasValue(tuple, FIELD_NAME_PASS_MSG_ID) && tuple.getBoolean(FIELD_NAME_PASS_MSG_ID))
		{
			msgId = 0x00000080;
		}			
		
		// CopyMsgIdToCorrelId outranks PassCorrelId in the same way, so both true encodes as 0.
		if(hasValue(tuple, FIELD_NAME_COPY_MSG_ID_TO_CORREL_ID) && tuple.getBoolean(FIELD_NAME_COPY_MSG_ID_TO_CORREL_ID))
		{
			correlId = 0;
		}
		else if(hasValue(tuple, FIELD_NAME_PASS_CORREL_ID) && tuple.getBoolean(FIELD_NAME_PASS_CORREL_ID))
		{
			correlId = 0x00000040;
		}				
		
		// DeadLetterQ outranks DiscardMsg, which outranks PassDiscardAndExpiry, so encoding never
		// sets both 0x08000000 and 0x00004000.
		if(hasValue(tuple, FIELD_NAME_DEAD_LETTER_Q) && tuple.getBoolean(FIELD_NAME_DEAD_LETTER_Q))
		{
			discard = 0;
		}
		else if(hasValue(tuple, FIELD_NAME_DISCARD_MSG) && tuple.getBoolean(FIELD_NAME_DISCARD_MSG))
		{
			discard = 0x08000000;
		}	
		else if(hasValue(tuple, FIELD_NAME_PASS_DISCARD_AND_EXPIRY) && tuple.getBoolean(FIELD_NAME_PASS_DISCARD_AND_EXPIRY))
		{
			discard = 0x00004000;
		}
		
		

		// All groups occupy disjoint bits, so ORing them simply combines them. For example,
		// Exception Data (0x03000000), COA Basic (0x00000100) and PassMsgId (0x80) give
		// 0x03000180.
		report = exception | expiration | coa | cod | msgId | correlId | discard;
		// Any report value already on msg is replaced, not merged.
		msg.report = report;
	}
}
