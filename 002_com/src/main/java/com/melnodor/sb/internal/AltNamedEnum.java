package com.melnodor.sb.internal;

import java.util.List;

/**
 * An enum whose constants may also be written under other names, such as a hyphenated spelling
 * in XML; the first alternative name is the preferred written form.
 */
public interface AltNamedEnum {
    List<String> altNames();
}
