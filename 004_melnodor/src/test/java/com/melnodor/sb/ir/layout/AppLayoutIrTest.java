package com.melnodor.sb.ir.layout;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.util.Location;

import java.util.Arrays;

import org.junit.Test;

public class AppLayoutIrTest {
    private static ComponentLayoutIr component(String name) {
        ComponentLayoutIr c = new ComponentLayoutIr(Location.NOWHERE);
        c.name().set(name);
        c.boxLayout().setBounds(10, 10, 100, 100);
        return c;
    }

    @Test
    public void aReplacedComponentLandsAtTheGivenIndex() {
        AppLayoutIr layout = new AppLayoutIr(Location.NOWHERE);
        layout.add(component("a"));
        layout.add(component("b"));
        layout.add(component("c"));
        // the earlier entry stands before the index: the index moves down with it
        layout.add(3, component("a"));
        assertEquals(Arrays.asList("b", "c", "a"), layout.getNames());
        // the earlier entry stands after the index, or at it
        layout.add(1, component("a"));
        assertEquals(Arrays.asList("b", "a", "c"), layout.getNames());
        layout.add(0, component("b"));
        assertEquals(Arrays.asList("b", "a", "c"), layout.getNames());
    }
}
