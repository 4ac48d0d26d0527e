package com.melnodor.sb.adapter;

/**
 * The interface implemented by all input adapters.
 */
public interface IInputAdapter {

}
