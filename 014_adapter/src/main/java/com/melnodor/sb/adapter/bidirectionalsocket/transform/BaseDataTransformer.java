/*
 * Holds the settings handling shared by socket data transformers. It keeps a set of accepted
 * setting keys and default values that subclasses extend in their constructors. It validates
 * buffer size, byte order and key names, and it has run-time readers that turn the settings map
 * into a buffer size and a ByteOrder, with fallbacks. init stores the settings, logger and
 * connection details that later calls rely on. getClientString caches a host, port and identifier
 * label for log messages until setHost or setPort clears it.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.transform;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.bidirectionalsocket.common.SocketCommon;
import com.melnodor.sb.util.Util;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Base class for ISocketDataTransformer implementations.
 */
public abstract class BaseDataTransformer implements ISocketDataTransformer {

    public static final String BYTE_ORDER_PROPERTY_NAME = "ByteOrder";
    public static final String BUFFER_SIZE_PROPERTY_NAME = "BufferSize";    
    
    public static final String BYTE_ORDER_BIG_ENDIAN = "big-endian";
    public static final String BYTE_ORDER_LITTLE_ENDIAN = "little-endian";    
    
    /**
     * Byte order choices offered as a property; toString gives display text such as "Big Endian",
     * which differs from the big-endian and little-endian strings that validation and getByteOrder
     * compare against.
     */
    public enum ByteOrderEnum {
      BIG_ENDIAN("Big Endian"),
      LITTLE_ENDIAN("Little Endian");
      private final String rep;
      ByteOrderEnum(String text){
          rep = text;
      }
      @Override
      public String toString() {
            return rep;
      }
    }
    
    /**
     * Keys that validateSettings accepts; subclass constructors add their own after this
     * constructor has added ByteOrder and BufferSize.
     */
    protected Set<String> validProperties = new HashSet<String>();
    /**
     * getDefaultSettings returns this map itself, so callers see later changes to it.
     */
    protected Map<String, String> defaults = new HashMap<String, String>();
    protected Map<String, String> settings;
    protected Logger logger;
    protected String host;
    protected int port;
    protected boolean isReader;
    protected String socketIdentifier;
    protected Tuple cachedTuple = null;
    /**
     * Built lazily by getClientString; null means the label must be rebuilt on next use.
     */
    protected String clientString;

    public BaseDataTransformer() {
        validProperties.add(BYTE_ORDER_PROPERTY_NAME);
        validProperties.add(BUFFER_SIZE_PROPERTY_NAME);
        // The default byte order follows the running platform, so the same default can mean
        // different orders on different machines.
        defaults.put(BYTE_ORDER_PROPERTY_NAME, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? BYTE_ORDER_LITTLE_ENDIAN : BYTE_ORDER_BIG_ENDIAN);
        // The default buffer size is 10240 bytes, the same value getBufferSize falls back to.
        defaults.put(BUFFER_SIZE_PROPERTY_NAME, new Integer(10240).toString());
    }

    /**
     * Must run before getBufferSize or getByteOrder need to warn, since both log through the
     * stored logger.
     */
    @Override
    public void init(Map<String, String> settings, Logger logger, String host, int port, String socketIdentifier,
            boolean isReader) {
        this.settings = settings;
        this.logger = logger;
        this.host = host;
        this.port = port;
        this.socketIdentifier = socketIdentifier;
        this.isReader = isReader;
    }

    /**
     * Setter for the host
     * @param host - the host to set
     */
    public void setHost(String host) {
        this.clientString = null; // reset the client string so it will be recalculated
        this.host = host;
    }

    /**
     * Setter for the port
     * @param port - the port to set
     */
    public void setPort(int port) {
        this.clientString = null; // reset the client string so it will be recalculated
        this.port = port;
    }    
    
    @Override
    public Map<String, String> getDefaultSettings() {
        return defaults;
    }
    
    @Override
    public Set<String> validateSettings(Map<String, String> settings, Schema schema, boolean isReader) {
        Set<String> exceptions = new HashSet<String>();

        // Null settings pass with no messages; subclasses with required settings add their own.
        if (settings == null) {
            // Transformers that require settings should override this method.
            return exceptions;
        }

        if (settings != null) {
            if (settings.containsKey(BUFFER_SIZE_PROPERTY_NAME)) {
                String bufferSizeString = settings.get(BUFFER_SIZE_PROPERTY_NAME);
                if (!Util.isEmpty(bufferSizeString)) {
                    try {
                        // Parsed only to check the format, so any integer passes, including zero
                        // or a negative value, while a value like "4k" is reported.
                        Integer.parseInt(bufferSizeString);
                    } 
                    catch (NumberFormatException e) {
                        exceptions.add(String.format(
                                "The %s property could not be parsed, it must be a valid integer value.", 
                                BUFFER_SIZE_PROPERTY_NAME));
                    }
                } else {
                    exceptions.add(String.format(
                            "%s property was found but was empty, a valid integer value is required",
                            BUFFER_SIZE_PROPERTY_NAME));
                }
            }
        }

        if (settings != null && settings.containsKey(BYTE_ORDER_PROPERTY_NAME)) {
            // Matching is exact and case-sensitive, so "Big-Endian" is reported as invalid.
            if (!settings.get(BYTE_ORDER_PROPERTY_NAME).equals(BYTE_ORDER_LITTLE_ENDIAN)
                    && !settings.get(BYTE_ORDER_PROPERTY_NAME).equals(BYTE_ORDER_BIG_ENDIAN)) {
                exceptions.add(SocketCommon.formatInvalidOptionMessage(BYTE_ORDER_PROPERTY_NAME,
                        BYTE_ORDER_LITTLE_ENDIAN, BYTE_ORDER_BIG_ENDIAN));
            }
        }

        // Check settings keys
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            // Any key outside validProperties is flagged, so a subclass must register its own keys
            // in its constructor.
            if (!validProperties.contains(entry.getKey())) {
                exceptions.add(SocketCommon.formatInvalidSettingsMessage(entry.getKey(), validProperties));
            }
        }
        return exceptions;
    }    
    
    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer#getBufferSize()
     */
    @Override
    public int getBufferSize() {
        if (settings != null && settings.containsKey(BUFFER_SIZE_PROPERTY_NAME)) {
            String bufferSizeString = settings.get(BUFFER_SIZE_PROPERTY_NAME);
            if (!Util.isEmpty(bufferSizeString)) {
                try {
                    // For example, "4096" returns 4096; "abc" or "" logs a warning and yields
                    // 10240; a missing key yields 10240 with no warning.
                    return Integer.parseInt(bufferSizeString);
                } catch (NumberFormatException e) {
                    logger.warn(String.format(
                                    "The %s property could not be parsed for client %s:%d.  The default size will be used",
                                    BUFFER_SIZE_PROPERTY_NAME, host, port));
                    return 10240;
                }
            } else {
                logger.warn(String
                        .format("Buffer Size property was found but was empty for client %s:%d.  The default size will be used.",
                                host, port));
            }
        }
        return 10240;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer#getByteOrder()
     */
    @Override
    public ByteOrder getByteOrder() {
        // Native order applies when the key is absent, and also, after a warning, when its value
        // matches neither string.
        ByteOrder byteOrder = ByteOrder.nativeOrder();
        if (settings != null && settings.containsKey(BYTE_ORDER_PROPERTY_NAME)) {
            if (settings.get(BYTE_ORDER_PROPERTY_NAME).equals(BYTE_ORDER_LITTLE_ENDIAN)) {
                byteOrder = ByteOrder.LITTLE_ENDIAN;
            } else if (settings.get(BYTE_ORDER_PROPERTY_NAME).equals(BYTE_ORDER_BIG_ENDIAN)) {
                byteOrder = ByteOrder.BIG_ENDIAN;
            } else {
                logger.warn(String.format("Unable to determine the byte order from settings.  The native byte order will be used"));
            }
        }
        return byteOrder;
    }
    
    /**
     * Helper method for getting a user friendly string of the current connection information.
     * @return the clientString in the format of: host:port, host:socketIdentifier, host:port:socketIdentifier
     */
    protected String getClientString() {
        // Non-empty parts are joined with colons. Host "h", port 80 and identifier "s" give
        // "h:80:s"; no host, port -1 and identifier "s" give "s". A port of 0 still appears.
        if (clientString == null)
        {
            StringBuilder sb = new StringBuilder();
            if (!Util.isEmpty(host))
                sb.append(host);
            if (port >= 0) {
                if(sb.length()>0) sb.append(":"); 
                sb.append(port);
            }
            if (!Util.isEmpty(socketIdentifier))
            {
                if(sb.length()>0) sb.append(":"); 
                sb.append(socketIdentifier);
            }
            clientString = sb.toString();
        }
        return clientString;
    }
    
}
