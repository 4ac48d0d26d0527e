/*
 * Holds a compiled application as in-memory class definitions instead of a jar on disk, answering
 * the same queries as the file-backed archive. Compilation info, deployment configuration and
 * resources all come from classDefs. A jar is produced only on demand: as bytes in getArchive, or
 * as a temporary file in addToCompilationUnit. name labels the archive and names its module entry.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.ModuleAndOperatorResourceResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.TempFileResourceResolver;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarOutputStream;

public class InMemorySBAR implements SBARGenerator.SBAR {

    /**
     * Source of the classes, the compilation info and all auxiliary content.
     */
    private final CGCompiler.InMemoryClassDefs classDefs;
    /**
     * Used in getName and, as given, as the module file name in addToCompilationUnit.
     */
    private final String name;

    public InMemorySBAR(CGCompiler.InMemoryClassDefs classDefs, String name) {
        this.classDefs = classDefs;
        this.name = name;
    }

    @Override
    public Container createContainer(ContainerManager containerManager, ContainerDescriptor app,
            OperatorResourceResolver resolver) throws ContainerException {
        // Passes the class definitions where the file-backed variant passes a jar file and temp
        // flag.
        return containerManager.newContainer(app.getContainerName(), classDefs, app.getContainerConnections(),
                app.getEnqueueStatus(), app.getDequeueStatus(), app.getContainerType(), app.getDatadir(),
                app.getTraceOptions(), resolver);
    }

    @Override
    public boolean inMemory() {
        return true;
    }

    @Override
    public CompilationInfo getCompilationInfo() throws StreamBaseException {
        return classDefs.getCompilationInfo();
    }

    @Override
    public RuntimeConf getRuntimeConf(RuntimeConf fallbackConf) throws StreamBaseException {
        // Both calls to getCompilationInfo delegate to classDefs; a null deployment path makes
        // this method return null.
        if (getCompilationInfo().getDeploymentPath() != null)
            try {
                // The configuration is read from the auxiliary content stored under the deployment
                // path; an IOException is wrapped as a StreamBaseException.
                return new DeployConf(classDefs.getAuxContent(getCompilationInfo().getDeploymentPath()), this, fallbackConf);
            } catch (IOException ex) {
                throw new StreamBaseException(ex);
            }
        return null;
    }

	@Override
	public ModuleAndOperatorResourceResolver getResolver() {
		return new TempFileResourceResolver() {
			@Override
			public InputStream getContents(File internalPath) throws ResourceNotFoundException, StreamBaseException {
				// Only the unixPath form is looked up; a null result means the resource is not
				// present.
				InputStream content = InMemorySBAR.this.classDefs.getAuxContent(Util.unixPath(internalPath));
				if (content != null)
					return content;
				// The error carries internalPath as given, not its unix form.
				throw new ResourceNotFoundException(internalPath.toString());
			}
		};
	}

    /** The classes and auxiliary content are written as a jar in memory. */
    @Override
    public byte[] getArchive() throws StreamBaseException {
        // toByteArray runs only after the try block has closed the JarOutputStream, so the
        // finished jar is in the buffer.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out)) {
            classDefs.writeToJar(jar);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
        return out.toByteArray();
    }

    @Override
    public void addToCompilationUnit(CompilationUnit compUnit) {
        try {
            // Each call writes the classes to a new temporary jar file.
            File tempJar = RuntimeUtil.createTempFile("inmemoryjar", ".jar");
            classDefs.createJar(tempJar);
            // Registered under "modules" joined with name, with no ".jar" added.
            compUnit.addAuxContent(new AuxData.FileAux(Util.pathJoin("modules", name), tempJar));
        } catch (IOException e) {
            // Checked failures are wrapped in RuntimeException because this method declares no
            // checked exceptions.
            throw new RuntimeException(e);
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public String getName() {
        return "MemSBAR:" + name;
    }
}
