package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;

public class FileContainerDescriptor extends BaseContainerDescriptor {

    private final File moduleFilePath;

    /**
     * The module name is the file's own name. The readability check runs in the constructor, so an
     * unreadable file or a directory fails construction.
     */
    public FileContainerDescriptor(final String containerName, File moduleFilePath, LocatedItem loc) throws ContainerException {
        super(containerName, moduleFilePath.getName(), loc);
        this.moduleFilePath = moduleFilePath;
        applicationIsReadable(containerName, moduleFilePath);
    }

    /**
     * Create the Container, resolving modules from the module file's directory before the given resolver.
     *
     * @return the Container for this ContainerDescriptor
     */
    @Override
    public Container createContainer(ContainerManager cm, ModuleResolver moduleResolver, OperatorResourceResolver opResolver, ProgressMonitorWithWarnings monitor) 
            throws ContainerException, TypecheckException, AppGenerationException, StreamBaseException {
        // The absolute form ensures a bare relative file name still has a parent directory.
        // Modules in that directory are searched before the given resolver.
        String moduleDirectory = moduleFilePath.getAbsoluteFile().getParentFile().getAbsolutePath();
        return super.createContainer(cm,
                new MultipleModuleResolver(new FileModuleLocator(new File(moduleDirectory)), moduleResolver), opResolver, monitor);
    }

    public File getAppPath() {
        return moduleFilePath;
    }

    @Override
    protected boolean isJar() throws ContainerException {
        String lowerAppName = moduleFilePath.getAbsolutePath().toLowerCase();
        if (lowerAppName.endsWith(".ssql") || lowerAppName.endsWith(".sbapp")) {
            return false;
        }

        if (lowerAppName.endsWith(".sbar") || lowerAppName.endsWith(".jar")) {
            //check whether this is a good jar file or not:
            Container.readCompilationInfo(getAppPath());
            return true;
        }

        try {
            //read its CompilationInfo to determine if we're really looking at a
            //jar file or just a file with an unrecognized extension.
            Container.readCompilationInfo(getAppPath());
        }
        catch (ContainerException e) {
            Msg.debug("Container {0}, file {1} does not appear to be a jar: {2}", getContainerName(), getAppPath(), e);
            //no Compilation Info at all, or it's broken
            return false;
        }

        return true;
    }

    /**
     * Copies file named in moduleFilePath to cm's temporary container jar file name
     * Prerequisites: Assumes that the application is as it should be: exists, readable, non-null
     * @param cm
     * @return
     * @throws ContainerException
     */
    @Override
    protected File getJarInTmpDir(ContainerManager cm) throws ContainerException {
        File newJarName = cm.createSBARFileName(getContainerName());
        File appJar = this.getAppPath();
        if (!appJar.equals(newJarName)) {
            // first try to rename it if it is already under the jar directory, otherwise copy it.
            if (!appJar.getAbsolutePath().startsWith(cm.getJarParentDirectory().getAbsolutePath()) || !appJar.renameTo(newJarName)) {
                try {
                    Msg.debug("addContainer: making copy of: {0} to {1}", appJar, newJarName);
                    Util.copyFile(appJar, newJarName);
                }
                catch (IOException e) {
                    throw new ContainerException(
                            Msg.format("Unable to copy jar from: {0} to: {1}", appJar, newJarName), e);
                }
            }
            else {
                Msg.debug("addContainer: renamed: {0} to {1}", appJar, newJarName);
            }
            appJar = newJarName;
        }
        return appJar;
    }

    @Override
    public RunnableText getUnparsedModule() throws StreamBaseException {
        return new RunnableText(getAppPath());
    }
    
    @Override
    public String getAppName() {
        return getAppPath().getName();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "FileContainerDescriptor [moduleFilePath=" + moduleFilePath + "] -> " + super.toString();
    }
}
