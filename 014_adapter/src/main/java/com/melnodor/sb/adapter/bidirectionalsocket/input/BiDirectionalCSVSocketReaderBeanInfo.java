/*
 * Builds the property descriptors that expose the CSV socket reader's options for editing. It
 * copies the base class's descriptors and appends charset, capture strategy, delimiter, quote,
 * timestamp and incomplete-record options, each placed on the tab from getTabName. The literal
 * names line up with getter and setter pairs on the class from getPropertyClass, for example
 * "DiscardEmptyRecords" with isDiscardEmptyRecords and setDiscardEmptyRecords. If any descriptor
 * fails to build, the method returns null instead of an array.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.input;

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

public class BiDirectionalCSVSocketReaderBeanInfo extends
		BiDirectionalSocketReaderExtendedBaseBeanInfo {

	/**
	 * A single shared instance supplies the delimiter, quote and timestamp format names used
	 * below; the remaining names are literal strings.
	 */
	private static final SharedPropertyNames.CSVReader names = new SharedPropertyNames.CSVReader();

	public static final String DELIMITER_PROPERTY_NAME = names.Delimiter.name;
	public static final String QUOTE_CHAR_PROPERTY_NAME = names.QuoteChar.name;
	public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = names.TimestampFormat.name;
	/**
	 * Each of these literal names matches an accessor pair on the CSV reader, such as
	 * "incompleteRecordsMode" with getIncompleteRecordsMode and setIncompleteRecordsMode, so a
	 * rename has to change both sides together.
	 */
	public static final String INCOMPLETE_RECORDS_MODE_PROPERTY_NAME = "incompleteRecordsMode";
	public static final String DISCARD_EMPTY_RECORDS_PROPERTY_NAME = "DiscardEmptyRecords";
	public static final String LOG_WARN_FOR_INCOMPLETE_PROPERTY_NAME = "logWarningForIncomplete";
	public static final String LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME = "lenientTimestampParsing";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {

		SBPropertyDescriptor propertyDescriptors[] = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(propertyDescriptors);
		// Copied into an ArrayList because the list view from Arrays.asList is fixed-size and
		// would reject add.
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);

		/* CSV stuff */
		try {
			// The order of these adds is the order in which the descriptors appear in the returned
			// array, after the inherited ones.
			propList.add(createUseDefaultCharsetPropertyDesc(null, getPropertyClass())
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(createCharsetPropertyDesc(null,
					"Character set encoding that should be used to read from the input socket",
					getPropertyClass())
					.setUIHints(UIHints.create().setTab(getTabName())));

			// The explicit array lists FLATTEN and NEST, the two values the reader's getter and
			// setter map to "Flatten" and "Nest".
			propList.add(new JavaEnumPropertyDescriptor("CaptureTransformStrategy",
					getPropertyClass(), CaptureTransformStrategy.class, new CaptureTransformStrategy[] {
							CaptureTransformStrategy.FLATTEN,
							CaptureTransformStrategy.NEST }).optional()
							.displayName("Capture Transform Strategy")
							.description(
									"The strategy to use when transforming capture fields for this operator")
					.setUIHints(UIHints.create().setTab(getTabName())));

			// Unlike the other descriptors built directly in this method, the delimiter is not
			// marked optional.
			propList.add(new SBPropertyDescriptor(DELIMITER_PROPERTY_NAME, getPropertyClass())
					.displayName("Field Delimiter")
					.description(
							"The delimiter used to separate tokens. "
									+ "Enter control characters as &&&#ddd; where ddd is "
									+ "the character's ASCII value, e.g., &&&#9; for tab")
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(new SBPropertyDescriptor(QUOTE_CHAR_PROPERTY_NAME, getPropertyClass())
					.optional()
					.displayName("String Quote Character")
					.description(
							"Quote character to delimit string constants")
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(new SBPropertyDescriptor(TIMESTAMP_FORMAT_PROPERTY_NAME,
					getPropertyClass())
					.optional()
					.displayName("Timestamp Format")
					.description(
							"The string format used to represent timestamp values")
					.setUIHints(UIHints.create().setTab(getTabName())));

			// The leading spaces indent this label under Timestamp Format; the two options under
			// Incomplete Records are indented the same way.
			propList.add(new SBPropertyDescriptor(LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME,
					getPropertyClass())
					.optional()
					.displayName("    Lenient Parsing")
					.description(
							"Attempt to parse timestamp values that do not conform to the specified format?")
					.setUIHints(UIHints.create().setTab(getTabName())));

			// No constant array is passed here, unlike the capture strategy descriptor; the reader
			// stores DISCARD as "Discard" and any other mode as "PopulateWithNulls".
			propList.add(new JavaEnumPropertyDescriptor(INCOMPLETE_RECORDS_MODE_PROPERTY_NAME,
					getPropertyClass(), CSVDataTransformer.IncompleteRecordsMode.class)
					.optional()
					.displayName("Incomplete Records")
					.description(
							"Should records with less than the required number of fields be discarded or processed with null values")
					.setUIHints(UIHints.create().setTab(getTabName())));

			// The reader's shouldEnableDiscardEmptyRecords links this option to the mode above and
			// enables it only when the mode is not DISCARD.
			propList.add(new SBPropertyDescriptor(DISCARD_EMPTY_RECORDS_PROPERTY_NAME,
					getPropertyClass())
					.optional()
					.displayName("        Discard Empty Records")
					.description(
							"Should empty records be discarded or should a tuple with all null fields be sent?")
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(new SBPropertyDescriptor(LOG_WARN_FOR_INCOMPLETE_PROPERTY_NAME,
					getPropertyClass())
					.optional()
					.displayName("        Log Warning")
					.description(
							"Specifies if a warning should be logged when incomplete record entries are encountered")
					.setUIHints(UIHints.create().setTab(getTabName())));
		} catch (IntrospectionException e) {
			System.err.println("Failed to create property descriptors");
			e.printStackTrace();
			// Callers receive null here, not a partial list, even when the inherited descriptors
			// were built successfully.
			return null;
		}

		// Passing an empty array lets toArray allocate a result of the right size and element
		// type.
		return propList.toArray(new SBPropertyDescriptor[] {});
	}

	@Override
	protected Class<?> getPropertyClass() {
		return BiDirectionalCSVSocketReader.class;
	}

	@Override
	protected String getTabName() {
		return "CSV";
	}
}
