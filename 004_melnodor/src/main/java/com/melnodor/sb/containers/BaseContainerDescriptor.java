package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.Flags;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.io.File;

/**
 * A container whose application is either a compiled archive ({@link #isJar()}) or application
 * text that is parsed, typechecked, generated and compiled in memory when the container is
 * created.
 */
public abstract class BaseContainerDescriptor extends ContainerDescriptor {

    protected BaseContainerDescriptor(String containerName, String moduleName, LocatedItem loc)
        throws ContainerException {
        super(containerName, moduleName, loc);
    }

    /** Whether the application is a compiled archive rather than application text. */
    protected abstract boolean isJar() throws ContainerException;

    /** The archive, as a file under the container manager's archive directory. */
    protected abstract File getJarInTmpDir(ContainerManager cm) throws ContainerException;

    @Override
    public Container createContainer(ContainerManager cm, ModuleResolver resolver, OperatorResourceResolver opResolver,
                                     ProgressMonitorWithWarnings monitor)
        throws ContainerException, TypecheckException, AppGenerationException, StreamBaseException {
        SBARGenerator.SBAR sbar;
        if (isJar()) {
            sbar = new FileSBAR(getJarInTmpDir(cm), JarClassLoader.IsTemp.TEMPORARY);
        } else {
            AppParseContext ctxt = makeAppParseContext(cm, resolver, opResolver);
            AppGenResults results = generate(ctxt, AppGenerator.NO_FLAGS, monitor);
            sbar = results.compile().createSBAR(getContainerName());
        }
        Msg.debug("Creating container {0} from {1}", getContainerName(), sbar.getName());
        Container c = sbar.createContainer(cm, this, opResolver);
        c.setSBAR(sbar);
        return c;
    }

    /**
     * Parses and typechecks the application with this descriptor's parameters and generates its
     * classes; for an archive, the archive itself is the result.
     *
     * @param flags {@link AppGenerator} flags
     */
    @Override
    public AppGenResults generate(AppParseContext ctxt, int flags, ProgressMonitorWithWarnings monitor)
        throws StreamBaseException {
        if (isJar()) {
            AppGenResults ret = new AppGenResults();
            File jar = getJarInTmpDir(null);
            // The copy is read when the results are compiled, so it is removed at exit; the flag
            // below is only read when a container is created from this SBAR.
            jar.deleteOnExit();
            ret.addCompilableArtifact(new FileSBAR(jar, JarClassLoader.IsTemp.TEMPORARY));
            return ret;
        }
        App app = parse(ctxt, monitor);
        return AppGenerator.generate(app, CG.Type.forName(SBARGenerator.createClassName(getContainerName(), app)),
                                     ctxt.getTypecheckEnv(), flags);
    }

    /** Parses and typechecks the application text as a top-level module. */
    public App parse(AppParseContext ctxt, ProgressMonitorWithWarnings monitor) throws StreamBaseException {
        return App.create(getUnparsedModule(), ctxt,
                          new ModuleParseContext(getContainerScopeParams(), getModuleScopeParams(), Flags.TOP_LEVEL),
                          monitor == null ? ProgressMonitorWithWarnings.nullMonitor() : monitor);
    }
}
