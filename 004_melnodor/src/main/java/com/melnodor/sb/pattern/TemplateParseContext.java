package com.melnodor.sb.pattern;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Location;

/**
 * How the stream names of a pattern template being parsed are resolved.
 */
public interface TemplateParseContext {

    /**
     * The stream a name of the template refers to.
     * @throws TypecheckException if there is no such stream
     */
    InputStreamRef getStream(String name) throws TypecheckException;

    /** Where the template text is (e.g. an operator parameter); null if it stands alone. */
    Location getOuterLocation();
}
