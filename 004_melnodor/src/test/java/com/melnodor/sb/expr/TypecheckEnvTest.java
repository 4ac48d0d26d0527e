/*
 * Loads a server configuration that has two adapter-configurations sections into a TypecheckEnv,
 * then asks its operator configuration accessor for jms adapter blocks by a relative path.
 */
package com.melnodor.sb.expr;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.sbd.SBDConf;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TypecheckEnvTest {
    /** Adapters ask for their blocks relative to the adapter-configurations elements of the server configuration. */
    @Test
    public void configurationAccessorReadsAdapterConfigurations() throws Exception {
        TypecheckEnv env = new TypecheckEnv();
        env.setupFromConfFile(new SBDConf("<streambase-configuration><adapter-configurations>"
                + "<adapter-configuration name='jms'><sb-jms-adapter-config id='a'/></adapter-configuration>"
                + "<adapter-configuration name='etp'/></adapter-configurations><adapter-configurations>"
                + "<adapter-configuration name='jms'><sb-jms-adapter-config id='b'/></adapter-configuration>"
                + "</adapter-configurations></streambase-configuration>"), false);
        NodeList blocks = env.getOperatorConfigurationAccessor()
                .getConfigurationBlocksAsXML("adapter-configuration[@name='jms']/sb-jms-adapter-config");
        // There is one jms block in each section, and the etp entry has no sb-jms-adapter-config
        // child, so two blocks match in total.
        assertEquals(2, blocks.getLength());
        // Index 1 holding b shows that the blocks of both sections come back in document order,
        // first section first.
        assertEquals("b", ((Element) blocks.item(1)).getAttribute("id"));
    }
}
