/*
 * Captures what SDKManager.main prints by swapping System.out for a buffer, restoring it in
 * finally even if main throws. It then checks that there are exactly two lines: the product
 * version line built from Version, then the client's version string.
 */
package com.tibco.ep.sb.product.util;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * SDKManager.main prints the product version (product-version.properties beside the class) and the
 * client's version line.
 */
public class SDKManagerTest {
    @Test
    public void productAndClientVersionsArePrinted() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(b, true));
            SDKManager.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Splitting on an optional carriage return before each newline accepts either line ending,
        // and split drops the trailing empty string that a final newline would leave.
        assertEquals(Arrays.asList("TIBCO StreamBase (product) " + Version.VERSION + ", build " + Version.BUILD_STRING,
            StreamBaseClient.getVersion()), Arrays.asList(new String(b.toByteArray(), StandardCharsets.UTF_8).split("\\r?\\n")));
    }
}
