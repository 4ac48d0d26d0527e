/*
 * Turns each FTL advisory message into a flat array of name and value strings and sends it on the
 * status port as an Advisory status. Each optional field gets its own try block, so a failed read
 * drops only that field. The full message text is appended after the optional fields.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.adapter.common.status.StatusPort;
import com.tibco.ftl.EventQueue;
import com.tibco.ftl.FTLException;
import com.tibco.ftl.Message;
import com.tibco.ftl.SubscriberListener;
import com.tibco.ftl.TibDateTime;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class AdvisoryListener implements SubscriberListener
{
	private final StatusPort statusPort;

	public AdvisoryListener(final StatusPort statusPort, final Logger logger) 
	{
		this.statusPort = statusPort;
	}

	@Override
	public void messagesReceived(final List<Message> messages, final EventQueue eventQueue) 
	{
		for (Message message : messages) 
		{
			// Pairs go in key then value, so a message with name and severity set gives name, its
			// value, severity, its value, then the optional fields that follow.
			List<String> info = new ArrayList<String>();
			
			try 
			{
				if (message.isFieldSet("name")) {
					info.add("name");
					info.add(message.getString("name"));
				}
			} catch (FTLException fe) {}
			
			try 
			{
				if (message.isFieldSet("severity")) {
					info.add("severity");
					info.add(message.getString("severity"));
				}
			} catch (FTLException fe) {}
			
			try 
			{
				if (message.isFieldSet("reason")) {
					info.add("reason");
					info.add(message.getString("reason"));
				}
			} catch (FTLException fe) {}
			
			
			// All Group specific fields are contained within this block.
			try
			{
				if (message.isFieldSet("module")) 
				{
					info.add("module");
					info.add(message.getString("module"));
					
					String module = message.getString("module");
					// Group and ordinal are read only when the module is GROUP, ignoring case. If
					// a later read throws, the module pair already added stays in the array.
					if (module.equalsIgnoreCase("GROUP")) 
					{
						if (message.isFieldSet("group")) 
						{
							info.add("group");
							info.add(message.getString("group"));
						}
						if (message.isFieldSet("ordinal")) 
						{
							info.add("ordinal");
							info.add(String.valueOf((message.getLong("ordinal"))));
						}
					}
				}
			} catch (FTLException fe) {}
			
			
			try
			{
				if (message.isFieldSet("timestamp"))
				{
					info.add("timestamp");
					TibDateTime tdt = message.getDateTime("timestamp");
					info.add(tdt.toString());
				}
			} catch (FTLException fe) {}
			
			info.add("FullAdvisoryMessage");
			info.add(message.toString());
			
			statusPort.onStatus(Constants.STATUS_TYPE_ADVISORY, info.toArray(new String[0]));
		}
	}

}
