package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.net.URL;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A configuration whose runtime section says what the server runs: its application elements
 * (one container each) and container connections. The server configuration carries one, and a
 * deploy file is one.
 */
public abstract class RuntimeConf extends ConfFile
{
    /** Name of the section holding the application and container-connections elements. */
    public static final String RUNTIME_TAG = "runtime";

    protected RuntimeConf()
    {
    }

    protected RuntimeConf(File confFilePath) throws StreamBaseException
    {
        super(confFilePath);
    }

    protected RuntimeConf(File confFilePath, CompilerProperties.Sbd.ConfFileValidation validation) throws StreamBaseException
    {
        super(confFilePath, validation);
    }

    protected RuntimeConf(String confFileAsXMLString, URL sourceSystemId) throws StreamBaseException
    {
        super(confFileAsXMLString, sourceSystemId);
    }

    protected RuntimeConf(String confFileAsXMLString, URL sourceSystemId, boolean decipher) throws StreamBaseException
    {
        super(confFileAsXMLString, sourceSystemId, decipher);
    }

    protected RuntimeConf(String confFileAsXMLString, CompilerProperties.Sbd.ConfFileValidation validation)
        throws StreamBaseException
    {
        super(confFileAsXMLString, validation);
    }

    protected RuntimeConf(String confFileAsXMLString, CompilerProperties.Sbd.ConfFileValidation validation, URL sourceSystemId)
        throws StreamBaseException
    {
        super(confFileAsXMLString, validation, sourceSystemId);
    }

    protected RuntimeConf(InputSource source) throws StreamBaseException
    {
        super(source);
    }

    protected RuntimeConf(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation) throws StreamBaseException
    {
        super(source, validation);
    }

    protected RuntimeConf(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation, Map<String, String> envVars)
        throws StreamBaseException
    {
        super(source, validation, envVars);
    }

    /** @return the archive this configuration was read from, or null */
    public SBARGenerator.SBAR getOwnerSBAR()
    {
        return null;
    }

    /** @return the configuration this one falls back to, or null */
    public ConfFile getParentConf()
    {
        return null;
    }

    /**
     * @return this configuration's runtime section as a deploy document, which is what an archive
     *         built from it carries
     */
    public String getTranslatedDeployText() throws StreamBaseException
    {
        Document doc = Xml.newDocument();
        Element deploy = Xml.addElement(doc, "deploy");
        ConfTag runtime = getModuleTag(Xml.NOT_REQUIRED, RUNTIME_TAG);
        deploy.appendChild(runtime == null ? doc.createElement(RUNTIME_TAG) : doc.importNode(runtime.getTag(), true));
        return Xml.serialize(deploy);
    }
}
