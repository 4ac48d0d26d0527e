package com.melnodor.liveview.client;

/**
 * The query languages a table answers.
 */
public enum LiveViewQueryLanguage
{
    LIVEVIEW
}
