// Stand-in for BLPAPI's Service: an opened service whose requests a session sends.
package com.bloomberglp.blpapi;

public class Service {
    private final String name;

    Service(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /** A request of the operation, with the array and sequence elements the operation takes. */
    public Request createRequest(String operation) {
        Request r = new Request(this, operation);
        // The same five operations are accepted whatever this service's name, each with a fixed
        // parameter set, whereas in BLPAPI each service's schema defines its operations.
        switch (operation) {
        case "ReferenceDataRequest":
            r.asElement().addElement(new Element("securities", Schema.Datatype.STRING, true));
            r.asElement().addElement(new Element("fields", Schema.Datatype.STRING, true));
            r.asElement().addElement(new Element("overrides", Schema.Datatype.SEQUENCE, true));
            break;
        case "FieldInfoRequest":
            r.asElement().addElement(new Element("id", Schema.Datatype.STRING, true));
            break;
        case "FieldSearchRequest":
            r.asElement().addElement(new Element("include", Schema.Datatype.SEQUENCE, false));
            break;
        case "SnapshotRequest":
        case "AuthorizationRequest":
            break;
        default:
            throw new NotFoundException("Service " + name + " has no operation " + operation);
        }
        return r;
    }

    public Request createAuthorizationRequest() {
        return createRequest("AuthorizationRequest");
    }

    @Override
    public String toString() {
        return name;
    }
}
