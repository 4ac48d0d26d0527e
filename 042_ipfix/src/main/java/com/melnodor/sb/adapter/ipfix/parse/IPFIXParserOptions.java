/*
 * Carries the settings shared by the IPFIX parsing classes. IPFIXSet, IPFIXRecord and
 * IPFIXTemplateRecord each keep a reference to one instance and read the dictionary and status
 * port from it while parsing.
 */
package com.melnodor.sb.adapter.ipfix.parse;

import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.ipfix.dictionary.IPFIXDictionary;

public class IPFIXParserOptions
{
  private IPFIXDictionary dictionary;
  private StatusPort statusPort;
  /**
   * When true, IPFIXSet adds the matching template tuple to the set tuple alongside its data
   * records.
   */
  private boolean outputTemplateWithData = false;
  private boolean enabledPassThoughFields = false;
  private String passThroughOutputFieldName = "PassThrough";
  private Schema inputSchema;

  /**
   * This is the only constructor, so it always overwrites the field initializers above, and it
   * checks no argument for null.
   */
  public IPFIXParserOptions(StatusPort statusPort, IPFIXDictionary dictionary, boolean outputTemplateWithData,
                            boolean enabledPassThoughFields, String passThroughOutputFieldName, Schema inputSchema)
  {
    this.statusPort = statusPort;
    this.dictionary = dictionary;
    this.outputTemplateWithData = outputTemplateWithData;
    this.enabledPassThoughFields = enabledPassThoughFields;
    this.passThroughOutputFieldName = passThroughOutputFieldName;
    this.inputSchema = inputSchema;
  }

  public IPFIXDictionary getDictionary()
  {
    return dictionary;
  }

  /**
   * IPFIXRecord and IPFIXSet cache their schemas on first use. A dictionary swapped in later is
   * used for lookups, but schemas already built do not change.
   */
  public void setDictionary(IPFIXDictionary dictionary)
  {
    this.dictionary = dictionary;
  }

  public boolean getOutputTemplateWithData()
  {
    return outputTemplateWithData;
  }

  public void setOutputTemplateWithData(boolean outputTemplateWithData)
  {
    this.outputTemplateWithData = outputTemplateWithData;
  }

  public StatusPort getStatusPort()
  {
    return statusPort;
  }

  public void setStatusPort(StatusPort statusPort)
  {
    this.statusPort = statusPort;
  }

  public boolean getEnabledPassThoughFields()
  {
    return enabledPassThoughFields;
  }

  public void setEnabledPassThoughFields(boolean enabledPassThoughFields)
  {
    this.enabledPassThoughFields = enabledPassThoughFields;
  }

  public String getPassThroughOutputFieldName()
  {
    return passThroughOutputFieldName;
  }

  public void setPassThroughOutputFieldName(String passThroughOutputFieldName)
  {
    this.passThroughOutputFieldName = passThroughOutputFieldName;
  }

  /**
   * The input schema has no setter and stays as given to the constructor.
   */
  public Schema getInputSchema() {
    return inputSchema;
  }

}
