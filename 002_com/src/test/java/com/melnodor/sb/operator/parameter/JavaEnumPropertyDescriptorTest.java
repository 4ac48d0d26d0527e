/*
 * Checks that a JavaEnumPropertyDescriptor built with only some constants of an enum sets the bean
 * property from a listed constant. It also checks that an unlisted constant is refused with
 * TypecheckException and that the bean keeps its earlier value.
 */
package com.melnodor.sb.operator.parameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.melnodor.sb.operator.TypecheckException;

public class JavaEnumPropertyDescriptorTest {

    public enum Level { LOW, MEDIUM, HIGH }

    /**
     * Its getLevel and setLevel pair is what the descriptor named "Level" reads and writes.
     */
    public static class Bean {
        private Level level = Level.LOW;

        public Level getLevel() {
            return level;
        }

        public void setLevel(Level level) {
            this.level = level;
        }
    }

    /**
     * Builds the parameter map the descriptor reads: the property name mapped to a mutable
     * one-element list holding the string value.
     */
    private static Map<String, List<Object>> param(String value) {
        Map<String, List<Object>> params = new HashMap<String, List<Object>>();
        params.put("Level", new ArrayList<Object>(Arrays.asList(value)));
        return params;
    }

    @Test
    public void restrictedOptionsAcceptOnlyTheirOwnConstants() throws Exception {
        // Only LOW and MEDIUM are passed as options, so HIGH exists in the enum but is excluded.
        JavaEnumPropertyDescriptor<Level> pd =
                new JavaEnumPropertyDescriptor<Level>("Level", Bean.class, Level.class, Level.LOW, Level.MEDIUM);
        Bean bean = new Bean();
        pd.setValue(bean, param("MEDIUM"), null);
        assertEquals(Level.MEDIUM, bean.getLevel());
        try {
            pd.setValue(bean, param("HIGH"), null);
            fail("HIGH is not among the descriptor's options");
        } catch (TypecheckException expected) {
        }
        // The refused HIGH left the earlier MEDIUM in place.
        assertEquals(Level.MEDIUM, bean.getLevel());
    }
}
