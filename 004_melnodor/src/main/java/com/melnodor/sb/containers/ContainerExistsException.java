/*
 * A package-private ContainerException that only passes its message to the superclass.
 */
package com.melnodor.sb.containers;

class ContainerExistsException extends ContainerException {
    ContainerExistsException(String msg) {
        super(msg);
    }
}
