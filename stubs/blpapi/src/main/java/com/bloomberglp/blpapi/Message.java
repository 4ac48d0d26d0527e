// Stand-in for BLPAPI's Message: a message type, a correlation id, a topic and service, and an element tree.
package com.bloomberglp.blpapi;

public class Message {
    private final Name messageType;
    private final CorrelationID correlationID;
    private final Element root;
    private final String topicName;
    private final Service service;

    public Message(String messageType, CorrelationID correlationID, Element root, String topicName, Service service) {
        this.messageType = Name.getName(messageType);
        this.correlationID = correlationID;
        this.root = root != null ? root : new Element(messageType, Schema.Datatype.SEQUENCE, false);
        this.topicName = topicName;
        this.service = service;
    }

    public Name messageType() {
        return messageType;
    }

    public CorrelationID correlationID() {
        return correlationID;
    }

    public Element asElement() {
        return root;
    }

    public String topicName() {
        return topicName;
    }

    public Service service() {
        return service;
    }

    public int numElements() {
        return root.numElements();
    }

    public boolean hasElement(String name) {
        return root.hasElement(name);
    }

    public boolean hasElement(Name name) {
        return root.hasElement(name);
    }

    public Element getElement(String name) {
        return root.getElement(name);
    }

    public Element getElement(Name name) {
        return root.getElement(name);
    }

    public String getElementAsString(String name) {
        return root.getElementAsString(name);
    }

    public String getElementAsString(Name name) {
        return root.getElementAsString(name);
    }

    /**
     * Of BLPAPI's typed element getters, this Message offers only the string and INT32 ones; read
     * other types through getElement.
     */
    public int getElementAsInt32(String name) {
        return root.getElementAsInt32(name);
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
