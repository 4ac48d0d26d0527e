package com.melnodor.sb.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the argument lists that clients send to the server.
 */
public class ClientUtils {

    private static final String SHORT_OPTION = "-f";
    private static final String LONG_OPTION = "--traceFileBase";

    private ClientUtils() {
    }

    /**
     * The arguments without the file name option (-f or --traceFileBase and its value), so that
     * they can be shown in a message without the path of a file on the server.
     */
    public static List<String> removeFileNameOption(String[] args) {
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals(SHORT_OPTION) || arg.equals(LONG_OPTION)) {
                i++;
            } else if (!arg.startsWith(SHORT_OPTION) && !arg.startsWith(LONG_OPTION + "=")) {
                ret.add(arg);
            }
        }
        return ret;
    }
}
