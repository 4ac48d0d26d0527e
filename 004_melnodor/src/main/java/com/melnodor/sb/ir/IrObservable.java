/*
 * Marker interface: an IR element with no members beyond IrObj.
 */
package com.melnodor.sb.ir;

public interface IrObservable extends IrObj { }
