package com.melnodor.sb.util;

/**
 * Formats an exception and its chain of causes as a short text for users: each message on a line of its own,
 * the causes prefixed by "caused by: ". A cause whose message its wrapper already shows is left out.
 */
public final class ErrorFormatter {

    private ErrorFormatter() {
    }

    /**
     * @return the exception and all its causes
     */
    public static String format(Throwable t) {
        return format(t, Integer.MAX_VALUE);
    }

    /**
     * @param maxDepth the most exceptions of the chain to show, the given one counting as the first
     */
    public static String format(Throwable t, int maxDepth) {
        if (t == null) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        String last = null;
        int depth = 0;
        for (Throwable c = t; c != null && depth < maxDepth; c = (c.getCause() == c ? null : c.getCause())) {
            String msg = c.getMessage() != null ? c.getMessage() : c.getClass().getName();
            if (last != null && last.contains(msg)) {
                continue;
            }
            if (last != null) {
                buf.append(System.lineSeparator()).append("caused by: ");
            }
            buf.append(msg);
            last = msg;
            ++depth;
        }
        return buf.toString();
    }
}
