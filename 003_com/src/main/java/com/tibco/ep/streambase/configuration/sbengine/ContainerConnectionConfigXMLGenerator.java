/*
 * Turns one container connection into a container-connection element appended under a given
 * parent, with the connection's source as the source attribute and its destination as the dest
 * attribute.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes one container connection as a container-connection element of the deploy file.
 */
final class ContainerConnectionConfigXMLGenerator {

    private final ContainerConnection containerConnection;

    ContainerConnectionConfigXMLGenerator(ContainerConnection containerConnection) {
        BasicUtils.assertNotNull("containerConnection", containerConnection);
        this.containerConnection = containerConnection;
    }

    /**
     * The element is made by d, so d must be the document that owns parentElt, or the DOM
     * appendChild call rejects it.
     */
    void generate(Document d, Element parentElt) {
        Element elt = d.createElement("container-connection");
        elt.setAttribute("source", containerConnection.source);
        elt.setAttribute("dest", containerConnection.destination);
        parentElt.appendChild(elt);
    }
}
