// Stand-in for the FXall TCPI API's order XML: writes the properties of an order and its parts as elements.
package com.fxall.coreOrder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

final class Xml {
    private Xml() {
    }

    static String of(String name, Object bean) {
        StringBuilder b = new StringBuilder();
        write(b, name, bean);
        return b.toString();
    }

    private static void write(StringBuilder b, String name, Object value) {
        if (value == null) {
            return;
        }
        b.append('<').append(name).append('>');
        if (value.getClass().getPackage() == Xml.class.getPackage()) {
            Method[] methods = value.getClass().getMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method m : methods) {
                if (m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers())
                    || !Character.isUpperCase(m.getName().charAt(0)) || m.getName().equals("InCompetition")) {
                    continue;
                }
                try {
                    Object v = m.invoke(value);
                    if (v instanceof Enumeration) {
                        for (Enumeration<?> e = (Enumeration<?>) v; e.hasMoreElements();) {
                            Object item = e.nextElement();
                            write(b, item instanceof String ? "Line" : item.getClass().getSimpleName(), item);
                        }
                    } else if (!(v instanceof Integer && m.getName().startsWith("Num") && m.getName().length() > 3)) {
                        write(b, m.getName(), v);
                    }
                } catch (ReflectiveOperationException e) {
                    // not a property
                }
            }
        } else {
            b.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        b.append("</").append(name).append('>');
    }
}
