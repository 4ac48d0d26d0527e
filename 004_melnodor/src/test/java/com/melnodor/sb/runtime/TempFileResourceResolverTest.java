/*
 * Checks that a TempFileResourceResolver reports, through modulesFound, every module name it was
 * asked for by either findModule or findModuleFile.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class TempFileResourceResolverTest {

    @Test
    public void modulesFoundNamesTheModulesResolved() throws Exception {
        // Returns the path text as the file contents, so lookups need no real module files.
        TempFileResourceResolver r = new TempFileResourceResolver() {
            @Override
            public InputStream getContents(File internalPath) {
                return new ByteArrayInputStream(internalPath.getPath().getBytes(StandardCharsets.UTF_8));
            }
        };
        r.findModule("a.sbapp");
        // The returned file is deleted at once, yet its name must still appear in modulesFound.
        r.findModuleFile("b.ssql").delete();
        assertEquals(new HashSet<String>(Arrays.asList("a.sbapp", "b.ssql")), r.modulesFound());
    }
}
