/*
 * Container error for a missing container, constructed only within this package.
 */
package com.melnodor.sb.containers;

public class NonExistentContainerException extends ContainerException {
  NonExistentContainerException(String msg) {
    super(msg);
  }
}
