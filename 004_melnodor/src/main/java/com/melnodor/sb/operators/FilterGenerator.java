package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;

/**
 * Generate the input method for a Filter
 */

public class FilterGenerator extends OpGenerator {

	@Override
	protected void generateForwards() {
		FilterTypecheckInfo info = (FilterTypecheckInfo) getTypecheckInfo();
		// generate input method
		GenerationContext methodContext = newGenerationContext(INPUT(0));

		CExprList exprs = info.getExprs();

		int exprCount = exprs.size();
		
		Schema inputSchema = getInputSchema(0);

		// Expression i is paired with output port i, and predicates are tested in list order.
		for (int i = 0; i < exprCount; i++) {
			
			CValue value = exprs.get(i).calculate(methodContext);

			// build the boolean condition from the predicate value
			CG.Expr condition = CG.Op.AND(
					// Make sure it is non-null
					CG.Op.NOT(value.nullExpr()), 
					// And that it is true
					value.toExternalExpression(methodContext)
				);

			// create the if statement with the condition
			CG.If ifstmt = new CG.If();
			methodContext.add(ifstmt);

			// The break added to this branch means only the first true predicate emits the tuple;
			// a null predicate counts as false.
			GenerationContext trueCtxt = methodContext.push(ifstmt
					.addCondition(condition));

			Schema outputSchema = getOutputSchema(i);
			// With matching fields the input arguments pass straight through; otherwise they are
			// given with the input schema so they can be mapped to the output schema.
			if (inputSchema.sameFieldsAs(outputSchema)) {
				callOutputs(trueCtxt, OUTPUT(i), getInputArgs(INPUT(0)));
			} else {
				CMethodArguments inputArgs = getInputArgs(INPUT(0));
				callOutputs(trueCtxt, OUTPUT(i), inputArgs.getCValues(), inputSchema);
			}
			
			
			// we only pass to the first matching port
			trueCtxt.add(BREAK);
		}
	}

}
