/*
 * Describes the JSON writer's properties to the property editor. It takes the descriptors built by
 * the base bean info and appends four optional ones for the JSON settings, all placed on the tab
 * named by getTabName. Each descriptor name matches a getter/setter pair on
 * BiDirectionalJSONSocketWriter; for example, "IncludeNullValues" pairs with getIncludeNullValues
 * and setIncludeNullValues.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.adapter.bidirectionalsocket.transform.JSONDataTransformer;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BiDirectionalJSONSocketWriterBeanInfo extends
		BiDirectionalSocketWriterExtendedBaseBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		// Copied into an ArrayList because the list returned by Arrays.asList has a fixed size and
		// would throw on add.
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(
				props);
		try {
			propList.add(new SBPropertyDescriptor(
					"IncludeNullValues",
					getPropertyClass()).optional()
					.displayName("Include Null Values")
					.description("Include fields that contain null values.")
					.setUIHints(UIHints.create().setTab(getTabName())));

			// Built from the enum class, so the choices offered are the constants of
			// EncodeSubTypeEnum, which the writer stores as "list" or "map".
			propList.add(new JavaEnumPropertyDescriptor(
					"EncodeSubType",
					getPropertyClass(), JSONDataTransformer.EncodeSubTypeEnum.class).optional()
					.displayName("Encode Sub Type")
					.description("The type of transformation that should be used when there are sub tuples to process.")
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(new SBPropertyDescriptor(
					"Separator", getPropertyClass())
					.optional()
					.displayName("Separator Character")
					.description(
							"The separator character used to determine the " +
							"end of a JSON value.  Hex values starting with "+
							"0x are allowed such as 0x03.")
					.setUIHints(UIHints.create().setTab(getTabName())));

			propList.add(new SBPropertyDescriptor(
					"ProcessAsHTTP",
					getPropertyClass()).optional()
					.displayName("Process as HTTP resposne").description(
							"If enabled the system will include HTTP " +
							"response headers as part of each outgoing tuple.")
					.setUIHints(UIHints.create().setTab(getTabName())));

		} catch (IntrospectionException e) {
			System.err.println("Failed to create property descriptors");
			e.printStackTrace();
			// On failure only a message and a stack trace go to standard error, and callers
			// receive null rather than even the base descriptors.
			return null;
		}
		// The array is presized, so toArray fills it directly.
		return propList.toArray(new SBPropertyDescriptor[propList.size()]);
	}

	@Override
	protected Class<?> getPropertyClass() {
		return BiDirectionalJSONSocketWriter.class;
	}

	@Override
	protected String getTabName() {
		return "JSON";
	}

}
