/*
 * Checks ParameterSettings and Trace parsed from HOCON text, using one shared Version, config
 * description and validation context. Settings are validated and activated by name in a registry,
 * and one setting may include others. The tests check that includes must name active settings and
 * must not form a cycle, that an included setting cannot be deactivated, and that a name can be
 * active only once. After each test, deactivateAll deletes the names base and child so the next
 * test starts empty.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

import org.junit.After;
import org.junit.Test;

/**
 * Parameter settings read from HOCON, validated and activated by name.
 */
public class ParameterSettingsTest {

    /**
     * One version is used for every parse and is wrapped in DESC, so every activation is owned by
     * the same description.
     */
    private static final Version V1 = new Version("params", "com.tibco.ep.streambase.configuration.sbengine", "1.0");
    private static final DTMConfigDesc DESC = new DTMConfigDesc(V1);
    private static final ValidationContext VC = new ValidationContext();

    private static ParameterSettings parse(String hocon) throws Exception {
        return Configuration.parse(hocon, ParameterSettings.class, V1);
    }

    @After
    public void deactivateAll() {
        for (String name : new String[] { "base", "child" }) {
            ParameterSettingsRegistry.getInstance().deleteReferenceable(name);
        }
    }

    @Test
    public void includedSettingsMustBeActiveAndMayNotFormACycle() throws Exception {
        // Each setting is validated and then activated, in that order, before another setting
        // includes it.
        ParameterSettings base = parse("parameters { rate = \"10\" }");
        base.runtimeValidateActivate("base", VC, DESC);
        base.onActivate("base", DESC);

        ParameterSettings child = parse("includes = [ base ], parameters { size = \"5\" }");
        child.runtimeValidateActivate("child", VC, DESC);
        child.onActivate("child", DESC);
        // The owning description reads as a tuple of name, type and version.
        assertEquals("(params, com.tibco.ep.streambase.configuration.sbengine, 1.0)",
                ParameterSettingsRegistry.getInstance().getReferenceable("child").getOwningConfigDesc());

        ParameterSettings cyclic = parse("includes = [ child ]");
        try {
            // Replacing base with a setting that includes child, which already includes base,
            // would close a cycle.
            cyclic.runtimeValidateReplace("base", base, VC, DESC, DESC);
            fail();
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("include themselves through child"));
        }
        try {
            // An include that names a setting never activated is refused.
            parse("includes = [ missing ]").runtimeValidateActivate("other", VC, DESC);
            fail();
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing do not exist"));
        }
    }

    @Test
    public void includedSettingsCannotBeDeactivatedAndNamesAreUnique() throws Exception {
        ParameterSettings base = parse("parameters { rate = \"10\" }");
        // Activated without validation, because only the registry state matters for the checks
        // below.
        base.onActivate("base", DESC);
        parse("includes = [ base ]").onActivate("child", DESC);
        try {
            // child includes base, so deactivating base must fail.
            base.runtimeValidateDeactivate("base", VC, DESC);
            fail();
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("are included by"));
        }
        try {
            // A second activation under the name base must fail while base is still active.
            parse("parameters { x = \"1\" }").runtimeValidateActivate("base", VC, DESC);
            fail();
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("already exist"));
        }
    }

    @Test
    public void traceChecksItsExpressionAndFileBase() throws Exception {
        // A valid regular expression passes.
        Configuration.parse("matchOperatorAndStreamRegexp = \"in.*\"", Trace.class, V1).runtimeValidate();
        try {
            // An unbalanced parenthesis makes the expression invalid.
            Configuration.parse("matchOperatorAndStreamRegexp = \"in(\"", Trace.class, V1).runtimeValidate();
            fail();
        } catch (ConfigurationException e) {
            // invalid expression
        }
        try {
            // fileBase must lie in a directory that exists.
            Configuration.parse("fileBase = \"/no/such/dir/trace\"", Trace.class, V1).runtimeValidate();
            fail();
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not in an existing directory"));
        }
    }
}
