package com.melnodor.sb.util;

/**
 * The file operations {@link Util#rollFile(String, boolean, String, IRollFileUtil)} uses, for file
 * systems other than the local one.
 */
public interface IRollFileUtil {
    boolean fileExists(String fileName);

    boolean renameFile(String oldFileName, String newFileName);

    void deleteOnExit(String fileName);
}
