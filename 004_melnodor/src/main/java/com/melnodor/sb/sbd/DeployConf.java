package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.w3c.dom.ls.LSResourceResolver;

/**
 * Deployment configuration document, checked against the sbdeploy.xsd schema loaded from the
 * classpath. ownerSBAR is set only by the String and InputStream constructors that take one;
 * otherwise it stays null.
 */
public class DeployConf extends RuntimeConf
{
    /**
     * Also the base path for resolving schema references, so any file the deploy schema includes
     * must be packaged under this root.
     */
    private static String       DEPLOY_FILE_XSD_ROOT    = "com/melnodor/sb/sbd/";

    private static String       DEPLOY_FILE_XSD_JARPATH = DEPLOY_FILE_XSD_ROOT + "sbdeploy.xsd";

    private final SBARGenerator.SBAR ownerSBAR;

    private ConfFile            parentConf              = null;

    /**
     * Instantiate an XML Document from a Deploy XML file. The file is checked against
     * the configured validation level - if errors occur an exception will be thrown.
     * 
     * @param confFilePath The path of conf file to open
     * @throws StreamBaseException If errors are found
     */
    public DeployConf(File confFilePath, ConfFile parentConf) throws StreamBaseException
    {
        // The validation level is read from the compiler properties on every construction. Enum
        // valueOf throws IllegalArgumentException if the property is not a constant name of
        // ConfFileValidation.
        this(confFilePath, CompilerProperties.Sbd.ConfFileValidation.valueOf(CompilerProperties.getInstance().SBD.VALIDATE_CONFIG_FILES),
                parentConf);
    }

    public DeployConf(File confFilePath,
                      CompilerProperties.Sbd.ConfFileValidation validation,
                      ConfFile parentConf) throws StreamBaseException
    {
        super(confFilePath, validation);
        ownerSBAR = null;
        this.parentConf = parentConf;
    }

    /**
     * Instantiate an XML Document from a Deploy XML string. The document is checked against
     * the configured validation level - if errors occur an exception will be thrown.
     * 
     * @param confFileAsXmlString The string containing the serialized XML form of the
     * deployment document.
     * @throws StreamBaseException If errors are found
     */
    public DeployConf(String confFileAsXmlString, SBARGenerator.SBAR ownerSBAR, ConfFile parentConf) throws StreamBaseException
    {
        super(confFileAsXmlString, CompilerProperties.Sbd.ConfFileValidation.valueOf(CompilerProperties.getInstance().SBD.VALIDATE_CONFIG_FILES));
        this.ownerSBAR  = ownerSBAR;
        this.parentConf = parentConf;
    }

    public DeployConf(InputStream    confFileAsInputStream,
                      SBARGenerator.SBAR ownerSBAR,
                      ConfFile           parentConf) throws StreamBaseException, IOException
    {
        // Reads the stream to its end but does not close it, so the caller keeps ownership.
        // InputStreamReader decodes with the platform default charset.
        super(Util.readStream(new InputStreamReader(confFileAsInputStream)).toString(), CompilerProperties.Sbd.ConfFileValidation.valueOf(CompilerProperties.getInstance().SBD.VALIDATE_CONFIG_FILES));

        this.ownerSBAR  = ownerSBAR;
        this.parentConf = parentConf;
    }

    /**
     * Instantiate an XML Document from a Deploy XML string that has no owning SBAR.
     * 
     * @param confFileAsXmlString The string containing the serialized XML form of the
     * deployment document.
     * @throws StreamBaseException If errors are found
     */
    public DeployConf(String confFileAsXmlString, ConfFile parentConf) throws StreamBaseException
    {
        // The cast is needed because a bare null would match both this overload and the
        // ConfFileValidation overload.
        this(confFileAsXmlString, (SBARGenerator.SBAR)null, parentConf);
    }

    public DeployConf(String                                confFileAsXmlString,
                      CompilerProperties.Sbd.ConfFileValidation validation,
                      ConfFile                                  parentConf) throws StreamBaseException
    {
        super(confFileAsXmlString, validation);
        ownerSBAR  = null;

        this.parentConf = parentConf;
    }

    @Override
    protected String getConfFileXSD() throws StreamBaseException
    {
        // The schema comes from the classpath, not the file system.
        return loadXSDFromJarPath(this, DEPLOY_FILE_XSD_JARPATH);
    }

    @Override
    protected LSResourceResolver getResourceResolver() throws StreamBaseException
    {
        return createJarPathResourceResolver(this, DEPLOY_FILE_XSD_ROOT);
    }

    /**
     * Return the text content of the deployment file inside the given SBAR file
     * @param jarFilePath The SBAR file to read from
     */
    public static String getDeployText(File jarFilePath,
                                       CompilationInfo ci) throws StreamBaseException
    {
        // Checked before opening the jar, so an SBAR without a deployment path fails with a
        // message naming the file.
        if(Util.isEmpty(ci.getDeploymentPath()))
        {
            throw new StreamBaseException(MessageFormat.format("SBAR file {0} has no deployment file specified",
                                                               jarFilePath));
        }

        try
        {
            JarFile         jarFile     = new JarFile(jarFilePath);
            try
            {
            JarEntry        deployEntry = jarFile.getJarEntry(ci.getDeploymentPath());
            if(deployEntry == null)
            {
                throw new StreamBaseException(MessageFormat.format("SBAR file {0} does not contain deployment file {1}",
                                                                   jarFilePath, ci.getDeploymentPath()));
            }

            byte[]          deployBody  = new byte[ (int) deployEntry.getSize()];

            DataInputStream deployStream= new DataInputStream(jarFile.getInputStream(deployEntry));

            // readFully reads exactly deployBody.length bytes. A shorter entry raises
            // EOFException, which is wrapped below.
            deployStream.readFully(deployBody);
            deployStream.close();

            // Decoded with the platform default charset.
            return new String(deployBody);
            }
            finally
            {
                // Closing the jar also closes any entry stream opened from it.
                jarFile.close();
            }
        }
        catch(IOException exc)
        {
            // Wraps every I/O failure, including failure to open the jar, as a
            // StreamBaseException.
            throw new StreamBaseException(exc);
        }
    }

    /**
     * Get the SBAR object that owns this DeployConf object. If this DeployConf object
     * did not come from a SBAR file, null will be returned.
     * 
     * @return The SBAR owner.
     */
    @Override
    public SBARGenerator.SBAR getOwnerSBAR()
    {
        return ownerSBAR;
    }

    /**
     * Get the parent conf file of this DeployConf object.
     * 
     * @return The parent conf file.
     */
    @Override
    public ConfFile getParentConf()
    {
        return parentConf;
    }

    /**
     * Return the translated text content of the deploy Document.
     */
    @Override
    public String getTranslatedDeployText() throws StreamBaseException
    {
        return Xml.serialize(getClonedElement());
    }
}
