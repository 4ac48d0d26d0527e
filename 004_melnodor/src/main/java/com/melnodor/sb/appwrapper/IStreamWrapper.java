/*
 * Wrapper view that also hands back the underlying runtime Stream.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.runtime.Stream;

public interface IStreamWrapper extends IAppItemWrapper {

    Stream getStream();
}
