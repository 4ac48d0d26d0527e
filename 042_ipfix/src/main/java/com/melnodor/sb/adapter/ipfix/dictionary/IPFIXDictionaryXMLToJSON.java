/*
 * Converts an IPFIX information-element registry XML file into the JSON shape IPFIXDictionary
 * loads. The result holds one enterprise with id 0, empty organization, contact and email, and the
 * registry's records as its entities. The DOM parser is set not to load external entities, DTDs or
 * XIncludes. Under the first registry element it scans each child registry with id
 * ipfix-information-elements. Each record child is parsed by IPFIXEntity and kept only if parsing
 * succeeds and it has a data type.
 */
package com.melnodor.sb.adapter.ipfix.dictionary;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.adapter.ipfix.parse.IPFIXEntity;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IPFIXDictionaryXMLToJSON {

    public static JSONObject convert(String filename) throws ParserConfigurationException, SAXException, IOException {
        File fXmlFile = new File(filename);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbFactory.setXIncludeAware(false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(fXmlFile);
        // normalize merges adjacent text nodes, so each record child's text is read as one node.
        doc.getDocumentElement().normalize();

        NodeList registryNodeList = doc.getElementsByTagName("registry");
        JSONArray entities = new JSONArray();
        // If the file has no registry element, no error is raised; the result is an enterprise
        // with an empty entity list.
        if (registryNodeList.getLength() > 0) {
            //There should only be 1 registry
            Node registryNode = registryNodeList.item(0);
            for (int childNodeIndex = 0; childNodeIndex < registryNode.getChildNodes().getLength(); ++childNodeIndex) {
                Node registryChildNode = registryNode.getChildNodes().item(childNodeIndex);
                // Every child matching the id is scanned, so if there were several, all their
                // records would be added.
                if (isIPFIXInformationElementsNode(registryChildNode)) {
                    //Should only be 1
                    for (int entityNodeIndex = 0; entityNodeIndex < registryChildNode.getChildNodes().getLength(); ++entityNodeIndex) {
                        if (isIPFIXInformationElementsRecordNode(registryChildNode.getChildNodes().item(entityNodeIndex))) {
                            IPFIXEntity ipfixEntity = new IPFIXEntity();
                            // Records that fail to parse or lack a dataType are dropped, because
                            // IPFIXDictionary rejects entities with unknown data types.
                            if (ipfixEntity.parse((Element) registryChildNode.getChildNodes().item(entityNodeIndex))) {
                                //If we have a dataType, then it is valid for an IPFIX Field
                                if (!Util.isEmpty(ipfixEntity.getDataType())) {
                                    entities.add(ipfixEntity.getJSONObject());
                                }
                            }
                        }
                    }
                }
            }
        }
        JSONArray enterprises = new JSONArray();
        JSONObject baseEnterprise = new JSONObject();
        // Enterprise id 0 with blank metadata stands for the standard registry's own fields.
        baseEnterprise.put("id", 0);
        baseEnterprise.put("organization", "");
        baseEnterprise.put("contact", "");
        baseEnterprise.put("email", "");
        baseEnterprise.put("entities", entities);
        enterprises.add(baseEnterprise);
        JSONObject dictionary = new JSONObject();
        dictionary.put("enterprises", enterprises);

        return dictionary;
    }

    private static boolean isIPFIXInformationElementsNode(Node node) {
        return node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes() &&
                ((Element) node).getNodeName().equals("registry") &&
                ((Element) node).getAttribute("id") != null &&
                ((Element) node).getAttribute("id").equals("ipfix-information-elements");
    }

    /**
     * Matches only element nodes named record that have children, so empty record elements are
     * skipped.
     */
    private static boolean isIPFIXInformationElementsRecordNode(Node node) {
        return node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes() &&
                ((Element) node).getNodeName().equals("record");
    }

    /**
     * Reads ipfix.xml from the working directory and prints the converted JSON to standard output.
     */
    public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {
        JSONObject json = convert("ipfix.xml");
        System.out.println("Conversion: \r\n" + json.toJSONString());
    }
}
