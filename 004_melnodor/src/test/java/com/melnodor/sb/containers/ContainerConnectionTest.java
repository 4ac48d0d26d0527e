package com.melnodor.sb.containers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melnodor.sb.sbd.SBDConf;

import org.junit.Test;

public class ContainerConnectionTest {

    @Test
    public void mappingIsDestinationEqualsSource() throws Exception {
        // The first argument is the container the mapping is read for. The destination is written
        // left of the = and the source right of it.
        ContainerConnection c = ContainerConnection.parseConnectionMapping("B", "B.in=A.out", null, SBDConf.EMPTY_CONF);
        assertEquals("A.out", c.getSource());
        assertEquals("B.in", c.getDest());
        assertEquals("A", c.getSourceContainer());
        assertEquals("B", c.getDestContainer());
        assertFalse(c.isIntermediate());
        assertEquals("B.in=A.out", c.toString());
    }

    @Test
    public void bareStreamNamesBelongToTheNamedContainer() throws Exception {
        // in has no container part, so it becomes B.in from the first argument, while A.out
        // already names its container.
        ContainerConnection c = ContainerConnection.parseConnectionMapping("B", "in=A.out", "x > 1", SBDConf.EMPTY_CONF);
        assertEquals("B.in", c.getDest());
        assertEquals("x > 1", c.getWhere());
        assertEquals("B.in=A.out where x > 1", c.toString());
    }

    @Test
    public void remoteEndHasNoLocalContainer() throws Exception {
        ContainerConnection c = ContainerConnection.newContainerConnection("sb://host:10000/A.out", "B.in",
            ContainerConnection.Synchronicity.SYNCHRONOUS, null, null, SBDConf.EMPTY_CONF, null);
        assertNull(c.getSourceContainer());
        assertEquals("B", c.getDestContainer());
    }

    @Test
    public void equalConnectionsAreEqual() throws Exception {
        // The same text is parsed for B and for X. Both ends are already qualified, so the
        // container argument makes no difference and the two are equal.
        assertEquals(ContainerConnection.parseConnectionMapping("B", "B.in=A.out", null, SBDConf.EMPTY_CONF),
                     ContainerConnection.parseConnectionMapping("X", "B.in=A.out", null, SBDConf.EMPTY_CONF));
    }

    @Test
    public void malformedMappingsAreRefused() {
        // These mappings lack the =, have an empty destination, have an empty source, or give the
        // source as a container name with no stream.
        for (String bad : new String[] { "B.in", "=A.out", "B.in=", "B.in=A" }) {
            try {
                ContainerConnection.parseConnectionMapping(null, bad, null, SBDConf.EMPTY_CONF);
                fail(bad);
            } catch (ContainerException expected) {
                // expected
            }
        }
        try {
            ContainerConnection.newContainerConnection("sb://h/A.out", "sb://i/B.in",
                ContainerConnection.Synchronicity.SYNCHRONOUS, null, null, SBDConf.EMPTY_CONF, null);
            fail("both ends remote");
        } catch (ContainerException expected) {
            // expected
        }
    }

    @Test
    public void streamStatusParsesItsSpellings() throws Exception {
        assertEquals(Container.StreamStatus.ENABLED, Container.StreamStatus.getStatus("enabled"));
        // getStatus accepts lower case, DISABLE as a spelling of DISABLED, and the hyphenated
        // drop-tuples.
        assertEquals(Container.StreamStatus.DISABLED, Container.StreamStatus.getStatus("DISABLE"));
        assertEquals(Container.StreamStatus.DROP_TUPLES, Container.StreamStatus.getStatus("drop-tuples"));
        try {
            Container.StreamStatus.getStatus("sometimes");
            fail();
        } catch (ContainerException expected) {
            // expected
        }
    }
}
