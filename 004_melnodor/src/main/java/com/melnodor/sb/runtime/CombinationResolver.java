/*
 * Answers module lookups from one resolver and operator resource lookups from another, forwarding
 * each call and its exceptions unchanged, so that callers see a single resolver.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * Combines a ModuleResolver and an OperatorResourceResolver into a single
 * ModuleAndOperatorResourceResolver.
 */
public class CombinationResolver implements ModuleAndOperatorResourceResolver {

    /**
     * Serves findModule, findModuleFile, modulesFound and getModuleSearchPath.
     */
    private final ModuleResolver mr;
    /**
     * Serves resource contents and files, resolvedResources, the operator resource search path and
     * isEmpty.
     */
    private final OperatorResourceResolver or;

    public CombinationResolver(ModuleResolver mr, OperatorResourceResolver or) {
        this.mr = mr;
        this.or = or;
    }

    @Override
    public RunnableText findModule(String logical)
            throws ModuleNotFoundException, StreamBaseException {
        return mr.findModule(logical);
    }

    @Override
    public File findModuleFile(String logical) throws ModuleNotFoundException,
            StreamBaseException {
        return mr.findModuleFile(logical);
    }

    @Override
    public Set<String> modulesFound() {
        return mr.modulesFound();
    }

    @Override
    public InputStream getResourceContents(String logical)
            throws ResourceNotFoundException, StreamBaseException {
        return or.getResourceContents(logical);
    }

    @Override
    public File getResourceFile(String logical) throws ResourceNotFoundException {
        return or.getResourceFile(logical);
    }

    @Override
    public Set<String> resolvedResources() {
        return or.resolvedResources();
    }

    @Override
    public List<File> getModuleSearchPath() {
        return mr.getModuleSearchPath();
    }

    @Override
    public List<File> getOperatorResourceSearchPath() {
        return or.getOperatorResourceSearchPath();
    }

    @Override
    public boolean isEmpty() {
        // Emptiness reflects only the operator resource resolver; the module resolver is not
        // consulted, so a combination that finds modules can still report itself empty.
        return or.isEmpty();
    }
}
