package com.melnodor.sb.adapter.webserver.data;

import com.melnodor.sb.operator.TypecheckException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * The BaseRequestDataTransformer provides a base implementations of functions
 * used in both JSON and Binary
 */
public abstract class BaseRequestDataTransformer implements IRequestDataTransformer {

    /**
     * Reads the request body as text, joining its lines without line separators.
     */
    protected String readHTTPData(HttpServletRequest httpServletRequest) throws IOException {
        String inPayloadStr = "";
        StringBuilder bodyReaderStringBuilder = new StringBuilder();

        // Read the payload as text
        String line = "";
        BufferedReader reader = httpServletRequest.getReader();
        while ((line = reader.readLine()) != null) {
            bodyReaderStringBuilder.append(line);
        }

        inPayloadStr = bodyReaderStringBuilder.toString();

        return inPayloadStr;
    }

    protected abstract List<String> getSettingNames();

    protected void checkSettingNames(Map<String, String> settings) throws TypecheckException {
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            if (!getSettingNames().contains(entry.getKey())) {
                throw new TypecheckException(String.format("Invalid setting found '%s' for class '%s', valid settings are: %s", entry.getKey(),
                    getClass().getSimpleName(), String.join(",", getSettingNames())));
            }
        }
    }

}
