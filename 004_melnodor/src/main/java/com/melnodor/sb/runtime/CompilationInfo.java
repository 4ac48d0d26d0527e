package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * What the manifest of a compiled application archive says about it: the product version it was
 * generated with, its main module class and the deployment file it carries, if any.
 */
public class CompilationInfo {
    public static final String VERSION = "StreamBase-Version";
    public static final String JAR_UUID = "StreamBase-Jar-UUID";
    public static final String GENERATION_DATE = "StreamBase-GenerationDate";
    public static final String MAIN_CLASS = "StreamBase-MainClass";
    public static final String DEPLOYMENT_PATH = "StreamBase-Deployment-Path";

    private final String source;
    private final String version;
    private final String uuid;
    private final String generationDate;
    private final String mainClass;
    private final String deploymentPath;

    /**
     * @param manifest the archive's manifest
     * @param source where the archive came from, for messages
     * @throws StreamBaseException if there is no manifest or it is not one of a compiled
     *             application
     */
    public CompilationInfo(Manifest manifest, String source) throws StreamBaseException {
        this.source = source;
        if (manifest == null) {
            throw new StreamBaseException(Msg.format("{0} has no manifest", source));
        }
        Attributes main = manifest.getMainAttributes();
        version = main.getValue(VERSION);
        if (version == null) {
            throw new StreamBaseException(Msg.format("{0} is not a compiled application: its manifest has no {1}", source, VERSION));
        }
        uuid = main.getValue(JAR_UUID);
        generationDate = main.getValue(GENERATION_DATE);
        deploymentPath = main.getValue(DEPLOYMENT_PATH);
        Attributes mainClassSection = manifest.getAttributes(MAIN_CLASS);
        String mc = mainClassSection == null ? null : mainClassSection.getValue(MAIN_CLASS);
        mainClass = mc != null ? mc : main.getValue(MAIN_CLASS);
    }

    public String getSource() { return source; }

    public String getVersion() { return version; }

    public String getUUID() { return uuid; }

    public String getGenerationDate() { return generationDate; }

    /** The main module class, or null for an archive that holds no application. */
    public String getMainClass() { return mainClass; }

    /** The archive path of the deployment file, or null if there is none. */
    public String getDeploymentPath() { return deploymentPath; }

    @Override
    public String toString() {
        return Msg.format("{0}: version {1}, main class {2}, generated {3}", source, version, mainClass, generationDate);
    }
}
