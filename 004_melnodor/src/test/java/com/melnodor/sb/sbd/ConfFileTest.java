/*
 * Checks SBDConf parsing of configuration files. It covers an include whose ${MAXCONN} variable is
 * filled from a map, the unmodified configuration that keeps the sb-include element, and the
 * translated deploy text. It also checks that an unknown section is kept under warning validation
 * but refused under error validation, and that a file including itself is refused.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilerProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class ConfFileTest {
    /**
     * Gives each test a fresh directory, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes text as UTF-8 into the temporary directory and returns the file.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void includesAndVariablesAreExpandedButTheUnmodifiedConfKeepsThem() throws Exception {
        write("server.sbconf", "<streambase-configuration><server>"
                + "<param name=\"max-persistent-connections\" value=\"${MAXCONN}\"/>"
                + "</server></streambase-configuration>");
        File main = write("main.sbconf", "<streambase-configuration><sb-include file=\"server.sbconf\"/>"
                + "</streambase-configuration>");
        // The file is given by URI, so the relative include server.sbconf is found next to it;
        // MAXCONN maps to 3.
        SBDConf conf = new SBDConf(new InputSource(main.toURI().toString()),
                CompilerProperties.Sbd.ConfFileValidation.error, Collections.singletonMap("MAXCONN", "3"));
        // Reading 3 shows that the included section was merged and the variable replaced.
        assertEquals(3, conf.getIntParameter(-1, "server", "max-persistent-connections"));
        assertTrue(conf.getUnmodifiedConf().hasModule("sb-include"));
        String deploy = conf.getTranslatedDeployText();
        assertTrue(deploy, deploy.contains("<deploy") && deploy.contains("<runtime"));
    }

    @Test
    public void anUnknownSectionFailsOnlyUnderErrorValidation() throws Exception {
        String text = "<streambase-configuration><bogus/></streambase-configuration>";
        // Under warning validation the bogus section loads and is kept as a module.
        assertTrue(new SBDConf(text, CompilerProperties.Sbd.ConfFileValidation.warning).hasModule("bogus"));
        try {
            new SBDConf(text, CompilerProperties.Sbd.ConfFileValidation.error);
            fail();
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("bogus"));
        }
    }

    @Test
    public void anIncludeCycleIsRefused() throws Exception {
        // a.sbconf includes itself.
        File a = write("a.sbconf", "<streambase-configuration><sb-include file=\"a.sbconf\"/></streambase-configuration>");
        try {
            new SBDConf(a);
            fail();
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("includes itself"));
        }
    }
}
