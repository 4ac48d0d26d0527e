/*
 * Generates code for a map operator: the typechecked expressions are computed from each input
 * tuple and the results are sent to an output port, with generateOutput shared for any port pair.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.typecheck.MapTypecheckInfo;

public class MapGenerator extends OpGenerator {

	@Override
	protected void generateForwards() {
    	final MapTypecheckInfo myinfo = (MapTypecheckInfo) getTypecheckInfo();
    	GenerationContext genCtxt = newGenerationContext(INPUT(0));
		generateOutput(this, INPUT(0), OUTPUT(0), myinfo.getExprs(), genCtxt);
	}
	
	static void generateOutput(OpGenerator op, int inPort, int outPort, CExprList exprArgs,
			final GenerationContext genCtxt) {
		final CMethodArguments inputArgs = op.getInputArgs(inPort);
		final TargetListGenHelper helper =
			new TargetListGenHelper(genCtxt, inputArgs, exprArgs);
		// When the helper reports isPassAll, the input arguments are forwarded unchanged;
		// otherwise the helper's computing statements are emitted first and their results are
		// forwarded from its calculation context.
		if (helper.isPassAll) {
			op.callOutputs(genCtxt, outPort, inputArgs);
		} else {
			genCtxt.add(helper.stmtSequence);
			op.callOutputs(helper.calcContext, outPort, helper.calcedValues);
		}
	}

}
