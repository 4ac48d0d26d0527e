/*
 * Lists the error kinds an audit can report, each with a key used as its alternate name, a studio
 * property key and a readable label that toString returns, and filters error lists by kind.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.internal.AltNamedEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public enum ErrorKind implements AltNamedEnum {
    /**
     * Every constant uses the same string for its key and its studio property key.
     */
    INVALID_DIRECTORY_PATH("invalid-directory-path", "invalid-directory-path", //NON-NLS-1
            "Directory path does not match package name"),              
    INVALID_FILE_SUFFIX("invalid-file-suffix", "invalid-file-suffix", //NON-NLS-1
            "File suffix does not match entity type"),                  
    INVALID_FILE_NAME("invalid-file-name", "invalid-file-name", //NON-NLS-1
            "File name does not match module or interface name"),       
    INVALID_DATA_DISTRIBUTION_POLICY("invalid-data-distribution-policy", "invalid-data-distribution-policy", //NON-NLS-1
    		"Data distribution policy can only be specified with transactional memory");       
    
    @Override
    public List<String> altNames() {
        // Each kind reports exactly one alternate name, its hyphenated key.
        return Collections.singletonList(m_key);
    }
    
    private final String m_key;
    private final String m_studioPropertyKey;
    private final String m_studioLabel;
    
    private ErrorKind(String key, String studioPropertyKey, String label) {
        this.m_key = key;
        this.m_studioPropertyKey = studioPropertyKey;
        this.m_studioLabel = label;
    }
    
    public String getKey() {
        return this.m_key;
    }
    
    public String getStudioPropertyKey() {
        return m_studioPropertyKey;
    }

    @Override
    public String toString() {
        return m_studioLabel;
    }
    
    /**
     * Returns a new list holding, in original order, the errors whose kind is not in ignoreThese;
     * the input list is left unchanged, and an empty set keeps every error.
     */
    public static List<AuditError> newFilteredList(List<AuditError> original, EnumSet<ErrorKind> ignoreThese) {
        List<AuditError> result = new ArrayList<AuditError>();
        for (AuditError error : original) {
            if (!ignoreThese.contains(error.getKind())) {
                result.add(error);
            }
        }
        return result;
    }
}
