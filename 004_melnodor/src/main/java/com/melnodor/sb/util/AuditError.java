/*
 * Audit record whose kind is an ErrorKind, with static wrappers that fix the enum class to
 * ErrorKind when reading suppressed error kinds from application text, an XML element or a stream.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

import org.w3c.dom.Element;

public class AuditError extends Audit<ErrorKind> {
    public AuditError(ErrorKind kind, LocatedItem location, CharSequence message) {
        super(kind, location, message);
    }
    
    
    public static EnumSet<ErrorKind> suppressedErrorsFromAppText(CharSequence appText) throws StreamBaseException {
        return Audit.suppressedAuditsFromAppText(ErrorKind.class, appText);
    }
    
    public static EnumSet<ErrorKind> suppressedErrorsFromXML(Element parent) {
        return Audit.suppressedAuditsFromXML(ErrorKind.class, parent);
    }

    
    /**
     * The delegate closes the stream whether or not parsing succeeds.
     */
    public static EnumSet<ErrorKind> suppressedErrorsFromApplicationContents (InputStream is) throws IOException, StreamBaseException {
        return Audit.suppressedAuditsFromApplicationContents(ErrorKind.class, is);
    }
}
