/*
 * Represents a command's message body as a list of AVPs, reusing AVP behaviour the way a grouped
 * AVP would. Lookups scan the list by vendor and code, the schema is built lazily from visible
 * AVPs and cached, and toString prints each AVP with its repetition.
 */
package com.melnodor.sb.adapter.diameter.dictionary;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * Command message body, handled like a grouped AVP
 */
public class CommandAVP extends AVP {
	/**
	 * Order of this list drives both the schema field order and the lookup order.
	 */
	protected final List<AVP> avps;
	protected Schema schema;

	public CommandAVP(List<AVP> avps) {
		this.avps = avps;
	}
	
	@Override
	public List<AVP> getAVPs() {
		return avps;
	}
	
	@Override
	/**
	 * Equiv to Grouped AVP lookup
	 */
	public AVP getAVP(Integer vendorId, int code) {
		// Linear scan; the first AVP matching both vendor and code wins, and a null vendorId only
		// matches AVPs without a vendor.
		for (AVP avp: getAVPs()) {
			if (avp.matchesVendorId(vendorId) && avp.getCode() == code) {
				return avp;
			}
		}
		
		return null;
	}
	
	public Schema getSchema() {
		// Built once and cached, so AVPs hidden or added after the first call are not reflected in
		// the schema.
		if (schema == null) {
			List<Field> avpFields = new ArrayList<>();
			for (AVP avp: avps) {
				if (!avp.isHidden()) {
					avpFields.add(avp.getSchemaField(avp.getRepetition()));
				}
			}
			schema = new Schema("", avpFields);
		}
		return schema;
	}
	
	public String toString(int level) {
		StringBuilder output = new StringBuilder();
		for (AVP avp: avps) {
			// Every AVP here needs a repetition, since toString is called on it without a null
			// check.
			output.append(avp.toString(level, avp.getRepetition().toString()));
			output.append("\n");
		}
		
		return output.toString();
	}
	
	@Override
	public String toString() {
		return toString(1);
	}

}
