/*
 * Builds one generated method per operator input port, each taking that port's stream schema as
 * its argument type, declared to throw EvalException, and optionally starting with a lock check.
 * When a stream reaches a port, consumeStream emits a pass-through call to the method built for
 * that port's index. The methods array must therefore be filled by the constructor before any
 * stream is consumed.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

class OperatorGen implements IStreamConsumer {
    private final AppGenerator appGenerator;
    final CMethodDecl[] methods;

    OperatorGen(final AppGenerator appGenerator, final Operator op, final OpGenerator opgen)
            throws TypecheckException {
        this.appGenerator = appGenerator;

        // Get the methods
        final int portCount = op.getInputCount();
        // One slot per input port; an operator with zero inputs leaves the array empty, so
        // consumeStream has no method to call.
        methods = new CMethodDecl[portCount];
        for (int i = 0; i < portCount; ++i) {
            final String mname = AppGenUtil.getInputMethodName(op, i);
            methods[i] = MethodFactory.newDecl(mname, 1,
                                               op.getInput(i).getStream().getSchema(),
                                               this.appGenerator.getModuleClass());
            if (CompilerProperties.getInstance().APPGEN.PRINT_METHOD_NAMES) {
                Msg.notice("Operator {0} in app {1} port {2} is method {3}.{4}",
                           new Object[] {
                               op.getName(),
                               this.appGenerator.getApp().getFilename(), i,
                               this.appGenerator.getModuleClass().type,
                               mname });
            }
            // Generated bodies can raise EvalException, so each declaration must list it.
            methods[i].addThrows(EvalException.class);

            if (this.appGenerator.isCheckLocksEnabled()) {
                this.appGenerator.addLockCheck(methods[i].getBody(),
                                               "Operator " + op.getName());
            }
        }
    }


    @Override
    public void consumeStream(InputPort port,
                              GenerationContext genCtxt, CG.Expr module,
                              CMethodArguments values) {
        // The port index selects its method, so indices must lie in 0 to portCount-1.
        genCtxt.add(methods[port.getIndex()].callPassThrough(genCtxt, module,
                                                             values));
    }
}
