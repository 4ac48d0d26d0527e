/*
 * Generates one public method per input port of an operator in the module class; each method takes
 * that port's stream schema and is declared to throw EvalException, and a lock check is added to
 * its body when that option is on. consumeStream then emits a call to the method that matches the
 * port receiving a tuple.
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

import java.lang.reflect.Modifier;

class OperatorGen implements IStreamConsumer
{
    private final AppGenerator appGenerator;
    /**
     * Indexed by input port, so methods[j] handles port j.
     */
    final CMethodDecl[] methods;

    OperatorGen(AppGenerator appGenerator, Operator op, OpGenerator generator) throws TypecheckException
    {
        this.appGenerator = appGenerator;
        final int inputCount = op.getInputCount();
        methods = new CMethodDecl[inputCount];
        for(int j = 0; j < inputCount; j++)
        {
            final String methodName = AppGenUtil.getInputMethodName(op, j);
            methods[j] = MethodFactory.newDecl(methodName, Modifier.PUBLIC,
                op.getInput(j).getStream().getSchema(), this.appGenerator.getModuleClass());
            // With PRINT_METHOD_NAMES set, a log line shows which generated method serves each
            // port.
            if (CompilerProperties.getInstance().APPGEN.PRINT_METHOD_NAMES)
            {
                Msg.notice("Operator {0} in app {1} port {2} is method {3}.{4}", op.getName(), this.appGenerator.getApp().getFilename(),
                            j, this.appGenerator.getModuleClass().type, methodName);
            }
            methods[j].addThrows(EvalException.class);
            if(this.appGenerator.isCheckLocksEnabled())
                this.appGenerator.addLockCheck(methods[j].getBody(), "Operator "+op.getName());
        }
    }
    
	@Override
	public void consumeStream(InputPort port, GenerationContext genCtxt,
			CG.Expr module, CMethodArguments values) 
	{
		// The port index selects the method that the constructor built for that port.
		genCtxt.add(methods[port.getIndex()].callPassThrough(genCtxt, module, values));
	}

}
