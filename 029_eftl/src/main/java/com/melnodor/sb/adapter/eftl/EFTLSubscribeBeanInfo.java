/*
 * Describes the subscribe operator's configurable properties. It starts from the base class's
 * descriptors, appends the message schema property at the end, then inserts the matcher, durable
 * name, durable type, durable key and store-local message id field name in that order directly
 * after the "username" property. The durable type uses an enum descriptor built from
 * EFTLSubscribe.DurableType, so its choices are that enum's values.
 */
package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Beaninfo for the {@link EFTLSubscribe} operator.
 */
public class EFTLSubscribeBeanInfo extends EFTLPubSubBaseBeanInfo {

	public static final String MESSAGE_SCHEMA_DISPLAY_NAME = "Schema";
	public static final String MESSAGE_SCHEMA_DESCRIPTION = "The schema of the messages.";
	public static final String MESSAGE_SCHEMA_PARAMETER_NAME = "schema";
	
	public static final String MATCHER_DISPLAY_NAME = "Matcher";
	public static final String MATCHER_DESCRIPTION = "The default matcher to use when subscribing.";
	public static final String MATCHER_PARAMETER_NAME = "matcher";

	public static final String DURABLE_NAME_DISPLAY_NAME = "Durable Name";
	public static final String DURABLE_NAME_DESCRIPTION = "The subscriptions durable name which allows the client to receive messages that were published while disconnected.";
	public static final String DURABLE_NAME_PARAMETER_NAME = "durableName";

	public static final String DURABLE_TYPE_DISPLAY_NAME = "Durable Type";
	public static final String DURABLE_TYPE_DESCRIPTION = "Use this optional property to supply a durable type to the subscribe call. If not specified the default durable type will be used.";
	public static final String DURABLE_TYPE_PARAMETER_NAME = "durableType";

	public static final String DURABLE_KEY_DISPLAY_NAME = "Durable Key";
	public static final String DURABLE_KEY_DESCRIPTION = "Use this property to supply a key field to the subscribe call when the Durable Type is of type Last Value.";
	public static final String DURABLE_KEY_PARAMETER_NAME = "durableKey";
	
	public static final String STORE_LOCAL_MESSAGE_ID_FIELD_NAME_DISPLAY_NAME = "Store Local Message Id Field Name";
	public static final String STORE_LOCAL_MESSAGE_ID_FIELD_NAME_DESCRIPTION = "The field name for store local message id in the output tuple. If not specified, the id will not be included.";
	public static final String STORE_LOCAL_MESSAGE_ID_FIELD_NAME_PARAMETER_NAME = "storeLocalMessageIdFieldName";


	public EFTLSubscribeBeanInfo() {
		super();
	}

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

		List<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));
		p.add(new SBPropertyDescriptor(MESSAGE_SCHEMA_PARAMETER_NAME, getPropertyClass()).displayName(MESSAGE_SCHEMA_DISPLAY_NAME).description(MESSAGE_SCHEMA_DESCRIPTION));

		SBPropertyDescriptor messageKeyProperty = null;

		// Finds the "username" descriptor to anchor the subscribe-specific properties after it.
		for (SBPropertyDescriptor pd : p) {
			if (pd.getName().equals("username")) {
				messageKeyProperty = pd;
				break;
			}
		}

		// Each offset is recomputed from username's index, which does not move because every
		// insertion lands after it, giving positions +1 to +5 in order; if no username descriptor
		// exists, indexOf returns -1 and the five properties go to positions 0 to 4.
		p.add(p.indexOf(messageKeyProperty) + 1, new SBPropertyDescriptor(
						MATCHER_PARAMETER_NAME, getPropertyClass())
						.displayName(MATCHER_DISPLAY_NAME)
						.description(MATCHER_DESCRIPTION).optional());

		p.add(p.indexOf(messageKeyProperty) + 2, new SBPropertyDescriptor(
						DURABLE_NAME_PARAMETER_NAME, getPropertyClass())
						.displayName(DURABLE_NAME_DISPLAY_NAME)
						.description(DURABLE_NAME_DESCRIPTION).optional());

		// An enum descriptor lets the property be chosen from the DurableType values, shown by
		// their display strings.
		p.add(p.indexOf(messageKeyProperty) + 3, new JavaEnumPropertyDescriptor(
						DURABLE_TYPE_PARAMETER_NAME, getPropertyClass(), EFTLSubscribe.DurableType.class)
						.displayName(DURABLE_TYPE_DISPLAY_NAME)
						.description(DURABLE_TYPE_DESCRIPTION).optional());

		p.add(p.indexOf(messageKeyProperty) + 4, new SBPropertyDescriptor(
						DURABLE_KEY_PARAMETER_NAME, getPropertyClass())
						.displayName(DURABLE_KEY_DISPLAY_NAME)
						.description(DURABLE_KEY_DESCRIPTION).optional());

		p.add(p.indexOf(messageKeyProperty) + 5, new SBPropertyDescriptor(
				STORE_LOCAL_MESSAGE_ID_FIELD_NAME_PARAMETER_NAME, getPropertyClass())
				.displayName(STORE_LOCAL_MESSAGE_ID_FIELD_NAME_DISPLAY_NAME)
				.description(STORE_LOCAL_MESSAGE_ID_FIELD_NAME_DESCRIPTION).optional());
		
		// A zero-length array argument lets toArray allocate an array of the right size.
		return p.toArray(new SBPropertyDescriptor[0]);
	}

	@Override
	protected Class<?> getPropertyClass() {
		return EFTLSubscribe.class;
	}
}
