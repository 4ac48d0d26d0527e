/*
 * Shared setting check for response transformers: each subclass lists the setting names it
 * accepts, and checkSettingNames rejects any configuration key outside that list.
 */
package com.melnodor.sb.adapter.webserver.data;

import com.melnodor.sb.operator.TypecheckException;

import java.util.List;
import java.util.Map;

/**
 * 
 * The BaseResponseDataTransformer provides a base implementations of functions
 * used in both JSON and Binary
 */
public abstract class BaseResponseDataTransformer implements IResponseDataTransformer {

    protected abstract List<String> getSettingNames();

    protected void checkSettingNames(Map<String, String> settings) throws TypecheckException {
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            // Fails on the first unknown key, naming it and listing the valid names joined by
            // commas; an empty settings map passes.
            if (!getSettingNames().contains(entry.getKey())) {
                throw new TypecheckException(String.format("Invalid setting found '%s' for class '%s', valid settings are: %s", entry.getKey(),
                    getClass().getSimpleName(), String.join(",", getSettingNames())));
            }
        }
    }

}
