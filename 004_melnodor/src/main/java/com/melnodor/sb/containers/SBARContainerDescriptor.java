/*
 * Container descriptor backed by a prebuilt SBAR object rather than module source. createContainer
 * hands construction to the SBAR and then attaches the SBAR to the resulting container; the module
 * resolver and monitor it receives go unused. generate does no code generation and returns the
 * SBAR as the single compilable artifact. Because there is no module text, getUnparsedModule
 * throws UnsupportedOperationException.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

/**
 * . This is the container descriptor for the Container Operator backed by an
 * SBAR file (which would have been a HAINode that was split into a
 * container-friendly state)
 * 
 */
public class SBARContainerDescriptor extends ContainerDescriptor {

    private final SBARGenerator.SBAR sbar;

    public SBARContainerDescriptor(String containerName, SBARGenerator.SBAR sbar, LocatedItem loc, String appName)
            throws ContainerException {

        super(containerName, appName, loc);
        this.sbar = sbar;
    }

    @Override
    public Container createContainer(ContainerManager cm, ModuleResolver modResolver, OperatorResourceResolver opResolver, ProgressMonitorWithWarnings monitor)
            throws ContainerException, TypecheckException, AppGenerationException, StreamBaseException {

        Container c = sbar.createContainer(cm, this, opResolver);
        // The SBAR is attached after the SBAR has built the container, so the container can refer
        // back to the artifact it came from.
        c.setSBAR(sbar);
        return c;
    }

    @Override
    public RunnableText getUnparsedModule() throws StreamBaseException {
        throw new UnsupportedOperationException();
   }
    
    @Override
    public AppGenResults generate(AppParseContext ctxt, int appFlags, ProgressMonitorWithWarnings compilerMonitor)
        throws StreamBaseException
    {
        // The result holds only the SBAR; appFlags and the context are ignored.
        AppGenResults ret = new AppGenResults();
        ret.addCompilableArtifact(this.sbar);
        return ret;
    }

    
}
