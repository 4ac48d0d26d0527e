/*
 * Checks that RollBuffer writes text to a file and moves that file aside to start a new one once
 * the next write would reach the maximum size given as the third constructor argument. A single
 * write longer than the maximum must be refused with "max file size" in the message, and the
 * buffer must stay usable afterwards. A restart with start(true) must append to the existing file.
 */
package com.melnodor.sb.adapter.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RollBufferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void rollsTheFileWhenTheNextWriteReachesTheMaximumSize() throws Exception {
        File file = new File(folder.getRoot(), "out.txt");
        RollBuffer buffer = new RollBuffer(null, file.getAbsolutePath(), 10, 0, 0, "UTF-8");
        buffer.start(false);
        buffer.write("12345");
        // Traced: 5 + 4 = 9 characters, which stays under the maximum of 10, so both writes land
        // in one file.
        buffer.write("6789");
        assertEquals("123456789", read(file));
        // 9 + 2 = 11 would pass 10, so the old content is rolled to another file and out.txt holds
        // only "ab".
        buffer.write("ab");
        buffer.stop();
        assertEquals("ab", read(file));
        File[] files = folder.getRoot().listFiles();
        // The folder holds just the current file and one rolled file; the rolled file's name is
        // not checked.
        assertEquals(2, files.length);
        File rolled = files[0].equals(file) ? files[1] : files[0];
        assertEquals("123456789", read(rolled));
    }

    @Test
    public void rejectsTextLongerThanTheMaximumAndAppendsOnRestart() throws Exception {
        File file = new File(folder.getRoot(), "out.txt");
        RollBuffer buffer = new RollBuffer(null, file.getAbsolutePath(), 4, 16, 0, "UTF-8");
        buffer.start(false);
        try {
            // Five characters exceed the maximum of 4.
            buffer.write("12345");
            fail("expected StreamBaseException");
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage().contains("max file size"));
        }
        buffer.write("ab");
        buffer.stop();
        // start(true) keeps "ab", so "c" is appended to it.
        buffer.start(true);
        buffer.write("c");
        buffer.stop();
        assertEquals("abc", read(file));
    }
}
