/*
 * Holds one item of a dictionary record: its number, description, mnemonics, type code, length and
 * units. The number is kept both as an int and as a zero-padded string, and Record uses the string
 * as the map key. getField turns the item into a schema field named by its long mnemonic, typed
 * through getCompleteDataType.
 */
package com.melnodor.sb.adapter.wits.dictionary;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class Item
{
	public static final String DATA_TYPE_STRING = "A"; 
	
	private Record record;
	private int item;
	private String paddedItem;
	private String description;
	private String longMnemonic;
	private String shortMnemonic;
	private String dataType;
	private int length;
	private String metricUnits;
	private String fpsUnits;

	/**
	 * Is set only by getField, so it stays null until getField has been called.
	 */
	private String schemaFieldName;
	
	public Item(Record record, int item, String description, String longMnemonic, String shortMnemonic, 
			String dataType, int length, String metricUnits, String fpsUnits)
	{
		this.record = record;
		this.item = item;
		this.paddedItem = padItem(this.item);
		this.description = description;
		this.longMnemonic = longMnemonic;
		this.shortMnemonic = shortMnemonic;
		this.dataType = dataType;
		this.length = length;
		this.metricUnits = metricUnits;
		this.fpsUnits = fpsUnits;
	}
	
	public static String padItem(final int item)
	{
		// Pads to at least two digits: 5 gives "05", and 123 stays "123".
		return String.format("%02d", item);
	}
	
	public int getParsedItem()
	{
		return item;
	}
	
	public String getItem()
	{
		return paddedItem;
	}
	
	public String getDescription()
	{
		return description;
	}

	public String getLongMnemonic()
	{
		return longMnemonic;
	}

	public String getShortMnemonic()
	{
		return shortMnemonic;
	}

	public String getDataType()
	{
		return dataType;
	}

	public int getLength()
	{
		return length;
	}
	
	public String getMetricUnits()
	{
		return metricUnits;
	}

	public String getFPSUnits()
	{
		return fpsUnits;
	}
	
	public String getSchemaFieldName()
	{
		return schemaFieldName;
	}
	
	/**
	 * Starts from string and checks the type code without regard to case: "L" or "S" give int, "F"
	 * gives double. Any other code, such as "X", stays string.
	 */
	public CompleteDataType getCompleteDataType()
	{
		CompleteDataType completeDataType = CompleteDataType.forString();
		if(dataType.equalsIgnoreCase(DATA_TYPE_STRING))
		{
			completeDataType = CompleteDataType.forString();
		}
		
		if(dataType.equalsIgnoreCase("L") ||
			dataType.equalsIgnoreCase("S"))
		{
			completeDataType = CompleteDataType.forInt();
		}
		
		if(dataType.equalsIgnoreCase("F"))
		{
			completeDataType = CompleteDataType.forDouble();
		}
		
		return completeDataType;
	}
	
	public Schema.Field getField()
	{
		// The long mnemonic becomes the field name, so two items with the same long mnemonic give
		// fields with the same name.
		schemaFieldName = longMnemonic;
		return new Schema.Field(schemaFieldName, getFullItemDescription(), getCompleteDataType());
	}
	
	public String getFullItemDescription()
	{
		return String.format("Record: %s Item: %s Short Mnemonic: %s Type: %s Length: %s MetricUnits: %s FPS Units: %s - %s",
				record.getRecord(), getItem(), shortMnemonic, dataType, length, 
				metricUnits, fpsUnits, description);
	}
	
	public String toString(final int level)
	{
		StringBuilder output = new StringBuilder();
		
		// Tab over
		output.append(new String(new char[level*3]).replace('\0', ' '));
		
		output.append(getFullItemDescription());
		
		return output.toString();
	}

	@Override
	public String toString() 
	{
		return toString(1);
	}
}
