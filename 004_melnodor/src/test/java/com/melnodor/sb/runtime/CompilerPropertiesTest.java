/*
 * Sets the trace-tuples compiler property and checks that APPGEN reports it as on without also
 * enabling FORCE_TABLE_DELTA_STREAM; the property is reset to null afterwards.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melnodor.sb.util.Util;

import org.junit.Test;

public class CompilerPropertiesTest {

    @Test
    public void tracingTuplesDoesNotForceTableDeltaStreams() {
        Util.setProperty(CompilerProperties.Appgen.TRACE_TUPLES_PROP, "true");
        try {
            // It is set as "true" but read back as "TRUE".
            assertEquals("TRUE", CompilerProperties.getInstance().APPGEN.TRACE_TUPLES);
            assertFalse(CompilerProperties.getInstance().APPGEN.FORCE_TABLE_DELTA_STREAM);
            assertEquals("TRUE", CompilerProperties.getPropertyValue(CompilerProperties.Appgen.TRACE_TUPLES_PROP));
        } finally {
            // Runs even if an assertion fails, so later tests do not see the property set.
            Util.setProperty(CompilerProperties.Appgen.TRACE_TUPLES_PROP, null);
        }
    }
}
