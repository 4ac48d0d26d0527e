/*
 * An application archive backed by a jar file on disk. It builds containers from the jar, and
 * reads the compilation info and the optional deployment configuration from its manifest and
 * entries. It also serves resources from the jar and can add itself to a compilation unit as
 * auxiliary data. Each read opens its own JarFile and closes it when done; a resource stream
 * closes its jar when the stream itself is closed.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.ModuleAndOperatorResourceResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.TempFileResourceResolver;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.util.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class FileSBAR implements SBARGenerator.SBAR {

    private final File appJar;
    private final JarClassLoader.IsTemp isTemp;

    public FileSBAR(File appJar, JarClassLoader.IsTemp isTemp) {
        this.appJar = appJar;
        this.isTemp = isTemp;
    }

    @Override
    public Container createContainer(
            ContainerManager containerManager,
            ContainerDescriptor app,
            OperatorResourceResolver resolver
            ) throws ContainerException {
        // Passes the jar and its IsTemp flag, along with the descriptor's settings and the
        // resolver, straight to the container manager.
        return containerManager.newContainer(app.getContainerName(), appJar, isTemp,
                app.getContainerConnections(), app.getEnqueueStatus(), app.getDequeueStatus(),
                app.getContainerType(), app.getDatadir(),
                app.getTraceOptions(), resolver);
    }

    @Override
    public boolean inMemory() {
        return false;
    }

    /**
     * Opens a new JarFile on every call; the caller owns it and must close it. An IOException is
     * wrapped as a StreamBaseException.
     */
    private JarFile getJarFile() throws StreamBaseException {
        try {
            return new JarFile(appJar);
        } catch (IOException ex) {
            throw new StreamBaseException(ex);
        }
    }

    @Override
    public DeployConf getRuntimeConf(RuntimeConf fallbackConf) throws StreamBaseException {
        // The deployment path comes from the manifest through getCompilationInfo, which opens and
        // closes its own jar first.
        String deployPath = getCompilationInfo().getDeploymentPath();
        JarFile j = getJarFile();
        try {
            // No deployment path in the manifest means no deployment configuration, and null is
            // returned; the finally block still closes the jar.
            if (null == deployPath)
                return null;
            ZipEntry entry = j.getEntry(deployPath);
            try (DataInputStream s = new DataInputStream(j.getInputStream(entry))) {
                return new DeployConf(s, this, fallbackConf);
            }
        } catch (IOException e) {
            throw new StreamBaseException(e);
        } finally {
            Util.close(j);
        }
    }

    @Override
    public CompilationInfo getCompilationInfo() throws StreamBaseException {
        // try-with-resources closes the jar once the manifest has been read into CompilationInfo.
        try (JarFile jf = getJarFile()) {
            return new CompilationInfo(jf.getManifest(), appJar.getAbsolutePath());
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    @Override
    public ModuleAndOperatorResourceResolver getResolver() {
        return new TempFileResourceResolver() {
            @Override
            public InputStream getContents(File internalPath)
                    throws StreamBaseException {
                final JarFile jf = FileSBAR.this.getJarFile();
                try {
                    // Try unix slashes first, then windows slashes.
                    ZipEntry entry = jf.getEntry(Util.unixPath(internalPath));
                    if (entry == null) {
                        entry = jf.getEntry(Util.windowsPath(internalPath));
                    }
                    // The jar is closed here before throwing, because no stream will take charge
                    // of it.
                    if (entry == null) {
                        Util.close(jf);
                        throw new ResourceNotFoundException(
                                Util.unixPath(internalPath));
                    }
                    final InputStream in = jf.getInputStream(entry);
                    // The returned stream owns the jar: closing the stream closes the entry stream
                    // and then the JarFile.
                    return new FilterInputStream(in) {
                        @Override
                        public void close() throws IOException {
                            super.close();
                            jf.close();
                        }
                    };
                } catch (IOException e) {
                    Util.close(jf);
                    throw new StreamBaseException(e);
                }
            }
        };
    }

    @Override
    public void addToCompilationUnit(CompilationUnit compUnit) {
        // The jar is added as a file entry under modules/<jar file name>, so two jars with the
        // same file name share one aux key.
        compUnit.addAuxContent(
                new AuxData.FileAux(Util.pathJoin("modules", appJar.getName()), appJar));
    }

    @Override
    public String getName() {
        return "FileSBar:"+appJar.getAbsolutePath();
    }

}
