/*
 * Reads a configuration document into a tag tree that subclasses query. Every reading constructor
 * funnels into read, which parses with a fresh namespace-aware, XInclude-aware builder, snapshots
 * the parsed tree, passes it through the subclass's preprocess hook, optionally deciphers
 * enciphered values, validates the result against the subclass's XSD, and stores it with setTag.
 * Subclasses supply the XSD text and may supply a resolver for files the XSD includes; the static
 * helpers load both from the classpath. The environment-variable map is held only for callers;
 * read itself never expands ${NAME} references.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A configuration document read from a file, a string or an input source. Reading parses the
 * XML, keeps a copy of the document as written (see {@link #getUnmodifiedConf()}), lets the
 * subclass preprocess it, deciphers enciphered parameter values, and checks the result against
 * the subclass's XSD at the requested validation level: off, warning (problems are logged) or
 * error (problems fail the read).
 */
public abstract class ConfFile extends ConfFileSubTag
{
    /** Files pulled in while preprocessing, in the order they were first included. */
    protected final Set<String> includedFileNames = new LinkedHashSet<String>();

    /**
     * Starts as the process environment; only the constructor taking a map replaces it, and a null
     * map keeps this default.
     */
    private Map<String, String> environmentVariables = System.getenv();
    private ConfTag unmodifiedConf;

    /**
     * Group 1 is the name between "${" and the first "}"; it must be non-empty, so "${}" is not
     * matched.
     */
    private static final Pattern ENV_VAR = Pattern.compile("\\$\\{([^}]+)\\}");

    /** An empty configuration with no document; subclasses fill it in. */
    protected ConfFile()
    {
    }

    protected ConfFile(File confFilePath) throws StreamBaseException
    {
        // The validation level comes from the compiler properties; see defaultValidation.
        this(confFilePath, defaultValidation());
    }

    protected ConfFile(File confFilePath, CompilerProperties.Sbd.ConfFileValidation validation) throws StreamBaseException
    {
        // Fails before parsing so an unreadable path gives a plain message instead of a parser
        // error.
        if (!confFilePath.canRead()) {
            throw new StreamBaseException(Msg.format("Unable to read configuration file: {0}", confFilePath));
        }
        // The absolute file URI becomes the system ID, so relative XInclude references resolve
        // against the file's own directory.
        read(new InputSource(confFilePath.getAbsoluteFile().toURI().toString()), validation, true);
    }

    protected ConfFile(String confFileAsXMLString, URL sourceSystemId) throws StreamBaseException
    {
        this(confFileAsXMLString, sourceSystemId, true);
    }

    /**
     * Passing false skips decipher, leaving enciphered values in the stored tree as written.
     */
    protected ConfFile(String confFileAsXMLString, URL sourceSystemId, boolean decipher) throws StreamBaseException
    {
        read(stringSource(confFileAsXMLString, sourceSystemId), defaultValidation(), decipher);
    }

    protected ConfFile(String confFileAsXMLString, CompilerProperties.Sbd.ConfFileValidation validation) throws StreamBaseException
    {
        // A null system ID leaves the source without one, so relative references in the string
        // cannot be resolved against a location.
        this(confFileAsXMLString, validation, null);
    }

    protected ConfFile(String confFileAsXMLString, CompilerProperties.Sbd.ConfFileValidation validation, URL sourceSystemId)
        throws StreamBaseException
    {
        read(stringSource(confFileAsXMLString, sourceSystemId), validation, true);
    }

    protected ConfFile(InputSource source) throws StreamBaseException
    {
        this(source, defaultValidation());
    }

    protected ConfFile(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation) throws StreamBaseException
    {
        read(source, validation, true);
    }

    protected ConfFile(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation, Map<String, String> envVars)
        throws StreamBaseException
    {
        if (envVars != null) {
            // Set before read, so an overriding preprocess, which runs inside read, already sees
            // this map.
            environmentVariables = envVars;
        }
        read(source, validation, true);
    }

    /** @return the XSD text the document is checked against */
    protected abstract String getConfFileXSD() throws StreamBaseException;

    /** @return the resolver for files the XSD refers to, or null */
    protected LSResourceResolver getResourceResolver() throws StreamBaseException
    {
        return null;
    }

    /**
     * Rewrites the top-level element before it is validated; the default keeps it as read.
     */
    protected Element preprocess(Element topLevel, String systemId) throws StreamBaseException
    {
        return topLevel;
    }

    /** @return the variables that ${NAME} references in the document are replaced with */
    public Map<String, String> getEnvironmentVariableSubstitutions()
    {
        return Collections.unmodifiableMap(environmentVariables);
    }

    /** @return the document as it was read, before preprocessing */
    public ConfTag getUnmodifiedConf()
    {
        return unmodifiedConf;
    }

    /**
     * Replaces every ${NAME} whose name the map holds with its value; other references stay.
     */
    public static String expandEnvironmentVariables(String text, Map<String, String> envVars)
    {
        // Fast path that skips the regex when no reference can be present; null text is returned
        // as null.
        if (text == null || text.indexOf("${") < 0) {
            return text;
        }
        Matcher m = ENV_VAR.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = envVars == null ? null : envVars.get(m.group(1));
            // quoteReplacement stops "$" or "\" in a value from being read as group references. An
            // unknown name keeps its original text: with HOME=/u, "${HOME}/x ${NOPE}" becomes
            // "/u/x ${NOPE}".
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * @return the text of the XSD at the classpath location, loaded with the conf's class loader
     */
    protected static String loadXSDFromJarPath(ConfFile conf, String jarPath) throws StreamBaseException
    {
        // Uses the concrete subclass's class loader, so the XSD is found in the jar that holds
        // that subclass.
        InputStream in = conf.getClass().getClassLoader().getResourceAsStream(jarPath);
        if (in == null) {
            throw new StreamBaseException(Msg.format("Unable to find configuration schema in jar at: {0}", jarPath));
        }
        try {
            return Util.readStream(new InputStreamReader(in, StandardCharsets.UTF_8)).toString();
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Unable to read configuration schema {0}: {1}", jarPath, e), e);
        } finally {
            // Closes the stream whether reading succeeded or failed.
            Util.close(in);
        }
    }

    /**
     * @return a resolver that finds schemas the XSD includes under the classpath root
     */
    protected static LSResourceResolver createJarPathResourceResolver(final ConfFile conf, final String root)
        throws StreamBaseException
    {
        // The builder is needed only for its DOM implementation, cast to the load/save interface
        // that can create LSInput objects.
        final DOMImplementationLS ls = (DOMImplementationLS) newDocumentBuilder().getDOMImplementation();
        return new LSResourceResolver() {
            @Override
            public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI)
            {
                // Returning null tells the schema factory to resolve the reference itself.
                if (systemId == null) {
                    return null;
                }
                // Only the last path segment is kept and appended directly to root, so root must
                // end with a "/": systemId "schemas/common.xsd" with root "conf/" loads
                // "conf/common.xsd". With no slash, lastIndexOf gives -1 and the whole ID is used.
                String name = systemId.substring(systemId.lastIndexOf('/') + 1);
                InputStream in = conf.getClass().getClassLoader().getResourceAsStream(root + name);
                if (in == null) {
                    return null;
                }
                LSInput input = ls.createLSInput();
                input.setByteStream(in);
                input.setSystemId(systemId);
                return input;
            }
        };
    }

    private static CompilerProperties.Sbd.ConfFileValidation defaultValidation()
    {
        // valueOf throws IllegalArgumentException when the property text is not exactly a constant
        // name.
        return CompilerProperties.Sbd.ConfFileValidation.valueOf(CompilerProperties.getInstance().SBD.VALIDATE_CONFIG_FILES);
    }

    private static InputSource stringSource(String xml, URL sourceSystemId)
    {
        InputSource source = new InputSource(new StringReader(xml));
        if (sourceSystemId != null) {
            source.setSystemId(sourceSystemId.toString());
        }
        return source;
    }

    private static DocumentBuilder newDocumentBuilder() throws StreamBaseException
    {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for schema validation of namespaced elements;
            // XIncludes are merged during parsing, so preprocess and validation see the included
            // content.
            dbf.setNamespaceAware(true);
            dbf.setXIncludeAware(true);
            return dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new StreamBaseException(e);
        }
    }

    private void read(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation, boolean decipher)
        throws StreamBaseException
    {
        Document doc;
        try {
            doc = newDocumentBuilder().parse(source);
        } catch (SAXException e) {
            throw new StreamBaseException(Msg.format("Unable to parse configuration {0}: {1}",
                                                     Util.isEmpty(source.getSystemId()) ? "" : source.getSystemId(),
                                                     e.getMessage()), e);
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Unable to read configuration {0}: {1}", source.getSystemId(), e), e);
        }
        // The deep clone is taken before preprocess and decipher change the document, so the
        // snapshot keeps enciphered values and the structure as written.
        unmodifiedConf = new ConfFileSubTag((Element) doc.getDocumentElement().cloneNode(true));
        // Whatever element preprocess returns, not the parsed root, is the one deciphered,
        // validated and stored.
        Element top = preprocess(doc.getDocumentElement(), source.getSystemId());
        if (decipher) {
            decipher(top);
        }
        // At level off the XSD is never requested, so getConfFileXSD is not called.
        if (validation != CompilerProperties.Sbd.ConfFileValidation.off) {
            validate(top, validation);
        }
        // Reached only when validation passed or merely warned; when validation throws, no tag is
        // set.
        setTag(top);
    }

    /** Replaces the value of every element marked enciphered="true" with its plain text. */
    private static void decipher(Element top)
    {
        // Matches every descendant element at any depth, excluding top itself; changing attributes
        // does not alter the list while it is walked.
        NodeList all = top.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            // An element marked enciphered but lacking a value attribute is skipped, as is any
            // element whose flag is not "true" in any letter case.
            if ("true".equalsIgnoreCase(e.getAttribute("enciphered")) && e.hasAttribute("value")) {
                e.setAttribute("value", MasterSecretManager.getInstance().decryptIfNeeded(e.getAttribute("value")));
            }
        }
    }

    private void validate(Element top, CompilerProperties.Sbd.ConfFileValidation validation) throws StreamBaseException
    {
        // Problems are collected instead of stopping at the first, so the final message lists them
        // all.
        final List<String> problems = new ArrayList<String>();
        try {
            SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            LSResourceResolver resolver = getResourceResolver();
            if (resolver != null) {
                sf.setResourceResolver(resolver);
            }
            // The XSD is compiled from its text on every validation; having no system ID, it can
            // resolve includes only through the resolver.
            Validator validator = sf.newSchema(new StreamSource(new StringReader(getConfFileXSD()))).newValidator();
            validator.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException e)
                {
                    problems.add(e.getMessage());
                }

                @Override
                public void error(SAXParseException e)
                {
                    problems.add(e.getMessage());
                }

                @Override
                public void fatalError(SAXParseException e)
                {
                    problems.add(e.getMessage());
                }
            });
            validator.validate(new DOMSource(top));
        } catch (SAXException e) {
            // A SAXException from compiling a broken XSD is also counted as a problem, so at
            // warning level even a bad schema only produces a log message.
            problems.add(e.getMessage());
        } catch (IOException e) {
            problems.add(e.toString());
        }
        if (problems.isEmpty()) {
            return;
        }
        // Problems are joined with "; ": problems "a" and "b" give "…schema: a; b".
        String message = Msg.format("Configuration {0} does not match its schema: {1}",
                                    top.getTagName(), Util.join("; ", problems));
        // Only level error fails the read; any other level that reaches this point logs a warning
        // and keeps the document.
        if (validation == CompilerProperties.Sbd.ConfFileValidation.error) {
            throw new StreamBaseException(message);
        }
        Msg.warn(message);
    }
}
