/*
 * Represents one numbered dictionary record, with items kept in a TreeMap keyed by padded item
 * number. It builds a Schema from its items and caches it on the first getSchema call.
 */
package com.melnodor.sb.adapter.wits.dictionary;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Record
{
	private int record;
	private String paddedRecord;
	private String name;
	private String description;
	/**
	 * Padded keys make iteration follow numeric order for item numbers 0 to 99. Adding an item
	 * number a second time replaces the first item.
	 */
	private Map<String, Item> items = new TreeMap<String, Item>();
	
	private Schema schema;
	
	public Record(final int record, final String name, final String description)
	{
		super();
		this.record = record;
		this.paddedRecord = padRecord(this.record);
		this.name = name;
		this.description = description;
	}
	
	public static String padRecord(final int record)
	{
		// Uses the same padding as Item.padItem: 7 gives "07".
		return String.format("%02d", record);
	}
	
	public String getRecord()
	{
		return paddedRecord;
	}

	public void addItem(int item, String description, String longMnemonic, String shortMnemonic, 
			String dataType, int length, String metricUnits, String fpsUnits)
	{
		Item i = new Item(this, item, description, longMnemonic, shortMnemonic, dataType, length, metricUnits, fpsUnits);
		items.put(i.getItem(), i);
	}
	
	public Item getItem(String item)
	{
		return items.get(item);
	}

	public Map<String, Item> getItems()
	{
		return items;
	}
	
	/**
	 * Builds the schema only once and ignores the argument on later calls. Items added after the
	 * first call are left out. Fields follow item-key order, and the timestamp field goes last
	 * when a non-empty name is given.
	 */
	public Schema getSchema(String timestampFieldName)
	{
		if(schema == null)
		{
			List<Schema.Field> fields = new ArrayList<Schema.Field>();
			for(Map.Entry<String, Item> item : items.entrySet())
			{
				fields.add(item.getValue().getField());
			}

			if(!Util.isEmpty(timestampFieldName))
			{
				fields.add(new Schema.Field(timestampFieldName, "", CompleteDataType.forTimestamp()));
			}
			
			schema = new Schema("", getFullRecordDescription(), fields.toArray(new Schema.Field[0]));
		}
		return schema;
	}
	
	public String getFullRecordDescription()
	{
		return String.format("Record: %s Name: %s - %s",
				getRecord(), name, description);
	}
	
	@Override
	public String toString()
	{
		StringBuilder output = new StringBuilder();

		output.append(getFullRecordDescription());
		output.append("\n");
		
		// Tab over
		final int level = 1;
		// Indents the "Items:" header by three spaces, and the items below it are printed at level
		// 2, which is six spaces.
		output.append(new String(new char[level*3]).replace('\0', ' '));
		
		output.append("Items:\n");
		for(Map.Entry<String, Item> item : items.entrySet())
		{
			output.append(item.getValue().toString(level+1));
			output.append("\n");
		}
		return output.toString();
	}
}
