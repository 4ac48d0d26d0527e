/*
 * Empty interface, extended by LifeCycleService in this package.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

public interface LifeCycleEvents {

}
