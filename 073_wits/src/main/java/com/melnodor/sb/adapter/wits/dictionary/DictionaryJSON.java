/*
 * Loads a dictionary of numbered records and their items from JSON files, checking each file
 * against a JSON schema bundled as a class resource. loadDictionary reads the base file, resolves
 * its IncludeDictionary entries against the base file's directory and merges each included file
 * into the base with deepMerge. It then validates the merged document again and turns it into
 * Record objects stored by padded record number. Validation runs on org.json objects through the
 * everit schema library, while merging and reading use fastjson, so the same text is parsed once
 * by each library. main loads one file and prints its records and their schemas.
 */
package com.melnodor.sb.adapter.wits.dictionary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONTokener;

public class DictionaryJSON implements IDictionary
{	
	private static final String DICTIONARY_SCHEMA_JSON_FILE = "Dictionary.schema.json";
			
	private static final String INCLUDE_DICTIONARY_ELEMENT = "IncludeDictionary";
	private static final String FILE_ELEMENT = "File";
	private static final String RECORDS_ELEMENT = "Records";
	private static final String RECORD_REC_ELEMENT = "Rec";
	private static final String RECORD_NAME_ELEMENT = "Name";
	private static final String RECORD_DESCRIPTION_ELEMENT = "Description";
	private static final String RECORD_ITEMS_ELEMENT = "Items";
	private static final String ITEMS_ITEM_ELEMENT = "Item";
	private static final String ITEMS_DESCRIPTION_ELEMENT = "Description";
	private static final String ITEMS_LONG_MNEMONIC_ELEMENT = "LongMnemonic";
	private static final String ITEMS_SHORT_MNEMONIC_ELEMENT = "ShortMnemonic";
	private static final String ITEMS_TYPE_ELEMENT = "Type";
	private static final String ITEMS_LENGTH_ELEMENT = "Length";
	private static final String ITEMS_METRIC_UNITS_ELEMENT = "MetricUnits";
	private static final String ITEMS_FPS_UNITS_ELEMENT = "FPSUnits";

	/**
	 * Keyed by the two-digit padded record number, so TreeMap iteration follows numeric order for
	 * numbers 0 to 99. A later record with the same number replaces the earlier one, and repeated
	 * loadDictionary calls add to this map.
	 */
	private Map<String, Record> records = new TreeMap<String, Record>();
	
	public DictionaryJSON()
	{
		super();
	}
	
	@Override
	public Map<String, Record> getRecords()
	{
		// Returns the map itself, so changes made by a caller show up in this dictionary.
		return records;
	}
	
	/**
	 * Merges source into target in place and returns target. Keys missing from target are added,
	 * nested objects merge recursively, arrays get the source elements appended after target's
	 * own, and any other value from source overwrites target's. Example: target {"Records":[A]}
	 * merged with source {"Records":[B]} gives {"Records":[A,B]}.
	 */
	public JSONObject deepMerge(JSONObject source, JSONObject target) throws JSONException 
	{
	    for (Map.Entry<String, Object> key : source.entrySet())
	    {
	        Object value = source.get(key.getKey());
	        if (!target.containsKey(key.getKey()))
	        {
	            // new value for "key": simply add it. This ends the recursion.
	            target.put(key.getKey(), value);
	        }
	        else
	        {
	            // existing value for "key": recursively deep merge:
	            if (value instanceof JSONObject)
	            {
	                JSONObject valueJson = (JSONObject)value;
	                deepMerge(valueJson, target.getJSONObject(key.getKey()));
	            }
	            else if(value instanceof JSONArray)
	            {
	            	JSONArray valueArray = (JSONArray)value;
	            	JSONArray targetArray = target.getJSONArray(key.getKey());
	            	for(int x=0; x<valueArray.size(); x++)
	            	{
	            		// Each array element must be an object because of this cast. Elements are
	            		// appended, not matched, so a record number found in both the base and an
	            		// include appears twice; loadRecords then keeps the later, included one.
	            		targetArray.add((JSONObject)valueArray.get(x));
	            	}
	            }
	            else
	            {
	                target.put(key.getKey(), value);
	            }
	        }
	    }
	    return target;
	}
	
	/**
	 * Reads the whole file as UTF-8 and validates that text against the schema before parsing the
	 * same text with fastjson, so a file that fails validation is never merged.
	 */
	private JSONObject checkAndParseDictionary(Schema jsonSchema, File file) throws IOException, ValidationException
	{
		// Validate with org.json, then parse with fastjson
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		try
		{
			jsonSchema.validate(new org.json.JSONObject(json));
		}
		catch(ValidationException ex)
		{
			// Puts the file name in front of the error path, so the failing file can be told apart
			// from the base file and from the other includes.
			ex.prepend(file.getName());
			throw ex;
		}
		return (JSONObject)JSON.parse(json);
	}
	
	@Override
	public void loadDictionary(final File baseDictionary) throws Exception
	{
		// With no leading slash in the name, the schema resource is looked up next to this class's
		// package. try-with-resources closes the stream after loading.
		try(InputStream inputStream = this.getClass().getResourceAsStream(DICTIONARY_SCHEMA_JSON_FILE))
		{
			org.json.JSONObject rawSchema = new org.json.JSONObject(new JSONTokener(inputStream));
			Schema jsonSchema = SchemaLoader.load(rawSchema);
			
			JSONObject jsonObj = checkAndParseDictionary(jsonSchema, baseDictionary);
					
			// Is null when the base file has no include list; the check below then leaves the list
			// empty.
			JSONArray extendedFilesJSONArray = jsonObj.getJSONArray(INCLUDE_DICTIONARY_ELEMENT);
			
			List<File> extendedDictionaries = new ArrayList<File>();
			if(extendedFilesJSONArray != null)
			{
				for(int x=0; x<extendedFilesJSONArray.size(); x++)
				{
					JSONObject fileJSON = (JSONObject)extendedFilesJSONArray.get(x);
					
					File parentFile = baseDictionary.getParentFile(); 
					// A base file given as a bare name has no parent, so include paths are then
					// used as written, relative to the working directory. Example: a base of
					// "/d/base.json" with File "x.json" gives "/d/x.json".
					String path = parentFile == null ? "" : (parentFile.getAbsolutePath() + File.separator);
					
					extendedDictionaries.add(new File(path + fileJSON.getString(FILE_ELEMENT)));
				}
			}
			// Only the base file's includes are loaded. An IncludeDictionary inside an included
			// file is merged into the array, but only after this list has been built, so it is
			// never read.
			for(File extendedFile : extendedDictionaries)
			{
				JSONObject extendedJSON = checkAndParseDictionary(jsonSchema, extendedFile);

				// Includes merge in list order into the growing object, so for a plain value set
				// in several files the last include wins.
				jsonObj = deepMerge(extendedJSON, jsonObj);
			}
			// The merged document is validated again, since merging can produce content that no
			// single file held.
			jsonSchema.validate(new org.json.JSONObject(jsonObj.toJSONString()));
			
			loadRecords(jsonObj);
		}
	}
	
	private void loadRecords(final JSONObject jsonObj)
	{
		// Rec, Item and Type are read with no presence check. The optional fields default to ""
		// and Length defaults to 0.
		JSONArray recordsJSON = jsonObj.getJSONArray(RECORDS_ELEMENT);
		
		for(int x = 0; x < recordsJSON.size(); x++)
		{
			JSONObject recordJSON = (JSONObject)recordsJSON.get(x);
			int rec = recordJSON.getIntValue(RECORD_REC_ELEMENT);

			String name = recordJSON.containsKey(RECORD_NAME_ELEMENT) ? recordJSON
					.getString(RECORD_NAME_ELEMENT) : "";
			String description = recordJSON.containsKey(RECORD_DESCRIPTION_ELEMENT) ? recordJSON
					.getString(RECORD_DESCRIPTION_ELEMENT) : "";
			Record record = new Record(rec, name, description);

			JSONArray itemsJSON = recordJSON.getJSONArray(RECORD_ITEMS_ELEMENT);
			for(int y = 0; y < itemsJSON.size(); y++)
			{
				JSONObject itemJSON = (JSONObject)itemsJSON.get(y);

				int item = itemJSON.getIntValue(ITEMS_ITEM_ELEMENT);
				String itemDescription = itemJSON.containsKey(ITEMS_DESCRIPTION_ELEMENT) ? itemJSON
						.getString(ITEMS_DESCRIPTION_ELEMENT) : "";
				String longMnemonic = itemJSON.containsKey(ITEMS_LONG_MNEMONIC_ELEMENT) ? itemJSON
						.getString(ITEMS_LONG_MNEMONIC_ELEMENT) : "";
				String shortMnemonic = itemJSON.containsKey(ITEMS_SHORT_MNEMONIC_ELEMENT) ? itemJSON
						.getString(ITEMS_SHORT_MNEMONIC_ELEMENT) : "";
				String dataType = itemJSON.getString(ITEMS_TYPE_ELEMENT);
				int length = itemJSON.containsKey(ITEMS_LENGTH_ELEMENT) ? itemJSON.getIntValue(ITEMS_LENGTH_ELEMENT) : 0;
				String metricUnits = itemJSON.containsKey(ITEMS_METRIC_UNITS_ELEMENT) ? 
						itemJSON.getString(ITEMS_METRIC_UNITS_ELEMENT) : "";
				String fpsUnits = itemJSON.containsKey(ITEMS_FPS_UNITS_ELEMENT) ? 
						itemJSON.getString(ITEMS_FPS_UNITS_ELEMENT) : "";
				
				record.addItem(item, itemDescription, longMnemonic, shortMnemonic, dataType, length, metricUnits, fpsUnits);
			}
			
			// A record number repeated in the merged array replaces the earlier Record, so
			// included records override base ones.
			records.put(record.getRecord(), record);
		}
	}
	
	@Override
	public String toString()
	{
		// Calling getSchema("") here caches in each Record a schema with no timestamp field. Any
		// later getSchema call returns that cached schema, whatever name it passes.
		StringBuilder sb = new StringBuilder();

		for(Map.Entry<String, Record> record : records.entrySet())
		{
			sb.append(record.getValue().toString());
			sb.append("\n");
		}
		
		sb.append("\n");
		sb.append("Schemas:");
		sb.append("\n");
		
		for(Map.Entry<String, Record> record : records.entrySet())
		{
			com.melnodor.sb.Schema schema = record.getValue().getSchema("");
			sb.append(schema.getDescription());
			sb.append("\n");
			sb.append(schema.toHumanString());
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Walks the causing exceptions depth first and prints each one with a single tab, whatever its
	 * depth.
	 */
	public static void printSubExceptions(ValidationException e)
	{
		if(e != null && e.getCausingExceptions() != null && e.getCausingExceptions().size() > 0)
		{
			List<ValidationException> validationExceptions = e.getCausingExceptions();
			for(ValidationException validationException:validationExceptions)
			{
				System.err.println("\t" + validationException);
				printSubExceptions(validationException);
			}
		}
	}
	
	public static void main(String[] args)
	{
		// -Dwits.dictionary=FILE points it at another dictionary
		File file = new File(System.getProperty("wits.dictionary", "../../test/ipa/wits/WITSDictionary.json"));
		System.out.println("Loading File: " + file.getAbsolutePath());
		IDictionary dictionary = new DictionaryJSON();
		try 
		{
			dictionary.loadDictionary(file);
			System.out.println(dictionary.toString());
		}
		catch(ValidationException e)
		{
			System.err.println("Error loading dictionary: " + e.getMessage());
			printSubExceptions(e);
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			System.err.println("Error loading dictionary: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
