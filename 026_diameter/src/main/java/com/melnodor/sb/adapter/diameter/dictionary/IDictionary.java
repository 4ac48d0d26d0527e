/*
 * Declares what a Diameter dictionary offers: it is loaded from a file and then resolves schemas
 * and commands by application id and command code, and AVPs by code or name with or without a
 * vendor id. It also hands out the message header, parser and composer tied to it.
 */
package com.melnodor.sb.adapter.diameter.dictionary;

import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.diameter.avp.MessageComposer;
import com.melnodor.sb.adapter.diameter.avp.MessageParser;
import com.melnodor.sb.adapter.diameter.avp.MsgHeader;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDictionary {

	public void loadDictionary(File dictionary) throws Exception;

	public Schema getSchema(long appId, int cmd);

	public Schema getBaseMsgSchema(long appId, int cmd);

	public Command getCommand(long appId, int cmd);

	public Command getCommand(String appId, String cmd);

	public AVP getAvp(Integer vendorId, int code);

	public AVP getAvp(int code);

	public AVP getAvp(Integer vendorId, String name);

	public AVP getAvp(String name);

	public Map<Long, Vendor> getVendorForApplication();

	public Set<Long> getApplicationIds();

	public Map<String, Vendor> getVendors();

	public List<Integer> getVendorIds();

	public MsgHeader getMsgHeader();

	public MessageParser getMessageParser();

	public MessageComposer getMessageComposer();
}
