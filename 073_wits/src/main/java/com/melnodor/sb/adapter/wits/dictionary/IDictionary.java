/*
 * Contract for loading a dictionary file and exposing its records by key.
 */
package com.melnodor.sb.adapter.wits.dictionary;

import java.io.File;
import java.util.Map;

public interface IDictionary
{	
	public void loadDictionary(final File baseDictionary) throws Exception;
	
	public Map<String, Record> getRecords();
}
