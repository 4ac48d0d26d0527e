/*
 * Describes a container whose module text is found through a ModuleResolver rather than read from
 * a jar. The constructor resolves the text once and keeps it, so getUnparsedModule only returns
 * the stored value. A name that already ends in one of App.STANDARD_APP_SUFFIXES is looked up as
 * given. Otherwise each suffix is tried, and at most one may match. A module that cannot be found
 * becomes a ModuleNotFoundException carrying the reference's location.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ModuleNotFoundException;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.io.File;
import java.text.MessageFormat;

/**
 * Instances of this class are used when a module is referenced in an operator
 * and is not bundled with the app-config file.
 * References to modules are resolved via the {@link ModuleResolver} associated
 * with the App associated with the ContainerOperator
 *
 */
public class ResolvedModuleContainerDescriptor extends BaseContainerDescriptor {

    /**
     * Set once at construction and never null afterwards, because the constructor throws instead.
     */
    private final RunnableText   module;

    public ResolvedModuleContainerDescriptor(String containerName, String moduleName, ModuleResolver mr, LocatedItem loc)
        throws ModuleNotFoundException, StreamBaseException
    {
        super(containerName, moduleName, loc);

        this.module = resolveModuleText(mr, moduleName);
        
        // resolveModuleText signals "not found" with null, so the location-aware exception is
        // raised here rather than inside the lookup.
        if (module == null) {
            throw new ModuleNotFoundException(moduleName,
                                              new LocatedString(moduleName, loc));
        }
    }

    @Override
    protected File getJarInTmpDir(ContainerManager cm) throws ContainerException {
        // There is no jar behind this descriptor, so any caller that asks for one fails; isJar
        // returning false lets callers avoid this path.
        throw new UnsupportedOperationException("A container resolved from the module path is not a jar.");
    }

    @Override
    protected  boolean isJar() throws ContainerException {
        return false;
    }
    
    @Override
    public RunnableText getUnparsedModule() throws StreamBaseException {
        return module;
    }

    private static RunnableText resolveModuleText(ModuleResolver mr, String moduleName) throws StreamBaseException {
        RunnableText module;
        // With an explicit suffix, a miss returns null instead of propagating, so the constructor
        // can attach the source location.
        if (hasModuleFileSuffix(moduleName)) {
            try {
                module =  mr.findModule(moduleName);
            }
            catch (ModuleNotFoundException ignore) {
                return null;
            }            
        }
        else {
            RunnableText foundModule = null;
            String foundSuffix = null;
            // Every suffix is tried even after a match, so that duplicates are detected. For
            // example, if "m" plus the first suffix and "m" plus the second suffix both resolve,
            // the second lookup throws.
            for (String suffix : App.STANDARD_APP_SUFFIXES) {
                try {
                    RunnableText rt = mr.findModule(moduleName + suffix);
                    if (foundModule != null) {
                        // In the message, {1} is the suffix just matched and {2} is the one
                        // matched earlier.
                        throw new StreamBaseException(MessageFormat.format(
                                "Ambiguous module reference: {0}{1} and {0}{2} are both present on the module search path",
                                moduleName, suffix, foundSuffix));
                    }
                    foundModule = rt;
                    foundSuffix = suffix;
                }
                catch (ModuleNotFoundException ignore) {
                }
            }
            // Null when no suffix matched.
            module = foundModule;
        }
        return module;
    }

    private static boolean hasModuleFileSuffix(String moduleName) {
        // Plain endsWith test against each standard suffix; the first hit decides.
        for (String suffix : App.STANDARD_APP_SUFFIXES) {
            if (moduleName.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
