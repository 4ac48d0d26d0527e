package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Prepares a server configuration document for use: every &lt;sb-include file="..."/&gt; is
 * replaced by the contents of the file it names (resolved against the including document), and
 * every ${NAME} in attribute values and text is replaced by that environment variable.
 */
public class SBConfPreprocess
{
    private final Map<String, String> envVars;
    private final Set<String> includeFileNames = new LinkedHashSet<String>();

    public SBConfPreprocess(Map<String, String> envVars)
    {
        this.envVars = envVars;
    }

    /** @return the files included so far, in the order they were first read */
    public Set<String> getIncludeFileNames()
    {
        return includeFileNames;
    }

    /**
     * @param systemId the location of the document, which relative include paths are resolved
     *        against; null resolves them against the working directory
     */
    public Element preprocessSbConf(Element topLevel, String systemId) throws StreamBaseException
    {
        List<String> including = new ArrayList<String>();
        File self = file(systemId);
        if (self != null) {
            try {
                including.add(self.getCanonicalPath());
            } catch (IOException e) {
                // the document's own path is only used to detect it including itself
            }
        }
        expandIncludes(topLevel, self != null ? self.getParentFile() : new File("."), including);
        expandVariables(topLevel);
        return topLevel;
    }

    private void expandIncludes(Element parent, File baseDir, List<String> including) throws StreamBaseException
    {
        List<Element> includes = new ArrayList<Element>();
        NodeList all = parent.getElementsByTagName(SBDConf.SbInclude.TAG);
        for (int i = 0; i < all.getLength(); i++) {
            includes.add((Element) all.item(i));
        }
        for (Element include : includes) {
            String fileName = ConfFile.expandEnvironmentVariables(Xml.attribute(include, SBDConf.Attr.FILE, Xml.NON_EMPTY), envVars);
            File file = new File(fileName);
            if (!file.isAbsolute()) {
                file = new File(baseDir, fileName);
            }
            String path;
            try {
                path = file.getCanonicalPath();
            } catch (IOException e) {
                throw new StreamBaseException(Msg.format("Unable to resolve included file {0}: {1}", file, e), e);
            }
            if (including.contains(path)) {
                throw new StreamBaseException(Msg.format("Configuration file {0} includes itself", path));
            }
            Document included;
            try {
                included = Xml.parseFile(path);
            } catch (IOException e) {
                throw new StreamBaseException(Msg.format("Unable to read included file {0}: {1}", path, e), e);
            }
            includeFileNames.add(path);
            including.add(path);
            Element root = included.getDocumentElement();
            expandIncludes(root, new File(path).getParentFile(), including);
            including.remove(path);
            Node target = include.getParentNode();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                target.insertBefore(target.getOwnerDocument().importNode(n, true), include);
            }
            target.removeChild(include);
        }
    }

    private void expandVariables(Node node)
    {
        if (node.getNodeType() == Node.TEXT_NODE) {
            node.setNodeValue(ConfFile.expandEnvironmentVariables(node.getNodeValue(), envVars));
            return;
        }
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                a.setValue(ConfFile.expandEnvironmentVariables(a.getValue(), envVars));
            }
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            expandVariables(c);
        }
    }

    /** @return the file a system id names, or null if it names no file */
    private static File file(String systemId)
    {
        if (systemId != null) {
            try {
                URI uri = new URI(systemId);
                if ("file".equals(uri.getScheme())) {
                    return new File(uri);
                }
            } catch (Exception e) {
                // not a file location; includes resolve against the working directory
            }
        }
        return null;
    }
}
