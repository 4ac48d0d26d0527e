package com.melnodor.sb.adapter.python;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Starting the worker process and waiting for it to connect back.
 */
public class PythonProxyBuilderTest {

    @Test(timeout = 120000)
    public void aChildThatExitsWithoutConnectingEndsTheWait() throws Exception {
        // "-c pass" runs instead of the worker script, so the child exits at once without connecting
        PythonProxyBuilder builder = PythonProxyBuilder.newBuilder().setExecutable(TestServer.PYTHON)
                .setUseTempFile(true).addArgument("-c").addArgument("pass");
        try {
            builder.build();
            fail("a proxy was built");
        } catch (RuntimeException e) {
            assertEquals("Timeout waiting for connection", e.getCause().getMessage());
        }
    }
}
