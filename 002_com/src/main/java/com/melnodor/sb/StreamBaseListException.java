/*
 * Bundles several throwables into one exception. The first in the list becomes the standard cause.
 * The location is taken from the first StreamBaseException cause that has one. getMessage joins
 * every cause's message, and the stack-trace printers follow the standard trace with the remaining
 * causes.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * StreamBaseListException handles the case where multiple nested exceptions have occurred.
 *
 */
public class StreamBaseListException extends StreamBaseException {

    /**
     * Set only by the list constructor; the other constructors leave it null.
     */
    private List<Throwable> causes;
    public StreamBaseListException(String message)
    {
        super(message);
    }

    public StreamBaseListException(Throwable cause)
    {
        super(cause);
    }

    public StreamBaseListException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public StreamBaseListException(String message, Throwable cause, Location location)
    {
        super(message, cause);
        setLocation(location);
    }

    public StreamBaseListException(String message, Location location)
    {
        this(message);
        setLocation(location);
    }

    public <T extends Throwable> StreamBaseListException(String message, List<T> causes)
    {
        // Element 0 becomes the standard cause, so the superclass trace already prints it, which
        // is why the print loops start at index 1.
        super(message, (causes != null && causes.size() > 0 ? causes.get(0) : null));
        this.causes = new ArrayList<Throwable>(causes);

        // Scans in list order and stops at the first StreamBaseException with a location. For
        // example, causes [IOException, StreamBaseException without location, StreamBaseException
        // at L] yield L.
        for (Throwable t : causes) {
            if (t instanceof StreamBaseException) {
                StreamBaseException exp = (StreamBaseException) t;
                if (exp.getLocation() != null) {
                    setLocation(exp.getLocation());
                    break;
                }
            }
        }
    }

    public List<Throwable> getCauses()
    {
        return causes;
    }

    @Override
    public String getMessage()
    {
        if (!Util.isEmpty(causes)) {
            StringBuilder sb = new StringBuilder();
            sb.append(super.getMessage());
            for (Throwable t : causes) {
                // Each cause's message goes on its own line after the main message, the first
                // cause included.
                sb.append("\n").append(t.getMessage());
            }
            return sb.toString();
        }
        return super.getMessage();
    }

    public void printStackTrace(PrintStream anS)
    {
        super.printStackTrace(anS);
        if (!Util.isEmpty(causes)) {
            for (int i = 1; i < causes.size(); i++) { // i =1, skipping the first cause
                // Each later cause prints its full trace behind a "Caused by: " prefix.
                anS.print("Caused by: ");
                causes.get(i).printStackTrace(anS);
            }
        }
    }

    public void printStackTrace(PrintWriter anS)
    {
        super.printStackTrace(anS);
        if (!Util.isEmpty(causes)) {
            for (int i = 1; i < causes.size(); i++) { // i =1, skipping the first cause
                anS.print("Caused by: ");
                causes.get(i).printStackTrace(anS);
            }
        }
    }

}
