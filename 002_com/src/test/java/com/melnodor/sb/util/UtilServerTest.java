/*
 * Tests Util helpers used by the server: topological sorting, construction through reflection, and
 * artificial properties that shadow system properties. It also covers exotic-identifier quoting,
 * making names Java-safe, map-valued properties, enum lookup by alternative name, and file
 * rolling. The tests share no state except real system properties under streambase.utiltest names.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.internal.AltNamedEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The Util members the server relies on.
 */
public class UtilServerTest {

    /**
     * A single constant whose alternative name "round-robin" is used in the enum lookup tests.
     */
    enum Mapper implements AltNamedEnum {
        ROUND_ROBIN;

        public List<String> altNames() {
            return Collections.singletonList("round-robin");
        }
    }

    /**
     * Has only a private two-argument constructor, which newInstanceForClass is expected to find
     * from the argument values.
     */
    static class Target {
        final String name;
        final int count;

        private Target(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    @Test
    public void sortTopologicallyPutsDependenciesFirstAndKeepsOrderOtherwise() {
        // Only b and d depend on nothing. The expected b, d, c, a puts each dependency before its
        // dependent, with b ahead of d in String.compareTo order.
        List<String> schemas = new ArrayList<>(Arrays.asList("d", "c", "b", "a"));
        // a uses c, c uses d
        Util.sortTopologically(schemas, (dependent, dependency) -> (dependent.equals("a") && dependency.equals("c"))
                || (dependent.equals("c") && dependency.equals("d")), String::compareTo);
        assertEquals(Arrays.asList("b", "d", "c", "a"), schemas);

        // The relation makes x and y depend on each other, a cycle, while z depends on nothing.
        // The expected z, x, y shows that the sort still ends, with z first and x before y.
        List<String> cycle = new ArrayList<>(Arrays.asList("y", "x", "z"));
        Util.sortTopologically(cycle, (dependent, dependency) -> !dependent.equals("z") && !dependency.equals("z"),
                String::compareTo);
        assertEquals(Arrays.asList("z", "x", "y"), cycle);
    }

    @Test
    public void newInstanceForClassPicksTheConstructorTheArgumentsFit() throws Exception {
        // Casting to Object makes null one element of the varargs rather than the whole array;
        // null fits the String parameter and 3 fits the int.
        Target t = Util.newInstanceForClass(Target.class, (Object) null, 3);
        assertNull(t.name);
        assertEquals(3, t.count);
        try {
            // Two strings fit no constructor, so a StreamBaseException whose message mentions "no
            // constructor" is expected.
            Util.newInstanceForClass(Target.class, "x", "y");
            fail();
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage().contains("no constructor"));
        }
    }

    @Test
    public void setPropertyOverridesSystemPropertiesUntilCleared() {
        System.setProperty("streambase.utiltest.p", "system");
        // Clears the flag so that envHasChanged afterwards reflects only the setProperty call.
        Util.clearChangedFlag();
        Util.setProperty("streambase.utiltest.p", "artificial");
        assertTrue(Util.envHasChanged());
        // The artificial value wins over the system property of the same name.
        assertEquals("artificial", Util.getSystemProperty("streambase.utiltest.p"));
        Util.clearArtificialEnvironment();
        // Once the artificial environment is cleared, the system value shows again.
        assertEquals("system", Util.getSystemProperty("streambase.utiltest.p"));
    }

    @Test
    public void exoticIdentifiersRoundTripAndInputIsPrintedPlainly() {
        String wrapped = Util.wrapExoticIdentifier("a \"b\"");
        // The wrapped form is # followed by the name in double quotes, with its inner quotes
        // backslash-escaped.
        assertEquals("#\"a \\\"b\\\"\"", wrapped);
        assertEquals("a \"b\"", Util.unwrapExoticIdentifier(wrapped));
        assertEquals("plain", Util.unwrapExoticIdentifier("plain"));
        // A wrapped "input" comes back plain.
        assertEquals("input", Util.inputSpecialCase(Util.wrapExoticIdentifier("input")));
        // A wrapped name that needs no wrapping, such as abc, is unwrapped; "a b" keeps its
        // wrapping because of the space.
        assertEquals("abc", Util.normalizeIdentifier(LocatedString.wrap("#\"abc\"")).getString());
        assertEquals("#\"a b\"", Util.normalizeIdentifier(LocatedString.wrap("#\"a b\"")).getString());
    }

    @Test
    public void makeJavaSafeKeepsPackagesAndFixesComponents() {
        // Each dot-separated component is fixed on its own: the hyphen becomes an underscore, and
        // the leading digit and the Java keyword get an underscore prefix, while the dots stay.
        assertEquals("com.a_b._1x._class", Util.makeJavaSafe("com.a-b.1x.class"));
        // "my.op" becomes "My_op": the dot turns into an underscore and the first letter is
        // capitalized.
        assertEquals("My_op", Util.getCapitalizedValidIdentifier("my.op"));
    }

    @Test
    public void mapPropertySkipsBadEntries() {
        // Four comma-separated entries. "system.control:20" and " a:b:5" are kept, the latter
        // under the key "a:b" with 5, while "bad" (no colon) and "c:x" (not a number) are dropped,
        // leaving 2.
        System.setProperty("streambase.utiltest.map", "system.control:20, a:b:5,bad,c:x");
        Map<String, Integer> m = Util.getMapOfStringIntProperty("streambase.utiltest.map");
        assertEquals(2, m.size());
        assertEquals(Integer.valueOf(20), m.get("system.control"));
        assertEquals(Integer.valueOf(5), m.get("a:b"));
    }

    @Test
    public void enumsAreFoundByAlternativeNames() {
        // "Round-Robin" matches the alternative name "round-robin", so the match ignores case.
        assertEquals(Mapper.ROUND_ROBIN, Util.extractEnumLoc(Mapper.class, LocatedString.wrap("Round-Robin"), null).getValue());
        assertNull(Util.extractEnumLoc(Mapper.class, LocatedString.wrap("hash"), null));
        // An empty string fits the enum, while an unknown name does not.
        assertTrue(Util.fitsEnum(Mapper.class, LocatedString.wrap("")));
        assertFalse(Util.fitsEnum(Mapper.class, LocatedString.wrap("hash")));
    }

    @Test
    public void rollFileMovesTheFileAsideUnderAFreeName() throws Exception {
        File dir = Files.createTempDirectory("roll").toFile();
        File data = new File(dir, "out.csv");
        // Writes and rolls the same file twice; each roll moves it out of the way.
        for (int i = 0; i < 2; i++) {
            Files.write(data.toPath(), ("run " + i).getBytes());
            Util.rollFile(data.getPath(), true, "Daily");
            assertFalse(data.exists());
        }
        String[] rolled = dir.list();
        Arrays.sort(rolled);
        assertEquals(2, rolled.length);
        // The first roll gets eight digits appended; the second, whose name would clash, gets ".1"
        // on top of that.
        assertTrue(rolled[0].matches("out\\.csv\\.\\d{8}"));
        assertEquals(rolled[0] + ".1", rolled[1]);
        // Called on a file that no longer exists; the test only requires it to return without
        // throwing.
        Util.rollFile(data.getPath(), false, null);
    }
}
