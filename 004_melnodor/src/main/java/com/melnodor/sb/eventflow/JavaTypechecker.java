/*
 * Typechecks a Java operator. It validates the required parameters and passes the operator class,
 * cluster-aware settings, storage methods and remaining parameters to
 * JavaTypecheckInfo.createTypecheckInfo. The result is then used to adjust parallelism and to set
 * the required output count. Both overridden entry points end in the three-argument overload.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Checks parameters for java operator.
 */
@TypeChecker("java")
public class JavaTypechecker extends OpTypechecker
{
    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor mon) {
        final JavaParamsIr params = (JavaParamsIr)ctxt.getOperatorIr().getOpParams();
        // The assert only runs with assertions enabled; the owner app is what gets passed on as
        // app.
        assert ctxt.getOwnerApp() != null;
        return doTypecheck(params, ctxt, ctxt.getOwnerApp());
    }

    public TypecheckInfo doTypecheck(JavaParamsIr params, TypecheckingContext ctxt, App app) {
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        
        StorageMethod storageMethod = params.storageMethod().get();

        final JavaTypecheckInfo javaTCI =
            JavaTypecheckInfo.createTypecheckInfo(
                    ctxt.getName(), ctxt.newExprContext(), app, ctxt.getInputTupleItems(),
                    params.javaClass().getLocated(), params.startWithApp().getLocated(),
                    params.clusterAware().clusterAwareType().get(),
                    params.clusterAware().clusterAwareQuorumLost().get(),
                    params.clusterAware().clusterAwareActiveAvailabilityZone().get(),
                    params.clusterAware().clusterAwareActiveNodes().get(),
                    params.clusterAware().clusterAwareActivePartitions().getNames().toArray(new String[0]),
                    storageMethod,
                    params.multiplicity().parallelRegionQueueStorageMethod().get(),
                    params.remainder(), getLocation(), getErrors());
        
        // run in parallel if the operator class is concurrent by default
        if (javaTCI.isConcurrentByDefault() && Boolean.FALSE.equals(params.multiplicity().parallel().get())) {
            params.multiplicity().parallel().set(true);
        }
        
        // The required output count comes from the class's reported output schemas and is set only
        // when no error has been recorded.
        if (getErrors().isEmpty()) {
            requireOutputs(javaTCI.getOutputSchemaCount());
        }
        
        return javaTCI;
    }

    /**
     * This path reads params from ctxt.getParams() instead of from the operator IR.
     */
    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor mon) {
        return doTypecheck((JavaParamsIr) ctxt.getParams(), ctxt, app);
    }
}
