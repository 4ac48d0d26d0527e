/*
 * Holds an application received as bytes, copied on construction and on each read, and decides
 * once whether it is a zip archive or application text. When the bytes look like an archive, isJar
 * also reads the archive's manifest, so an unreadable archive fails at that point. getJarInTmpDir
 * writes the bytes to a file on each call, and getUnparsedModule refuses archives so only text
 * reaches the parser.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A container whose application was sent as bytes (sbadmin addContainer, modifyApplication):
 * either a compiled archive or the text of an EventFlow (.sbapp) or StreamSQL (.ssql)
 * application.
 */
public class ByteArrayContainerDescriptor extends BaseContainerDescriptor {

    private final byte[] application;
    private final String fileName;
    /**
     * Cached answer of isJar; null until the first call decides it.
     */
    private Boolean jar;

    /**
     * @param appName file name of the application, used to tell its kind and in messages; when
     *            null, one is made from the container name
     */
    public ByteArrayContainerDescriptor(String containerName, byte[] application, String appName)
        throws ContainerException {
        super(containerName, appName, Location.NOWHERE);
        if (application == null || application.length == 0) {
            throw new ContainerException(Msg.format("Container {0}: empty application", containerName));
        }
        // Cloned so later changes to the caller's array cannot alter the stored application.
        this.application = application.clone();
        this.fileName = Util.isEmpty(appName) ? defaultName(containerName, this.application) : appName;
    }

    /** An application given as text. */
    public ByteArrayContainerDescriptor(String containerName, String text, String fileName) throws ContainerException {
        // Null text is passed on as null, so the other constructor reports it as an empty
        // application.
        this(containerName, text == null ? null : text.getBytes(StandardCharsets.UTF_8), fileName);
    }

    private static String defaultName(String containerName, byte[] app) {
        if (isArchive(app)) {
            return containerName + ".sbar";
        }
        // Only the first 512 bytes are decoded to tell XML from StreamSQL text; a 100-byte
        // application is decoded whole.
        String text = new String(app, 0, Math.min(app.length, 512), StandardCharsets.UTF_8);
        return containerName + (App.isXML(text) ? ".sbapp" : ".ssql");
    }

    /** Zip archives start with "PK". */
    private static boolean isArchive(byte[] app) {
        // Requires all four bytes of the zip local header signature, "PK" then 3 and 4; the length
        // check keeps indexes 0 to 3 in range.
        return app.length > 3 && app[0] == 'P' && app[1] == 'K' && app[2] == 3 && app[3] == 4;
    }

    @Override
    protected boolean isJar() throws ContainerException {
        if (jar == null) {
            if (isArchive(application)) {
                // The result is discarded; an unreadable archive throws here before jar is set, so
                // the check runs again on the next call.
                Container.readCompilationInfo(application);
                jar = Boolean.TRUE;
            } else {
                jar = Boolean.FALSE;
            }
        }
        return jar;
    }

    @Override
    protected File getJarInTmpDir(ContainerManager cm) throws ContainerException {
        try {
            // With no manager, as generate passes, a temporary file is used; otherwise the manager
            // names it. Every call writes a new copy.
            File f = cm == null ? Util.createTempFile(getContainerName(), ".sbar") : cm.createSBARFileName(getContainerName());
            Files.write(f.toPath(), application);
            return f;
        } catch (IOException e) {
            throw new ContainerException(Msg.format("Container {0}: cannot write the application archive: {1}",
                                                    getContainerName(), e.getMessage()), e);
        }
    }

    @Override
    public RunnableText getUnparsedModule() throws StreamBaseException {
        if (isJar()) {
            throw new StreamBaseException(Msg.format("Container {0}: the application is a compiled archive", getContainerName()));
        }
        return new RunnableText(application, fileName);
    }

    @Override
    public byte[] getAppContents() {
        // Returns a copy so callers cannot change the stored application.
        return application.clone();
    }

    @Override
    public String getAppName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "ByteArrayContainerDescriptor [" + fileName + ", " + application.length + " bytes] -> " + super.toString();
    }
}
