/*
 * Supplies the property descriptors for the CSV socket writer by taking the list from the writer
 * extended-base bean info and appending CSV settings, all on the CSV tab. Those settings cover the
 * character set choice, capture transform strategy, field delimiter, quote character, null value
 * representation and string quote option. The writer class keeps each of these values as a string
 * in its data transformer settings map, converting to and from enums and booleans in its
 * accessors.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.CSVDataTransformer;
import com.melnodor.sb.operator.internal.SharedPropertyNames;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Object that contains the UI settings for the CSV socket writer class
 */
public class BiDirectionalCSVSocketWriterBeanInfo extends BiDirectionalSocketWriterExtendedBaseBeanInfo {

	// Shared property names from CSVReader
	private static final SharedPropertyNames.CSVReader names = new SharedPropertyNames.CSVReader();
	
	/**
	 * The delimiter and quote character names come from the shared CSV reader name set rather than
	 * literals, so the writer's accessors have to line up with those shared names. The remaining
	 * constants are plain literal names.
	 */
	public static final String 
		DELIMITER_PROPERTY_NAME = names.Delimiter.name,
		QUOTE_CHAR_PROPERTY_NAME = names.QuoteChar.name,
	    NULL_VALUE_REPRESENTATION_PROPERTY_NAME = "NullValueRepresentation",
	    INCOMPLETE_RECORDS_MODE_PROPERTY_NAME = "incompleteRecordsMode",
	    DISCARD_EMPTY_RECORDS_PROPERTY_NAME = "DiscardEmptyRecords",
	    LOG_WARN_FOR_INCOMPLETE_PROPERTY_NAME = "logWarningForIncomplete",
	    LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME = "lenientTimestampParsing";

	
	@Override
	protected String getTabName()
	{
		return "CSV";
	}
	
	@Override
	protected Class<?> getPropertyClass()
	{
		return BiDirectionalCSVSocketWriter.class;
	}
	
	/**
	 * Initialzie property descriptors specific to this class.  
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
	
		SBPropertyDescriptor[] pds = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(pds);
		// The list is copied into an ArrayList because Arrays.asList is fixed-size. A null array
		// from the superclass would fail here with a NullPointerException.
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		
		try
		{
			// The writer reads UseDefaultCharset with Util.isTrueString, and its
			// shouldEnableCharset returns the opposite, so Charset is flagged for enabling only
			// when this setting is off.
			propList.add(createUseDefaultCharsetPropertyDesc(null, getPropertyClass())
					.setUIHints(UIHints.create().setTab(getTabName())));
			
			propList.add(createCharsetPropertyDesc(null, "Character set encoding that should be used to read from the input socket", getPropertyClass())
					.setUIHints(UIHints.create().setTab(getTabName())));
			
	        // Add the capture transform strategy so NEST or FLATTEN can be set for this adapter
		    propList.add(new JavaEnumPropertyDescriptor("CaptureTransformStrategy", getPropertyClass(), 
	                CaptureTransformStrategy.class, CaptureTransformStrategy.FLATTEN, CaptureTransformStrategy.NEST)
	        .optional().displayName("Capture Transform Strategy").description(
	            "The strategy to use when transforming capture fields for this operator")
	        .setUIHints(UIHints.create().setTab(getTabName())));
		    
	        // Set all the properties associated with writing to a CSV
		    propList.add(new SBPropertyDescriptor(DELIMITER_PROPERTY_NAME, getPropertyClass()).displayName("Field Delimiter")
		            .description("The delimiter used to separate tokens. Enter control characters as &&&#ddd; where ddd is the character's ASCII value, e.g., &&&#9; for tab")
		            .setUIHints(UIHints.create().setTab(getTabName())));
		     propList.add(new SBPropertyDescriptor(QUOTE_CHAR_PROPERTY_NAME, getPropertyClass()).
		    		    	optional()
		            .displayName("String Quote Character").description("Quote character to delimit string constants")
		            .setUIHints(UIHints.create().setTab(getTabName())));

		      // Delimiter and NullValueRepresentation are not marked optional, unlike the quote
		      // character and the string quote option.
		      propList.add(new SBPropertyDescriptor(NULL_VALUE_REPRESENTATION_PROPERTY_NAME, getPropertyClass())
		            .displayName("Null Value Representation").description("String to write when a field is null")
		            .setUIHints(UIHints.create().setTab(getTabName())));
		      // The writer stores this setting as AlwaysQuote, NeverQuote or QuoteIfNecessary and
		      // reads any other stored string back as ALWAYS_QUOTE. For example, a stored
		      // QuoteIfNecessary becomes QUOTE_IF_NECESSARY, while an unrecognised value becomes
		      // ALWAYS_QUOTE.
		      propList.add(new JavaEnumPropertyDescriptor("StringQuote", getPropertyClass(), 
		    		  CSVDataTransformer.StringQuoteOptionEnum.class).displayName("String Quote Option")
					   .description("Determines when string fields are quoted")
					   .optional()
				      .setUIHints(UIHints.create().setTab(getTabName())));

		}
		catch(IntrospectionException e)
		{
			System.err.println("Failed to create property descriptors");
			e.printStackTrace();
			// On failure the stack trace goes to standard error and null is returned instead of a
			// partial array.
			return null;
		}
		return propList.toArray(new SBPropertyDescriptor[0]);
	}
	
}
