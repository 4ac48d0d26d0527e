package com.melnodor.sb.adapter.diameter.dictionary;

import com.melnodor.sb.adapter.diameter.DiameterCommon;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Diameter AVP
 * 
 */
public class AVP {
	/**
	 * Supported AVP data types
	 */
	public static enum DataType {
		OctetString,
		OctetStringBase64,
		OctetStringBinary,
		Integer32,
		Integer64,
		Unsigned32,
		Unsigned64,
		Float32,
		Float64,
		Address,
		Time,
		UTF8String,
		DiameterIdentity,
		DiameterURI,
		Enumerated,
		IPFilterRule,
		QoSFilterRule,
		Group
	}

	protected String name;
	/**
	 * -1 means no code. Only the protected no-argument constructor leaves it unset.
	 */
	protected int code=-1;
	/**
	 * Filled only by resolveAVPs. The key is "vendorCode-code", or just "code" without a vendor;
	 * e.g. vendor 10415 with code 628 gives "10415-628", and no vendor with code 263 gives "263".
	 */
	protected Map<String, AVP> avpByVendorAndCode;
	/**
	 * The outer key is the vendor code from the parent's reference (null for none). The inner key
	 * is the AVP name.
	 */
	protected Map<Integer, Map<String, AVP>> avpByVendorAndName;
	protected List<UnresolvedAVP> unresolvedAVPs;
	protected Repetition repetition;

	protected byte[] data;

	protected String avpType;
	protected DataType baseAvpType;
	protected boolean resolved = true;
	
	protected boolean vendorBit = false;
	protected boolean mandatoryBit = false; 
	protected Vendor vendor = null;
	protected Map<Integer, String> enumValues;
	protected Map<String, Integer> enumValuesReverse;
	protected boolean hidden = false;
	/**
	 * Integer.MAX_VALUE means no index. toString prints the index only below it.
	 */
	protected int index = Integer.MAX_VALUE;
	
	/**
	 * Used for clone
	 */
	protected AVP() {}
	
	/**
	 * This is used for grouped AVPs data
	 * @param code
	 * @param data
	 */
	public AVP(int code, byte[] data) {
		this.code = code;
		this.data = data;
	}
	
	public AVP(String name, int code, String avpType, DataType baseAvpType,
				boolean vendorBit, boolean mandatoryBit, Vendor vendor, Map<Integer, String> enumValues, Map<String, Integer> enumValuesReverse, List<UnresolvedAVP> unresolvedAVPs) {	
		// Hyphens become underscores because the name is used as the schema field name, e.g.
		// "Session-Id" becomes "Session_Id". getResolveAVPException turns them back for messages.
		this.name = name.replace("-", "_");
		this.code = code; 
		this.avpType = avpType; 
		this.baseAvpType = baseAvpType;
		this.vendorBit = vendorBit;
		this.mandatoryBit = mandatoryBit;
		this.vendor = vendor;
		this.enumValues = enumValues;
		this.enumValuesReverse = enumValuesReverse;

		//Resolved indicates whether additional AVPs must be resolved, only relevant for grouped AVPs
		//only grouped AVPs can have additional AVPs, so for other base types resolved will always be true.
		this.resolved = !this.baseAvpType.equals(DataType.Group);
		this.unresolvedAVPs = unresolvedAVPs;
	}

	/**
	 * The given payload array is stored as is; only clone() copies the original's data.
	 */
	public AVP clone(byte[] data) {
		AVP avp = clone();
		avp.data = data;
		return avp;
	}

	@SuppressWarnings("unchecked")
	@Override
	/**
	 * Copies this AVP; maps and lists are copied, their entries are shared
	 */
	public AVP clone() {
		// The index is not copied, so the copy starts with no index. Child AVPs inside the copied
		// maps are shared with the original.
		AVP avp = new AVP();
		avp.name = this.name;
		avp.code = this.code;
		avp.avpByVendorAndCode = this.avpByVendorAndCode == null ? null : new LinkedHashMap<String, AVP>(this.avpByVendorAndCode);
		avp.avpByVendorAndName = this.avpByVendorAndName == null ? null : new LinkedHashMap<Integer, Map<String, AVP>>(this.avpByVendorAndName);
		avp.unresolvedAVPs = this.unresolvedAVPs == null ? null : new ArrayList<UnresolvedAVP>(this.unresolvedAVPs);
		avp.repetition = this.repetition;
		avp.data = this.data == null ? null : this.data.clone();
		avp.avpType = this.avpType;
		avp.baseAvpType = this.baseAvpType;
		avp.resolved = this.resolved;
		avp.vendorBit = this.vendorBit;
		avp.mandatoryBit = this.mandatoryBit;
		avp.vendor = this.vendor;
		avp.enumValues = this.enumValues == null ? null : new LinkedHashMap<Integer, String>(this.enumValues);
		avp.enumValuesReverse = this.enumValuesReverse == null ? null : new LinkedHashMap<String, Integer>(this.enumValuesReverse);
		avp.hidden = this.hidden;

		return avp;
	}
	
	/**
	 * Fixed byte widths for fixed-size types. Variable-length types, groups and an unset base type
	 * give 0.
	 */
	public int getLength() {
		if (baseAvpType == null) {
			return 0;
		}
		switch (baseAvpType) {
			case Float32:
			case Enumerated:
			case Integer32:
			case Time:
			case Unsigned32:
				return 4;
			case Address:
				return 6;
			case Float64:
			case Unsigned64:
			case Integer64:
				return 8;
			default:
				return 0;
		}
	}
	
	public byte[] getData() {
		return data;
	}

	public void hide() {
		hidden = true;
	}
	
	public boolean isHidden() {
		return hidden;
	}

	public Repetition getRepetition() {
		return repetition;
	}

	public void setRepetition(Repetition repetition) {
		this.repetition = repetition;
	}
	
	public void setIndex(Integer index) {
		// A null index resets to Integer.MAX_VALUE, the no-index marker.
		if (index != null)
			this.index = index;
		else
			//no index set
			this.index = Integer.MAX_VALUE;
	}
	
	/**
	 * If this is a Grouped AVP, recursively loop through sub AVPs
	 * during schema generation
	 */
	public Collection<AVP> getAVPs() {
		// Null for non-grouped AVPs and for groups not yet resolved.
		if (avpByVendorAndCode == null) {
			return null;
		}
		
		return avpByVendorAndCode.values();
	}

	public AVP getAVP(Integer vendorId, int code) {
		if (avpByVendorAndCode == null) {
			return null;
		}
		
		// Must use the same key format as resolveAVPs.
		return avpByVendorAndCode.get(vendorId == null ? "" + code : vendorId + "-" + code);	
	}

	/**
	 * Get code for an AVP
	 */
	public int getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}

	public boolean getVendorBit() {
		return vendorBit;
	}

	public boolean getMandatoryBit() {
		return mandatoryBit;
	}

	
	public Vendor getVendor() {
		return vendor;
	}

	/**
	 * Used for AVP lookup
	 * 
	 * @param vendorCode
	 */
	public boolean matchesVendorId(Integer vendorCode) {
		// A null vendor code matches only AVPs that have no vendor.
		if (vendorCode == null) {
			return getVendor() == null;
		} else {
			return getVendor() != null && getVendor().getCode() == vendorCode;
		}
	}
	
	public DataType getBaseAVPType() {
		return baseAvpType;
	}

	public Map<Integer, String> getEnumValues() {
		return enumValues;
	}

	public String getEnumValuesString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// Requires enumValues to be non-null; toString checks this before calling.
		for (Entry<Integer, String> entry : enumValues.entrySet()) {
			sb.append("(");
			sb.append(entry.getKey());
			sb.append(",");
			sb.append(entry.getValue());
			sb.append(")");
		}
		sb.append("]");
		return sb.toString();
	}

	public Map<String, Integer> getEnumValuesReverse() {
		return enumValuesReverse;
	}

	
	private Exception getResolveAVPException(Integer vendorId, String searchAVP) {
		return new Exception("Trying to resolve grouped AVP failed: Group AVP[" + getCode() + "]" + (getVendor() == null ? "" : " with VendorId[" + getVendor().getId() + "]") +
				" failed to resolve search AVP[" + searchAVP.replace("_", "-") + "]" + (vendorId == null ? "" : " search vendorId [" + vendorId + "]"));
	}
	
	/**
	 * Resolves grouped AVPs, nested AVPs may also be grouped
	 * If a missing AVP is found, resolving stops and the missing AVP is returned as an exception
	 * 
	 * @param masterAVPByVendorAndName
	 * @return the resolve failure, or null if resolved
	 * @throws Exception
	 */
	public Exception resolveAVPs(Map<Integer, Map<String, AVP>> masterAVPByVendorAndName) throws Exception {		
		/*
		 * If this is not a grouped AVP, it is already resolved
		 * If additional AVPs have already been added the AVP is already resolved
		 */
		if (resolved) {
			return null;
		}
		
		//If there are no AVPs to resolve, there is not problem
		if (unresolvedAVPs == null) {
			// Returns without setting resolved, so the maps stay null and getAVPs returns null.
			return null;
		}
		
		// The maps are rebuilt from scratch. A failure partway leaves them partly filled with
		// resolved still false, so the next call starts over.
		avpByVendorAndCode = new LinkedHashMap<>();
		avpByVendorAndName = new LinkedHashMap<>();
		
		for (UnresolvedAVP unresolvedAVP: unresolvedAVPs) {
			Integer unresolvedVendorId = unresolvedAVP.getVendor() == null ? null : unresolvedAVP.getVendor().getCode();
			Map<String, AVP> masterVendorAVPs = masterAVPByVendorAndName.get(unresolvedVendorId);
			
			/*
			 *  If the vendor id has no AVPs in the master list
			 *  then we know the search AVP is missing
			 */
			if (masterVendorAVPs == null) {
				// The vendor has no AVPs at all, so the search name is reported as empty.
				return getResolveAVPException(unresolvedVendorId, "");	
			}
			
			AVP searchAVP = masterVendorAVPs.get(unresolvedAVP.getName());
			if (searchAVP != null) {
				//recursively resolve any grouped AVPs within this AVP
				if (!searchAVP.resolved) {
					Exception nestedFailure = searchAVP.resolveAVPs(masterAVPByVendorAndName);
					if (nestedFailure != null) {
						return nestedFailure;
					}
				}
				//clone the AVP so as to maintain the grouped AVP structure. Clearly this is a memory heavy option especially for lower level AVPs such as numbers.
				AVP avp = searchAVP.clone();
				avp.setRepetition(unresolvedAVP.getRepetition());
				
				//add the AVP to our local list using its vendor id (null if no vendor id) and the code
				avpByVendorAndCode.put(avp.getVendor() == null ? "" + avp.getCode() : avp.getVendor().getCode() + "-" + avp.getCode(), avp);

				//add the AVP to our local list using the parentVendorId (this is the AVP's immediate parent and may not be this AVP's actual vendorId) and the name
				addAVPByNameAndVendor(unresolvedVendorId, avp.getName(), avp);
			} else {
				//report the nested AVP that is missing
				return getResolveAVPException(unresolvedVendorId, unresolvedAVP.getName());
			}
		}
		//this AVP is now resolved so we don't have to re-resolve next time
		resolved = true;
		return null;
		
	}
	
	private void addAVPByNameAndVendor(Integer vendorCode, String avpName, AVP avp) {
		Map<String, AVP> vendorAVPsByName = avpByVendorAndName.get(vendorCode);
		if (vendorAVPsByName == null) {
			vendorAVPsByName = new LinkedHashMap<>();
			avpByVendorAndName.put(vendorCode, vendorAVPsByName);
		}
		
		vendorAVPsByName.put(avpName, avp);
	}

	/**
	 * Schema of Failed-AVP entries
	 */
	public static Schema failedAVPSchema;
	
	public static Schema getFailedAVPSchema() {
		// Built on first use, then shared by all AVPs.
		if (failedAVPSchema == null) {
			failedAVPSchema = new Schema("", new Field("code", CompleteDataType.forInt()),
					new Field("vendorId", CompleteDataType.forInt()),
					new Field("data", CompleteDataType.forBlob()),
					new Field("length", CompleteDataType.forInt()),
					new Field("mandatory", CompleteDataType.forBoolean()));
		}
		
		return failedAVPSchema;
	}
	
	public Field getSchemaField(Repetition repetition) {
		String description = "Code[" + getCode() + "] Repetition[" + repetition + "]" + (getVendor() == null ? "" : " Vendor[" + getVendor().getCode() + "]: " +getVendor().getId());
		// Failed-AVP is always a list of failedAVPSchema tuples, whatever its base type or
		// repetition.
		if (getCode() == DiameterCommon.CODE_FAILED_AVP) { // FAILED_AVP
			return new Field(name, description, CompleteDataType.forList(CompleteDataType.forTuple(getFailedAVPSchema())));
		}
		
		// repetition must be non-null here. isList picks the list form of each type. Unsigned32
		// maps to long because its maximum, 4294967295, exceeds the int range.
		switch (baseAvpType) {
		case Float32:
		case Float64:
			return new Field(name, description, repetition.isList() ? CompleteDataType.forDoubleList():CompleteDataType.forDouble());
		case Enumerated:
		case Address:
		case QoSFilterRule:
		case IPFilterRule:
		case DiameterURI:
		case UTF8String:
		case DiameterIdentity:
		case OctetString:
		case OctetStringBase64:
			return new Field(name, description, repetition.isList() ? CompleteDataType.forStringList():CompleteDataType.forString());
		case Integer32:
			return new Field(name, description, repetition.isList() ? CompleteDataType.forIntList():CompleteDataType.forInt());
		case Time:
			return new Field(name, description, repetition.isList() ? CompleteDataType.forTimestampList():CompleteDataType.forTimestamp());
		case Unsigned32:
		case Unsigned64:
		case Integer64:
			return new Field(name, description, repetition.isList() ? CompleteDataType.forLongList():CompleteDataType.forLong());
		case OctetStringBinary:
			return new Field(name, description, repetition.isList() ? CompleteDataType.forBlobList():CompleteDataType.forBlob());
		case Group:
			List<Field> fields = new ArrayList<>();
			// An unresolved group gets a tuple with no fields.
			if (avpByVendorAndCode != null) {
				for (Entry<String, AVP> entry: avpByVendorAndCode.entrySet()) {
					fields.add(entry.getValue().getSchemaField(entry.getValue().getRepetition()));
				}
			}
			
			CompleteDataType tupleType = CompleteDataType.forTuple(new Schema("", fields));
			
			if (repetition.isList()) {
				return new Field(name, description, CompleteDataType.forList(tupleType));
			} else {
				return new Field(name, description, tupleType);
			}
		}
		
		// Reached only by a DataType value without a case above; every current value has one.
		return null;		
	}

	protected String toString(int level, String repetition) {
		StringBuilder output = new StringBuilder();
		// Indents three spaces per level by turning a NUL-filled char array into spaces.
		output.append(new String(new char[level * 3]).replace('\0', ' '));
		String s = String.format("AVP: ");
		if (repetition != null && repetition.length() > 0) {
			s += repetition + " ";
		}
		s += name;
		output.append(s);
		
		// Pads to column 45 with at least one space; e.g. a 20-character s gets 25 spaces, and a
		// 50-character s gets 1.
		output.append(new String(new char[Math.max(s.length() + 1, 45) - s.length()]).replace('\0', ' '));
		output.append(String.format("Code: %d", code));
		s = Integer.valueOf(code).toString();
		output.append(new String(new char[Math.max(s.length() + 1, 8) - s.length()]).replace('\0', ' '));
		String t = String.valueOf(avpType);
		output.append(String.format("Type: %s", t));
		output.append(new String(new char[Math.max(t.length() + 1, 20) - t.length()]).replace('\0', ' '));
		String b = baseAvpType == null ? "null" : baseAvpType.name();
		output.append(String.format("BaseType: %s", b));
		output.append(new String(new char[Math.max(b.length() + 1, 15) - b.length()]).replace('\0', ' '));
		output.append(String.format("VendorBit: %b", vendorBit));
		// Pads "true" with 2 spaces and "false" with 1 so the next column lines up.
		output.append(new String(new char[6 - Boolean.valueOf(vendorBit).toString().length()]).replace('\0', ' '));
		output.append(String.format("MandatoryBit: %b", mandatoryBit));
		output.append(new String(new char[6 - Boolean.valueOf(mandatoryBit).toString().length()]).replace('\0', ' '));
		output.append(String.format("Vendor: %s", getVendor() == null ? "" : getVendor().toString()));
		int l = getVendor() == null ? 0 : getVendor().toString().toString().length();
		output.append(new String(new char[Math.max(l + 1, 6) - l]).replace('\0', ' '));
		output.append(String.format("Hidden: %b", isHidden()));
		output.append(new String(new char[6 - Boolean.valueOf(isHidden()).toString().length()]).replace('\0', ' '));
		if (index < Integer.MAX_VALUE) {
			output.append(String.format("Index: %d", index));
			s = Integer.valueOf(index).toString();
			output.append(new String(new char[Math.max(s.length() + 1, 8) - s.length()]).replace('\0', ' '));
		}
		if (enumValues != null) {
			output.append("Enum ");
			output.append(getEnumValuesString());
		}
		
		if (avpByVendorAndCode != null) {
			for (Entry<String, AVP> entry: avpByVendorAndCode.entrySet()) {
				output.append("\n");
				output.append(entry.getValue().toString(level + 1, entry.getValue().getRepetition() == null ? "" : entry.getValue().getRepetition().toString()));
			}
		}

		return output.toString();
	}
	
	@Override
	public String toString() {
		return toString(0, "");
	}

}
