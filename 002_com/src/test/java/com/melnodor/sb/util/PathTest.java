/*
 * Checks how Path splits a dotted name into components and that every way of building the same
 * name gives an equal path with the same hash code. It also checks that startsWith matches whole
 * components only, and that validate refuses an empty component.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;

import org.junit.Test;

/**
 * Dotted entity names, by which clients and the server find containers, modules, streams and operators.
 */
public class PathTest {

    @Test
    public void dottedNamesSplitJoinAndCompare() throws Exception {
        Path p = new Path("default.mod.In");
        assertEquals(3, p.getNumComponents());
        assertEquals("default", p.getFirstComponent());
        assertEquals("In", p.getLastComponent());
        assertEquals("mod.In", p.getAllButFirstComponent().toString());
        assertEquals("default.mod", p.getParent().toString());
        // Removing the only component leaves an empty path.
        assertTrue(new Path("In").getAllButFirstComponent().isEmpty());

        // however a path is built, the same name gives an equal path
        assertEquals(p, new Path("default", "mod.In"));
        // "mod", then child "In", then parent "default" builds default.mod.In.
        assertEquals(p, new Path("mod").child("In").prependParent("default"));
        // A dotted argument to child is split like the constructor's, so the hash codes match.
        assertEquals(p.hashCode(), Path.EMPTY_PATH.child("default.mod", "In").hashCode());

        assertTrue(p.startsWith(new Path("default.mod")));
        // "default.mo" is a string prefix but not a whole-component prefix, so it does not match.
        assertFalse(p.startsWith(new Path("default.mo")));
        assertTrue(Path.isSingleComponent("In"));
        assertFalse(Path.isSingleComponent("mod.In"));

        p.validate();
        try {
            // The two dots leave an empty middle component.
            new Path("default..In").validate();
            fail("an empty component is invalid");
        } catch (StreamBaseException expected) {
        }
    }
}
