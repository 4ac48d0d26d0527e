/*
 * Empty marker interface for the transaction passed to cursors' register method.
 */
package com.melnodor.sb.qt.runtime;

public interface ReadTransaction {

}
