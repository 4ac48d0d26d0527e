// Stand-in for BLPAPI's Element: a node of a message or request tree. A scalar holds one value (or none: null), an
// array holds values (scalars or complex elements), a complex element (SEQUENCE) holds named sub-elements.
package com.bloomberglp.blpapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Element {
    private final Name name;
    private Schema.Datatype datatype;
    private final boolean array;
    private final List<Object> values = new ArrayList<>();
    private final List<Element> elements = new ArrayList<>();

    /**
     * Elements are built here by public constructor or by of, with whatever name and datatype are
     * given, and nothing checks them against a schema.
     */
    public Element(String name, Schema.Datatype datatype, boolean array) {
        this.name = Name.getName(name);
        this.datatype = datatype;
        this.array = array;
    }

    /** An element for a Java value: Boolean, Integer, Long, Double, String, byte[], Datetime, a Map (a sequence of
     * sub-elements) or a List (an array of values or of maps). */
    public static Element of(String name, Object value) {
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            Element e = new Element(name, !list.isEmpty() && list.get(0) instanceof Map ? Schema.Datatype.SEQUENCE
                    : list.isEmpty() ? Schema.Datatype.STRING : datatypeOf(list.get(0)), true);
            for (Object v : list) {
                e.values.add(v instanceof Map ? of(name, v) : v);
            }
            return e;
        }
        if (value instanceof Map) {
            Element e = new Element(name, Schema.Datatype.SEQUENCE, false);
            for (Map.Entry<?, ?> en : ((Map<?, ?>) value).entrySet()) {
                e.elements.add(of(String.valueOf(en.getKey()), en.getValue()));
            }
            return e;
        }
        Element e = new Element(name, datatypeOf(value), false);
        if (value != null) {
            e.values.add(value);
        }
        return e;
    }

    private static Schema.Datatype datatypeOf(Object v) {
        if (v instanceof Boolean) {
            return Schema.Datatype.BOOL;
        } else if (v instanceof Integer) {
            return Schema.Datatype.INT32;
        } else if (v instanceof Long) {
            return Schema.Datatype.INT64;
        } else if (v instanceof Float) {
            return Schema.Datatype.FLOAT32;
        } else if (v instanceof Double) {
            return Schema.Datatype.FLOAT64;
        } else if (v instanceof byte[]) {
            return Schema.Datatype.BYTEARRAY;
        } else if (v instanceof Datetime) {
            return ((Datetime) v).hasParts(Datetime.DATE) ? Schema.Datatype.DATETIME : Schema.Datatype.TIME;
        } else if (v instanceof Character) {
            return Schema.Datatype.CHAR;
        }
        return Schema.Datatype.STRING;
    }

    public Name name() {
        return name;
    }

    public Schema.Datatype datatype() {
        return datatype;
    }

    public boolean isArray() {
        return array;
    }

    public boolean isComplexType() {
        return datatype == Schema.Datatype.SEQUENCE || datatype == Schema.Datatype.CHOICE;
    }

    public boolean isNull() {
        return !isComplexType() && values.isEmpty() || isComplexType() && !array && elements.isEmpty();
    }

    public int numValues() {
        return isComplexType() && !array ? 1 : values.size();
    }

    public int numElements() {
        return elements.size();
    }

    public boolean hasElement(String name) {
        for (Element e : elements) {
            if (e.name.toString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasElement(Name name) {
        return hasElement(name.toString());
    }

    public Element getElement(int index) {
        return elements.get(index);
    }

    public Element getElement(String name) {
        for (Element e : elements) {
            if (e.name.toString().equals(name)) {
                return e;
            }
        }
        throw new NotFoundException("Element '" + name + "' not found in " + this.name);
    }

    public Element getElement(Name name) {
        return getElement(name.toString());
    }

    public String getElementAsString(String name) {
        return getElement(name).getValueAsString();
    }

    public String getElementAsString(Name name) {
        return getElementAsString(name.toString());
    }

    public int getElementAsInt32(String name) {
        return getElement(name).getValueAsInt32();
    }

    public int getElementAsInt32(Name name) {
        return getElementAsInt32(name.toString());
    }

    public long getElementAsInt64(String name) {
        return getElement(name).getValueAsInt64();
    }

    private Object value(int index) {
        if (index >= values.size()) {
            throw new IndexOutOfBoundsException("Element " + name + " has " + values.size() + " values");
        }
        return values.get(index);
    }

    public Element getValueAsElement(int index) {
        Object v = value(index);
        if (!(v instanceof Element)) {
            throw new InvalidConversionException("Value " + index + " of " + name + " is not an element");
        }
        return (Element) v;
    }

    public Element getValueAsElement() {
        return isComplexType() && !array ? this : getValueAsElement(0);
    }

    public String getValueAsString(int index) {
        Object v = value(index);
        if (v instanceof Element) {
            throw new InvalidConversionException("Value of " + name + " is a complex element");
        }
        return v instanceof byte[] ? new String((byte[]) v) : String.valueOf(v);
    }

    public String getValueAsString() {
        return getValueAsString(0);
    }

    private Number number() {
        Object v = value(0);
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        try {
            return Double.valueOf(String.valueOf(v));
        } catch (NumberFormatException e) {
            throw new InvalidConversionException("Cannot convert " + datatype + " '" + v + "' of " + name + " to a number");
        }
    }

    private long integral() {
        Number n = number();
        if (n.doubleValue() != n.longValue()) {
            throw new InvalidConversionException("Cannot convert " + n + " of " + name + " to an integer");
        }
        return n.longValue();
    }

    public boolean getValueAsBool() {
        Object v = value(0);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if ("true".equalsIgnoreCase(String.valueOf(v)) || "false".equalsIgnoreCase(String.valueOf(v))) {
            return Boolean.parseBoolean(String.valueOf(v));
        }
        return integral() != 0;
    }

    public int getValueAsInt32() {
        long l = integral();
        if (l != (int) l) {
            throw new InvalidConversionException("Value " + l + " of " + name + " does not fit in an INT32");
        }
        return (int) l;
    }

    public long getValueAsInt64() {
        return integral();
    }

    public float getValueAsFloat32() {
        return number().floatValue();
    }

    public double getValueAsFloat64() {
        return number().doubleValue();
    }

    public byte[] getValueAsBytes() {
        Object v = value(0);
        if (v instanceof byte[]) {
            return (byte[]) v;
        }
        return String.valueOf(v).getBytes();
    }

    public Datetime getValueAsDatetime() {
        Object v = value(0);
        if (!(v instanceof Datetime)) {
            throw new InvalidConversionException("Cannot convert " + datatype + " of " + name + " to a Datetime");
        }
        return (Datetime) v;
    }

    /** Appends a value to an array element. */
    public void appendValue(Object value) {
        values.add(value);
    }

    /** Appends a new complex value to an array of sequences and returns it. */
    public Element appendElement() {
        // The new sequence is added whatever this element's datatype or array flag, so appending
        // to a scalar or to an array of strings still succeeds here.
        Element e = new Element(name.toString(), Schema.Datatype.SEQUENCE, false);
        values.add(e);
        return e;
    }

    /** Sets the scalar sub-element of the name, adding it when absent. */
    public void setElement(String name, Object value) {
        // A name this element does not have yet is added as a new scalar sub-element, typed from
        // the value. BLPAPI instead only accepts names that the element's schema defines.
        Element e = hasElement(name) ? getElement(name) : null;
        if (e == null) {
            e = new Element(name, datatypeOf(value), false);
            elements.add(e);
        }
        e.values.clear();
        e.values.add(value);
    }

    public void setElement(Name name, Object value) {
        setElement(name.toString(), value);
    }

    /** Adds a sub-element. */
    public Element addElement(Element e) {
        elements.add(e);
        return e;
    }

    /** Sets the single value of a scalar element. */
    public void setValue(Object value) {
        values.clear();
        values.add(value);
    }

    /** The values of this element (scalars, or elements for an array of sequences). */
    public List<Object> values() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        print(sb, 0);
        return sb.toString();
    }

    void print(StringBuilder sb, int indent) {
        char[] pad = new char[indent * 4];
        Arrays.fill(pad, ' ');
        sb.append(pad).append(name);
        if (array) {
            sb.append("[] = {\n");
            for (Object v : values) {
                if (v instanceof Element) {
                    ((Element) v).printBody(sb, indent + 1);
                } else {
                    sb.append(pad).append("    ").append(v).append('\n');
                }
            }
            sb.append(pad).append("}\n");
        } else if (isComplexType()) {
            sb.append(" = {\n");
            for (Element e : elements) {
                e.print(sb, indent + 1);
            }
            sb.append(pad).append("}\n");
        } else {
            sb.append(" = ").append(values.isEmpty() ? "" : values.get(0)).append('\n');
        }
    }

    private void printBody(StringBuilder sb, int indent) {
        char[] pad = new char[indent * 4];
        Arrays.fill(pad, ' ');
        sb.append(pad).append(name).append(" = {\n");
        for (Element e : elements) {
            e.print(sb, indent + 1);
        }
        sb.append(pad).append("}\n");
    }
}
