/*
 * An exception for an application file that cannot be read, whose message names the file's
 * absolute path, the container and a reason. The second constructor takes the reason from a cause
 * and keeps that cause.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.util.Msg;

import java.io.File;

public class ContainerUnreadableException extends ContainerException {
    public ContainerUnreadableException(File filename, String containerName, String msg) {
        super(msg(filename, containerName, msg));
    }

    public ContainerUnreadableException(File filename, String containerName, Throwable t) {
        super(msg(filename, containerName, t.getMessage()), t);
    }

    private static String msg(File filename, String containerName, final String msg) {
        return Msg.format("Unable to read application file \"{0}\" for container \"{1}\": {2}",
                          filename.getAbsolutePath(), containerName, msg);
    }

}
