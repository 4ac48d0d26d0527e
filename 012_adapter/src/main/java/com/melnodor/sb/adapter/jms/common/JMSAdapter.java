package com.melnodor.sb.adapter.jms.common;

import java.util.Map;
import java.util.Set;

/**
 * This is the common interface to the JMS Reader and Writer Adapters. 
 * Using this class, users can get access to various information to allow the GUI and other components work with
 * the JMS Adapter without having to have special-case code to deal with the JMS Adapter in particular.
 */
public interface JMSAdapter {
  /**
   * True for a Reader/input 
   * @return False for a Writer/outputadapter
   */
	public boolean isReader();
	
	/**
	 * Get the names of the supported JMS providers.
	 * @return
	 */
	public String[] getSupportedProviders();
  
	/**
	 * Per-provider lookups. JMSProvider holds tables of the same kinds: JNDI and direct settings,
	 * acknowledge and delivery modes, extra JNDI properties, and keywords.
	 */
	public Map<String,String> getJNDIDefaultSettingsForProvider(String provider);
	public Map<String,String> getJNDIExtraPropertiesForProvider(String provider);
	public Map<String,String> getDirectDefaultSettingsForProvider(String provider);
	public Map<String,String> getAcknowledgeModesForProvider(String provider);
	public Map<String,String> getDeliveryModesForProvider(String provider);
	public Set<String>        getKeywordsForProvider(String provider);

	public String getExpectedJMSProvider();
}
