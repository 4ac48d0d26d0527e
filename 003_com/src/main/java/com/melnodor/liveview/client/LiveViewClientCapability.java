package com.melnodor.liveview.client;

/**
 * Optional features a client supports, which a table may require.
 */
public enum LiveViewClientCapability
{
    JSON_SCHEMA, LIST_FIELDS
}
