package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.ModuleAndOperatorResourceResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.TempFileResourceResolver;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;

import java.io.File;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * An application compiled into the server itself, such as the prebuilt system application: its
 * main class is loaded from a class loader of the server, and it has no deployment of its own.
 */
final class ClassPathSBAR implements SBARGenerator.SBAR {

    private final String mainClass;
    private final ClassLoader loader;

    ClassPathSBAR(String mainClass, ClassLoader loader) {
        this.mainClass = mainClass;
        this.loader = loader;
    }

    @Override
    public Container createContainer(ContainerManager cm, ContainerDescriptor d, OperatorResourceResolver resolver)
        throws ContainerException {
        CompilationInfo info;
        try {
            info = getCompilationInfo();
        } catch (StreamBaseException e) {
            throw new ContainerException(e.getMessage(), e);
        }
        return cm.newContainer(d.getContainerName(), loader, mainClass, info, d.getContainerConnections(),
                               d.getEnqueueStatus(), d.getDequeueStatus(), d.getContainerType(), d.getDatadir(),
                               d.getTraceOptions(), resolver, null);
    }

    /** Nothing is written to disk, so the SBAR can be reused by every server of the process. */
    @Override
    public boolean inMemory() {
        return true;
    }

    @Override
    public RuntimeConf getRuntimeConf(RuntimeConf fallbackConf) {
        return null;
    }

    @Override
    public CompilationInfo getCompilationInfo() throws StreamBaseException {
        Manifest m = new Manifest();
        Attributes main = m.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue(CompilationInfo.VERSION, Version.VERSION);
        main.putValue(CompilationInfo.MAIN_CLASS, mainClass);
        return new CompilationInfo(m, "classpath:" + mainClass);
    }

    @Override
    public ModuleAndOperatorResourceResolver getResolver() {
        return new TempFileResourceResolver() {
            @Override
            public InputStream getContents(File internalPath) throws StreamBaseException {
                InputStream in = loader.getResourceAsStream(Util.unixPath(internalPath));
                if (in == null) {
                    throw new ResourceNotFoundException(Util.unixPath(internalPath));
                }
                return in;
            }
        };
    }

    /** The classes are part of the server, so there is no archive to hand out. */
    @Override
    public byte[] getArchive() throws StreamBaseException {
        throw new StreamBaseException(Msg.format("{0} is compiled into the server and has no archive", getName()));
    }

    /** The classes are part of the server, so nothing is added. */
    @Override
    public void addToCompilationUnit(CompilationUnit unit) {
    }

    @Override
    public String getName() {
        return "ClassPathSBAR:" + mainClass;
    }
}
