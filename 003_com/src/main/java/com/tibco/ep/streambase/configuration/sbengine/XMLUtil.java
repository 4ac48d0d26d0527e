package com.tibco.ep.streambase.configuration.sbengine;

import java.text.MessageFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common parts of the XML files generated from the configuration.
 */
final class XMLUtil {

    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    private XMLUtil() {
    }

    /**
     * Declares the schema of the root element: root.xsd in the given schema folder.
     */
    static void addNamespaces(Document d, Element rootElement, String schemaFolder) {
        rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XSI_NAMESPACE);
        rootElement.setAttributeNS(XSI_NAMESPACE, "xsi:noNamespaceSchemaLocation",
                schemaFolder + "/" + rootElement.getTagName() + ".xsd");
    }

    /**
     * Puts comments ahead of the root element saying that the file is generated, when, and for
     * which module.
     */
    static void addDocumentation(Document d, Element rootElement, SBDeployObjects sbDeployObjects) {
        d.appendChild(d.createComment(SBEngineMessageBundle.XML_UTIL_GENERATED_HEADER_1));
        d.appendChild(d.createComment(MessageFormat.format(SBEngineMessageBundle.XML_UTIL_GENERATED_HEADER_2, new Date())));
        d.appendChild(d.createComment(MessageFormat.format(SBEngineMessageBundle.XML_UTIL_GENERATED_HEADER_3,
                sbDeployObjects.getDeployContainerName(), sbDeployObjects.getDeployModuleName())));
    }
}
