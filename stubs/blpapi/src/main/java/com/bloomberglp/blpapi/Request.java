// Stand-in for BLPAPI's Request: an operation of a service and its parameter elements.
package com.bloomberglp.blpapi;

public class Request {
    private final Service service;
    private final Element root;

    Request(Service service, String operation) {
        this.service = service;
        this.root = new Element(operation, Schema.Datatype.SEQUENCE, false);
    }

    public Service service() {
        return service;
    }

    public String operation() {
        return root.name().toString();
    }

    public Element asElement() {
        return root;
    }

    public Element getElement(String name) {
        return root.getElement(name);
    }

    public void set(String name, Object value) {
        root.setElement(name, value);
    }

    public void set(Name name, Object value) {
        root.setElement(name, value);
    }

    /** Appends a value to the array parameter of the name. */
    public void append(String name, Object value) {
        if (!root.hasElement(name)) {
            root.addElement(new Element(name, Schema.Datatype.STRING, true));
        }
        root.getElement(name).appendValue(value);
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
