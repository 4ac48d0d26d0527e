/*
 * Checks that GetInputStream.getCompressedOrNot chooses a decoder from the file name. Plain text,
 * gzip, zip and bzip2 files are written into a temporary folder, and each must read back as
 * exactly the same text. The operator argument is null throughout. A missing file must raise
 * ResourceNotFoundException. A .bz2 file holding plain text must raise StreamBaseException whose
 * message mentions bzip2.
 */
package com.melnodor.sb.adapter.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.org.apache.tools.bzip2.CBZip2OutputStream;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetInputStreamTest {

    private static final String TEXT = "a,b,c\n1,2,3\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Closes the stream it is given and decodes all of its bytes as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String open(File f) throws Exception {
        return read(GetInputStream.getCompressedOrNot((Operator) null, f.getAbsolutePath()));
    }

    @Test
    public void decompressesByFileNameExtension() throws Exception {
        File plain = folder.newFile("data.csv");
        Files.write(plain.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        assertEquals(TEXT, open(plain));

        File gz = folder.newFile("data.csv.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(TEXT, open(gz));

        // The archive holds one entry, and its content is what the read is expected to return.
        File zip = folder.newFile("data.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("data.csv"));
            out.write(TEXT.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        assertEquals(TEXT, open(zip));

        File bz2 = folder.newFile("data.csv.bz2");
        // The two signature bytes are written by hand before the compressor's output, so the file
        // starts with "BZ" the way a bzip2 file does.
        try (FileOutputStream file = new FileOutputStream(bz2)) {
            file.write('B');
            file.write('Z');
            try (OutputStream out = new CBZip2OutputStream(file)) {
                out.write(TEXT.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(TEXT, open(bz2));
    }

    @Test
    public void rejectsMissingFilesAndFalseBzip2() throws Exception {
        try {
            open(new File(folder.getRoot(), "nosuch.csv"));
            fail("expected ResourceNotFoundException");
        } catch (ResourceNotFoundException e) {
            // expected
        }
        // The name ends in .bz2 but the content is plain text, so opening it must fail rather than
        // return the text.
        File notBz2 = folder.newFile("plain.bz2");
        Files.write(notBz2.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        try {
            open(notBz2);
            fail("expected StreamBaseException");
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("bzip2"));
        }
    }
}
