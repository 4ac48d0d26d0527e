package com.melnodor.sb.adapter;

/**
 * The interface implemented by all output adapters.
 */
public interface IOutputAdapter {

}
