package com.melnodor.liveview.client;

/**
 * What a query does: the rows now (snapshot), their later changes (continuous), both, or deleting the rows it
 * selects.
 */
public enum LiveViewQueryType
{
    SNAPSHOT, CONTINUOUS, SNAPSHOT_AND_CONTINUOUS, DELETE
}
