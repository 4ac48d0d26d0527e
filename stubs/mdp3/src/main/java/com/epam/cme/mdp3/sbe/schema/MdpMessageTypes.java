// Stand-in for the CME MDP3 handler's message types: the SBE templates file (messageSchema XML with its types,
// messages, fields and groups) read into message types indexed by template id.
package com.epam.cme.mdp3.sbe.schema;

import com.epam.cme.mdp3.SemanticMsgType;
import com.epam.cme.mdp3.sbe.message.meta.MdpMessageType;
import com.epam.cme.mdp3.sbe.message.meta.MetadataContainer;
import com.epam.cme.mdp3.sbe.message.meta.SbeFieldType;
import com.epam.cme.mdp3.sbe.message.meta.SbeGroupType;
import com.epam.cme.mdp3.sbe.message.meta.SbePrimitiveType;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MdpMessageTypes {
    private final MdpMessageType[] messageTypes;
    private final Map<String, Element> types = new HashMap<>();

    public MdpMessageTypes(URI templatesFile) throws MdpMessageTypeBuildException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Element root = f.newDocumentBuilder().parse(templatesFile.toString()).getDocumentElement();
            List<MdpMessageType> list = new ArrayList<>();
            int maxId = 0;
            for (Element child : children(root)) {
                if (local(child).equals("types")) {
                    for (Element t : children(child)) {
                        types.put(t.getAttribute("name"), t);
                    }
                }
            }
            for (Element child : children(root)) {
                if (local(child).equals("message")) {
                    int id = Integer.parseInt(child.getAttribute("id"));
                    list.add(new MdpMessageType(id, child.getAttribute("name"),
                            SemanticMsgType.fromFixValue(child.getAttribute("semanticType")), container(child)));
                    maxId = Math.max(maxId, id);
                }
            }
            if (list.isEmpty()) {
                throw new IllegalArgumentException("no message in " + templatesFile);
            }
            messageTypes = new MdpMessageType[maxId + 1];
            for (MdpMessageType t : list) {
                messageTypes[t.getId()] = t;
            }
        } catch (Exception e) {
            throw new MdpMessageTypeBuildException("Cannot read the templates file " + templatesFile + ": " + e.getMessage(), e);
        }
    }

    /** The message types, indexed by template id (null where no template has the id). */
    public MdpMessageType[] getMessageTypes() {
        return messageTypes;
    }

    private MetadataContainer container(Element e) {
        List<SbeFieldType> fields = new ArrayList<>();
        List<SbeGroupType> groups = new ArrayList<>();
        for (Element child : children(e)) {
            String kind = local(child);
            if (kind.equals("field")) {
                fields.add(field(child));
            } else if (kind.equals("group")) {
                groups.add(new SbeGroupType(new SbeGroupType.GroupType(child.getAttribute("name"),
                        Integer.parseInt(child.getAttribute("id"))), container(child)));
            }
        }
        return new MetadataContainer(fields, groups);
    }

    private SbeFieldType field(Element field) {
        SbeFieldType.FieldType ft = new SbeFieldType.FieldType(field.getAttribute("name"),
                Integer.parseInt(field.getAttribute("id")), field.getAttribute("semanticType"));
        String typeName = field.getAttribute("type");
        Element type = types.get(typeName);
        if (type == null) { // a primitive named directly
            return new SbeFieldType(ft, SbePrimitiveType.fromString(typeName), 1, false, false);
        }
        switch (local(type)) {
        case "composite":
            boolean mantissa = false, exponent = false;
            for (Element part : children(type)) {
                mantissa |= part.getAttribute("name").equals("mantissa");
                exponent |= part.getAttribute("name").equals("exponent");
            }
            return new SbeFieldType(ft, null, 1, true, mantissa && exponent);
        case "enum":
        case "set":
            return new SbeFieldType(ft, primitive(type.getAttribute("encodingType")), 1, false, false);
        default:
            String length = type.getAttribute("length");
            return new SbeFieldType(ft, SbePrimitiveType.fromString(type.getAttribute("primitiveType")),
                    length.isEmpty() ? 1 : Integer.parseInt(length), false, false);
        }
    }

    /** An encoding type names a primitive or another type (e.g. uInt8NULL). */
    private SbePrimitiveType primitive(String encodingType) {
        SbePrimitiveType p = SbePrimitiveType.fromString(encodingType);
        if (p == null && types.containsKey(encodingType)) {
            p = SbePrimitiveType.fromString(types.get(encodingType).getAttribute("primitiveType"));
        }
        return p;
    }

    private static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); ++i) {
            if (nl.item(i) instanceof Element) {
                out.add((Element) nl.item(i));
            }
        }
        return out;
    }
}
