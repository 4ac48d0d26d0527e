package com.melnodor.liveview.client;

/**
 * How a publisher is heard from: its (long lived) name, which the server keeps the last sequence number of.
 */
public class PubListenerConfig
{
    private final String publisherName;

    public PubListenerConfig(String publisherName)
    {
        this.publisherName = publisherName;
    }

    public String getPublisherName()
    {
        return publisherName;
    }
}
