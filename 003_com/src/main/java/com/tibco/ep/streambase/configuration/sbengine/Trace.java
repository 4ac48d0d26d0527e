package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

import java.io.File;
import java.text.MessageFormat;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Tracing of the tuples on a container's operators and streams.
 */
final class Trace extends Configuration {

    /**
     * Regular expression that operator and stream names must match to be traced; all if not set.
     */
    String matchOperatorAndStreamRegexp;

    /**
     * Beginning of the trace file names; the trace goes to the log if not set.
     */
    String fileBase;

    boolean overwrite = false;

    boolean compress = false;

    boolean buffered = true;

    /**
     * @throws ConfigurationException if the expression is invalid or the trace files cannot be
     *             made where the file base points
     */
    void runtimeValidate() throws ConfigurationException {
        if (matchOperatorAndStreamRegexp != null) {
            try {
                Pattern.compile(matchOperatorAndStreamRegexp);
            } catch (PatternSyntaxException e) {
                throw new ConfigurationException(e.getMessage());
            }
        }
        if (fileBase != null) {
            File parent = new File(fileBase).getAbsoluteFile().getParentFile();
            if (fileBase.isEmpty() || parent == null || !parent.isDirectory()) {
                throw new ConfigurationException(MessageFormat.format(SBEngineMessageBundle.TRACE_FILE_BASE_INVALID, fileBase));
            }
        }
    }
}
