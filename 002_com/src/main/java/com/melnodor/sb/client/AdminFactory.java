package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

import java.util.List;

/**
 * This class is responsible for creating the correct type of {@link Admin}
 * instance depending on the number of URIs passed in.
 */
class AdminFactory {
    /**
     * Create a {@link HAAdmin} for 2 URIs and an {@link XmlRpcAdmin} for one
     * URI.
     * 
     * @param _uris List of URIs that we're responsible for talking to.
     * @param clientProperties Client properties handed to the HA admin.
     */
    static Admin create (List<StreamBaseURI> _uris, ClientProperties clientProperties, boolean oneServerAtATime) throws StreamBaseException {
        // The URI count alone picks the implementation. Zero or more than two URIs is an error
        // rather than a fallback to the first URI.
        switch (_uris.size()) {
        case 1:
            return new XmlRpcAdmin(_uris.get(0));
        case 2:
            // Only the HA admin receives the client properties and the oneServerAtATime flag. The
            // single-URI path ignores both.
            return new HAAdmin(_uris, clientProperties, oneServerAtATime);
        default:
            throw new StreamBaseException("Must supply only one or two URIs when creating a client (" + _uris.size() + 
                    " were supplied)");
        }
    }
}
