package com.melnodor.sb.operators;

import java.lang.reflect.Modifier;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.IterateOpTypecheckInfo;

/**
 * Generates the forwards method: per input tuple, walks the list, stops at the first element whose
 * condition is false, and emits output for elements passing the where clause.
 */
public class IterateOpGenerator extends OpGenerator {

	private static final int INPUT_PORT = INPUT(0);
	private static final int OUTPUT_PORT = OUTPUT(0);

	@Override
	protected void generateForwards() {

		IterateOpTypecheckInfo info = (IterateOpTypecheckInfo)getTypecheckInfo();
		AggregateExpr origIterateCond = info.getCondition();

		CG.If ifNullList;
		GenerationContext methodCtxt;
		GenerationContext ifNullListCtxt;
		GenerationContext ifIterateCondCtxt;
		GenerationContext forElemCtxt;
		GenerationContext ifWhereCtxt;

		// Determine and open the start of the forwards method
		methodCtxt = newGenerationContext(INPUT_PORT);

		// Determine and calculate the list to iterate
		CValue listValue = info.listExpr.calculate(methodCtxt);
		CListType listType = (CListType)info.listExpr.getType();

		// If iterate is given null list, it fails.
		ifNullList = new CG.If().addTo(methodCtxt);
		// A null list raises an EvalException; everything generated below sits in the else branch.
		ifNullListCtxt = methodCtxt.push(ifNullList.addCondition(listType.nullExpr(listValue)));
		// Throw eval exception
		ifNullListCtxt.add(new CG.Throw(EvalException.class, "attempting to iterate over a null list"));
		// Proceed with iterate if list is not null. This 'else'ds the prev if.
		methodCtxt = methodCtxt.push(ifNullList.elseBlock);

		// if this iterate code was handed an aggregate condition,
		// set up a window field holding its aggregate state.
		CG.FieldDecl iterateAggWindowField = null;
		if (info.isConditionAggregate()) {
		
			DataClassWrapperGen dataClass = DataClassWrapperGen.createDataClassWrapper(getClassDecl(), null);
			origIterateCond.setupInnerDataClass(dataClass, "");
			dataClass.populate();

			// Transactional-memory storage needs a public field; otherwise the window is private
			// and transient.
			int mods = info.getDataStorageMethod().isTransactionalMemory() ? 
					Modifier.PUBLIC :
					(Modifier.PRIVATE | Modifier.TRANSIENT); 
			iterateAggWindowField = new CG.FieldDecl(dataClass.getType(), createName("iterateAggWindow"), mods, dataClass.New());
			getClassDecl().add(iterateAggWindowField);
            methodCtxt = methodCtxt.pushWindow(iterateAggWindowField);
        	methodCtxt.addComment("init aggregates");
			// Init is emitted before the loop, so aggregate state restarts for every input tuple.
			origIterateCond.init(methodCtxt);
		}

		// Set up list iteration and store element in its output tuple.
		CG.VarDecl idx = new CG.VarDecl(CG.Type.INT).addTo(methodCtxt);
		CG.Expr listLengthExpr = listType.createLengthInElementsDecl(listValue, methodCtxt);
		CG.For forElem = CListType.createElementLoop(idx, listLengthExpr, methodCtxt);
        
		// The previous flag is restored once the loop body is set up, so the change covers only
		// this loop context.
		boolean oldVal = methodCtxt.isParkingSpot();
		methodCtxt.setIsParkingSpot(true);
		forElemCtxt = methodCtxt.push(forElem);
        	
		// Bind the list element variable to the value
		CValue listElemValue = listType.getElementValue(listValue, idx);
		CVarDecl listElemVar = new CVarDecl(listElemValue.getType(), null, forElemCtxt, listElemValue);
		forElemCtxt.defineField(info.getEachItemTupleHandle(), "element", listElemVar);
        forElemCtxt.defineField(info.getEachItemTupleHandle(), "index", CValue.simple(CType.INT, idx));
        forElemCtxt.defineField(info.getEachItemTupleHandle(), "sourcelist", listValue);
		// Bind the iterate element to the specified variable name
		if (info.getOutputName()!=null){
			// The optional output name is a second binding for the same element.
			forElemCtxt.defineField(info.getEachItemTupleHandle(), info.getOutputName(), listElemVar);
		}

		if (info.isConditionAggregate())
		{
			// Incremented before the condition is evaluated, so an aggregate condition already
			// counts the current element.
			origIterateCond.incr(forElemCtxt);
		}
		methodCtxt.setIsParkingSpot(oldVal);
		
		// handle interrupt condition
		CValue value = ((CExpr)origIterateCond).calculate(forElemCtxt);
		CG.Expr condition = value.toExternalExpression(forElemCtxt) ;
		if (condition == CG.BOOL_TRUE) {
			forElemCtxt.addComment(Messages.getString("IterateOperator.IterateConditionSetToTrue"));
		} else if (condition == CG.BOOL_FALSE) {
			// Wrapping the break in if (true) keeps the code generated after it reachable under
			// Java's reachability rules; the loop ends at the first element with no output.
			ifIterateCondCtxt = forElemCtxt.startIf(CG.BOOL_TRUE);
			ifIterateCondCtxt.addComment(Messages.getString("IterateOperator.IterateConditionSetToFalse"));
			ifIterateCondCtxt.add(new CG.Break());
			ifIterateCondCtxt.endIf();
		} else {
			// if we have a valid interrupt condition, break out of the loop once it is false
			ifIterateCondCtxt = forElemCtxt.startIf(condition);
			// The break comes before the where check, so no element from the first failing one
			// onward is output.
			ifIterateCondCtxt.addElse().add(new CG.Break());
			ifIterateCondCtxt.endIf();
		}

		// Generate the WHERE condition
		CG.Expr conditionWhere = info.where.calculate(forElemCtxt).asPrimitiveBool();

		// Start the where condition if block
		{
			ifWhereCtxt = forElemCtxt.startIf(conditionWhere);

			GenerationContext curCtxt = ifWhereCtxt;

			MapGenerator.generateOutput(this, INPUT_PORT, OUTPUT_PORT, info.getExprs(), curCtxt);
		}
		ifWhereCtxt.endIf();
		
	}

}
