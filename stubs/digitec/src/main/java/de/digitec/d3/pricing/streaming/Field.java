// Stand-in for the Digitec D3 streaming client's Field: one named value of an update message.
package de.digitec.d3.pricing.streaming;

public class Field {
    private final String name;
    private final String value;

    public Field(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
