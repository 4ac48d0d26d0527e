/*
 * Resolves operator resources and modules by asking the subclass's getContents for a path under
 * "resources" or "modules". It records each name that resolves, and modules or resources needed as
 * files are copied into temporary files. It reports no search paths and always counts as empty.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is a base class for {@link ModuleAndOperatorResourceResolver}
 * implementations which fetch resources into temporary files on disk as its
 * natural way of doing things.
 *
 */
public abstract class TempFileResourceResolver 
implements ModuleAndOperatorResourceResolver
{
    private static final String INTERNAL_OPERATOR_RESOURCE_PATH = "resources"; //$NON-NLS-1$

    private static final String INTERNAL_MODULE_PATH = "modules"; //$NON-NLS-1$

    
    /**
     * Names recorded only after getContents succeeds; modulesFound and resolvedResources return
     * these live sets themselves.
     */
    private final Set<String> foundModules = new HashSet<String>();
    private final Set<String> foundResources = new HashSet<String>();

    @Override
    public File getResourceFile(String name)
        throws ResourceNotFoundException {
        // A ResourceNotFoundException passes through unchanged, while I/O and other StreamBase
        // failures become a new one for the same name without their cause.
        try {
            InputStream in = getResourceContents (name);
            return makeFile (name, in);
        } catch (ResourceNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new ResourceNotFoundException (name);
        } catch (StreamBaseException e) {
            throw new ResourceNotFoundException(name);
        }
    }

    private File makeFile(String name, InputStream in) 
        throws IOException, FileNotFoundException {
        // slurp the contents out to a temp file and hand that back
        File f = RuntimeUtil.createTempFile(name, null);
        OutputStream out = new FileOutputStream(f);
        // The output stream is closed even when the copy fails, so the temp file handle is not
        // left open.
        try {
            RuntimeUtil.ioStreamCopy (in, out);
        } finally {
            out.close();
        }
        return f;
    }

    @Override
    public InputStream getResourceContents(String name)
    throws ResourceNotFoundException,
    StreamBaseException
    {
        // A name such as "a.txt" is looked up as resources/a.txt, built with the platform's
        // separator.
        File internalPath = new File (INTERNAL_OPERATOR_RESOURCE_PATH, name);
        InputStream ret = getContents (internalPath);
        foundResources.add (name);
        return ret;
    }

    /** 
     * Helper to do the guts of the file retrieval for
     * get*Resource* methods.
     * 
     * @param internalPath path of the resource inside the resolver
     * @return the contents of the resource
     * @throws ResourceNotFoundException if the resource just cannot be found
     */
    public abstract InputStream getContents (File internalPath)
        throws StreamBaseException;

    @Override
    public File findModuleFile(String name) throws StreamBaseException
    {
        try {
            File f = makeFile (name,
                                       getContents(new File (INTERNAL_MODULE_PATH, name))
                );
            foundModules.add (name);
            return f;
        } catch (IOException e) {
            throw new StreamBaseException (e);
        }
    }

    @Override
    public RunnableText findModule(String name)
        throws ModuleNotFoundException, StreamBaseException
    {
        try {
            final InputStream moduleContents =
                getContents(new File (INTERNAL_MODULE_PATH, name));
            // Reads the whole module as text with InputStreamReader's default platform charset.
            String text = Util.readStream (new InputStreamReader (moduleContents)).toString();
            foundModules.add (name);
            return new RunnableText (text, name);
        } catch (ResourceNotFoundException ex) {
            // A missing module is reported as ModuleNotFoundException, carrying the lookup failure
            // as its only cause.
            throw new ModuleNotFoundException (name, Arrays.asList(ex));
        } catch (IOException ex) {
            throw new StreamBaseException (ex);
        }
    }
    
    @Override
    public Set<String> modulesFound() {
        return foundModules;
    }

    @Override
    public Set<String> resolvedResources() {
        return foundResources;
    }

    @Override
    public List<File> getModuleSearchPath() {
        return Collections.emptyList();
    }

    @Override
    public List<File> getOperatorResourceSearchPath() {
        return Collections.emptyList();
    }

    @Override
    public boolean isEmpty() {
        // Always true, whatever getContents could supply.
        return true;
    }
   
}
