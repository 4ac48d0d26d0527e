/*
 * Marks input operators as non-controllers; each subclass states whether it is a server.
 */
package com.melnodor.sb.adapter.diameter;

public abstract class DiameterInputBaseBeanInfo extends DiameterBaseBeanInfo {

  protected abstract boolean isServer();

  @Override
  protected boolean isController() {
    return false;
  }

}
