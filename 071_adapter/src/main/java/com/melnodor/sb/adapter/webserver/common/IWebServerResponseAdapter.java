/*
 * Contract the response side offers for turning a response tuple into output. It names the tuple's
 * id, data, header and status fields, and extracts the request id, the payload as text or bytes,
 * its data type, status code, content type, extra headers and cookies.
 */
package com.melnodor.sb.adapter.webserver.common;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.webserver.data.IResponseDataTransformer;

import java.util.ArrayList;
import java.util.Map;

public interface IWebServerResponseAdapter extends IWebServerAdapter {

	public String getRequestIdField();
	public String getDataField();
	public String getHttpHeadersField();
	public String getStatusCodeField();
	public String getRequestIdFromResponseTuple(Tuple tuple);
	public String getStringDataFromResponseTuple(Tuple tuple);
	public byte[] getBinaryDataFromResponseTuple(Tuple tuple);
	/**
	 * sendDataPacket uses this to choose a text or binary write and sends nothing for any other
	 * type.
	 */
	public DataType getDataTypeFromResponseTuple(Tuple tuple);
	
	public Integer getWebServerStatusCode(Tuple tuple);
	public String getContentType(Tuple tuple);
	public Map<String, String> getExtraHttpHeadersFromTuple(Tuple tuple);
	public ArrayList<AdapterCookie> getCookiesFromTuple(Tuple tuple);

	public Map<String, String> getDefaultHeadersMap();

	public Map<String, IResponseDataTransformer> getResponseDataTransformers();
	public Map<String, String> getResponseDataTransformerSettings(String name);

}
