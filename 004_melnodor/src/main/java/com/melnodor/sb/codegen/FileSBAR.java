/*
 * Wraps an application archive stored as a jar file on disk so the runtime can build a container
 * from it, read its compilation info and deployment configuration, and serve resource files from
 * it. Each read opens a fresh JarFile from the stored path and closes it before returning. The one
 * exception is getResolver, whose streams keep their jar open until the stream itself is closed.
 * getRuntimeConf relies on getCompilationInfo to find, from the jar manifest, which entry holds
 * the deployment configuration.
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
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * An SBAR that contains the deployment configuration, compile info, and other content in a jar file on disk.
 */
public class FileSBAR implements SBARGenerator.SBAR {

    /**
     * No method keeps the jar open between calls; each one reopens it from this path.
     */
    private final File appJar;
    /**
     * Only passed on unchanged to newContainer.
     */
    private final JarClassLoader.IsTemp isTemp;

    public FileSBAR(File appJar, JarClassLoader.IsTemp isTemp) {
        this.appJar = appJar;
        this.isTemp = isTemp;
    }

    @Override
    public Container createContainer(ContainerManager containerManager, ContainerDescriptor app,
            OperatorResourceResolver resolver) throws ContainerException {
        // Unlike the in-memory variant, this passes the jar file and its temp flag; every other
        // argument comes from the descriptor.
        return containerManager.newContainer(app.getContainerName(), appJar, isTemp, app.getContainerConnections(),
                app.getEnqueueStatus(), app.getDequeueStatus(), app.getContainerType(), app.getDatadir(),
                app.getTraceOptions(), resolver);
    }

    @Override
    public boolean inMemory() {
        return false;
    }

    /**
     * The caller owns the returned JarFile and must close it; an IOException is wrapped as a
     * StreamBaseException.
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
        // The path is read from the manifest first; getCompilationInfo opens and closes its own
        // JarFile to get it.
        final String deployPath = getCompilationInfo().getDeploymentPath();
        JarFile j = getJarFile();
        try {
            // A null path means no deployment configuration is packaged, so null is returned; the
            // finally block still closes the jar opened just above.
            if (deployPath == null) {
                return null;
            }
            final ZipEntry entry = j.getEntry(deployPath);
            // The data stream is closed by try-with-resources before the finally block closes the
            // jar it reads from.
            try (DataInputStream s = new DataInputStream(j.getInputStream(entry))) {
                return new DeployConf(s, this, fallbackConf);
            }
        } catch (IOException e) {
            throw new StreamBaseException(e);
        } finally {
            // Reached on every exit path, including the null return and a wrapped IOException.
            Util.close(j);
        }
    }

    @Override
    public CompilationInfo getCompilationInfo() throws StreamBaseException {
        try (JarFile jf = getJarFile()) {
            // The manifest and the jar's absolute path feed CompilationInfo, and the jar is closed
            // once the constructor returns.
            return new CompilationInfo(jf.getManifest(), appJar.getAbsolutePath());
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

	@Override
	public ModuleAndOperatorResourceResolver getResolver() {
		return new TempFileResourceResolver() {
			@Override
			public InputStream getContents(File internalPath) throws StreamBaseException {
				final JarFile jf = getJarFile();
				try {
					// The unixPath form is tried first and the windowsPath form second, so an
					// entry is found whichever separator the jar was written with.
					ZipEntry entry = jf.getEntry(Util.unixPath(internalPath));
					if (entry == null)
						entry = jf.getEntry(Util.windowsPath(internalPath));
					// When neither form matches, no stream will take ownership of the jar, so it
					// is closed here before throwing; the error reports the unix form.
					if (entry == null) {
						Util.close(jf);
						throw new ResourceNotFoundException(Util.unixPath(internalPath));
					}
					final InputStream in = jf.getInputStream(entry);
					// This wrapper ties the jar's lifetime to the returned stream: closing it
					// closes the entry stream and then the jar, so the caller must close it.
					return new FilterInputStream(in) {
						@Override
						public void close() throws IOException {
							super.close();
							jf.close();
						}
					};
				} catch (final IOException e) {
					// An IOException means no stream was handed out, so the jar is closed here.
					Util.close(jf);
					throw new StreamBaseException(e);
				}
			}
		};
	}

    @Override
    public byte[] getArchive() throws StreamBaseException {
        try {
            // Returns the file's raw bytes without opening it as a jar.
            return Files.readAllBytes(appJar.toPath());
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    @Override
    public void addToCompilationUnit(CompilationUnit compUnit) {
        // The jar is registered as auxiliary content under the joined path "modules" plus the
        // jar's file name.
        compUnit.addAuxContent(new AuxData.FileAux(Util.pathJoin("modules", appJar.getName()), appJar));
    }

    @Override
    public String getName() {
        return "FileSBar:" + appJar.getAbsolutePath();
    }
}
