/*
 * Runs SBLicenseFile.main with standard output and standard error captured together and compares
 * the printed lines. One test writes a licence XML into a temporary folder with a filler signature
 * that does not verify, and expects the refusal line followed by the expiry and feature lines. The
 * other expects a not-found message for a missing file and "Need args" when main gets no
 * arguments.
 */
package com.melnodor.sb.util.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SBLicenseFile.main reads a licence file and prints its validity, expiry and features; a licence
 * whose signature does not verify, and a file that is not there, are refused.
 */
public class SBLicenseFileTest {
    /**
     * Gives each test its own directory for the licence file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sends both streams to one buffer so that their lines stay in the order written, restores
     * both in finally, and splits the text on LF or CRLF.
     */
    private static String[] main(String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(b, true));
            System.setErr(new PrintStream(b, true));
            SBLicenseFile.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8).split("\\r?\\n");
    }

    @Test
    public void aLicenceWithABadSignatureIsRefused() throws Exception {
        // 128 bytes all set to 1, Base64-encoded into the signature element.
        byte[] signature = new byte[128];
        Arrays.fill(signature, (byte) 1);
        File license = tmp.newFile(SBLicenseFile.licenseFilename);
        Files.write(license.toPath(), ("<streambase-license><name>SB</name><version>10.5</version>"
            + "<expiration>2030-01-31</expiration><licensee>Test</licensee><feature>disk query tables</feature>"
            + "<signature>" + Base64.getEncoder().encodeToString(signature) + "</signature></streambase-license>")
            .getBytes(StandardCharsets.UTF_8));
        // Although the signature is refused, the expiry and the feature are still printed from the
        // file's contents.
        assertEquals(Arrays.asList("  >not valid: License file contains an invalid license signature.",
            "Expires: 2030-01-31", "Features: [disk query tables]", "Has feature 'disk query tables'? true"),
            Arrays.asList(main(license.getPath())));
    }

    @Test
    public void aMissingFileOrNoArgumentIsRefused() throws Exception {
        File missing = new File(tmp.getRoot(), "none.xml");
        String[] out = main(missing.getPath());
        assertEquals("  >not valid: A license file was expected at " + missing + ", but was not found.", out[0]);
        // For a missing file the fourth line, the feature check, ends with false.
        assertTrue(out[3], out[3].endsWith("false"));
        // Without arguments the first printed line is "Need args".
        assertEquals("Need args", main()[0]);
    }
}
