package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CBlobType;
import com.melnodor.sb.expr.type.CStringType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.ErrorOutTypecheckInfo;
import com.melnodor.sb.util.Util;

/**
 * Generates the forwards that are used as callbacks from nodes to propagate errors
 * up to the containing error out operator.
 */
public class ErrorOutGenerator extends OpGenerator {

	@Override
	protected void generateForwards() {
		int INPUT_PORT = INPUT(0);
		GenerationContext methodContext = newGenerationContext(INPUT_PORT);

		ErrorOutTypecheckInfo myinfo = (ErrorOutTypecheckInfo) getTypecheckInfo();
		
		CValue[] methodArgs = myinfo.getMapper().generateCValuesFromInput(getInputArgs(INPUT_PORT).getCValues(), methodContext);

		// The generated method reads eight mapped values by position, so fewer would index past
		// the end; any extra values are ignored.
		if(methodArgs.length < 8) {
			throw new RuntimeException("Expected methodArgs to contain 8 CValues");
		}

		CValue descriptionDecl = methodArgs[0];
		CValue origTupleDecl = methodArgs[1];
		CValue opNameDecl = methodArgs[2];
		CValue inputPortDecl = methodArgs[3];
		CValue nodeNameDecl = methodArgs[4];
		CValue errorTypeDecl = methodArgs[5];
		CValue actionDecl = methodArgs[6];
		CValue timeDecl = methodArgs[7];

		// The description becomes the exception's message at construction, before any of the
		// guarded setters below run.
		CG.VarDecl evalExceptionDecl = new CG.VarDecl(EvalException.class, null,
				new CG.New(EvalException.class, 
						new CG.Expr[] { 
							descriptionDecl.stringExpr(methodContext) 
						}
				)
		);
		methodContext.add(evalExceptionDecl);
		
		addSetStmt(descriptionDecl, evalExceptionDecl, "setDescription", methodContext);
		addSetStmt(origTupleDecl, evalExceptionDecl, "setTupleString", methodContext);
		addSetStmt(opNameDecl, evalExceptionDecl, "setOperatorPath", methodContext);
		addSetStmt(inputPortDecl, evalExceptionDecl, "setInputPort", methodContext);
		addSetStmt(nodeNameDecl, evalExceptionDecl, "setNodeName", methodContext);
		addSetStmt(errorTypeDecl, evalExceptionDecl, "setType", methodContext);
		addSetStmt(actionDecl, evalExceptionDecl, "setAction", methodContext);
		addSetStmt(timeDecl, evalExceptionDecl, "setTime", methodContext);
			
		// This is added after every setter, so the parent receives the exception with all non-null
		// fields already applied.
		methodContext.add(new CG.MethodCall("reportErrorToParent", evalExceptionDecl));
	}

	/**
	 * Adds the set statement based on the types.
	 * <br>
	 * CStringTypes should still use stringExpr.
	 * <br>
	 * CBlobTypes need to use Util.bytesToString(toExternalExpression);
	 * <br>
	 * All others need to use toExternalExpression
	 * <br>
	 * The CValue is checked for null inside this method.
	 * @param varDecl
	 * @param evalExceptionDecl
	 * @param setterMethod
	 * @param genCtxt
	 */
	private void addSetStmt(CValue varDecl, CG.VarDecl evalExceptionDecl, String setterMethod, GenerationContext genCtxt) {
		// Each setter is wrapped in a non-null test, so a null input leaves that property of the
		// exception at its default.
		CG.If ifStmt = new CG.If();
		GenerationContext block = genCtxt.push(ifStmt.addCondition(
				CG.Op.NOT(varDecl.nullExpr())
		));

		if(varDecl.getType() instanceof CStringType) {
			block.add(
					new CG.MethodCall(
							evalExceptionDecl, 
							setterMethod, 
							varDecl.stringExpr(block)));
		} else if(varDecl.getType() instanceof CBlobType) {
			block.add(
					new CG.MethodCall(evalExceptionDecl, setterMethod,
						new CG.StaticMethodCall(Util.class, "bytesToString", varDecl.toExternalExpression(block)) ) 
			);
		} else {
			block.add(
				new CG.MethodCall(evalExceptionDecl, setterMethod,
						varDecl.toExternalExpression(block)) 
			);			
		}
		
		// The if statement is added only after its branch is filled, so it follows the statements
		// already added for earlier fields.
		genCtxt.add(ifStmt);
	}

}
