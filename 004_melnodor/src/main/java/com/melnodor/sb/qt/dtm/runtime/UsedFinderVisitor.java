package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.BoundMemberReference;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CTimestampType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.visitor.BoundExprVisitor;

import java.util.HashSet;
import java.util.Set;

/**
 * Find a list of fields references by an aggregate expression.
 */
class UsedFinderVisitor implements BoundExprVisitor {
	private final Schema schema;
	private final Set<String> fields;
	private final CG.VarDecl row;
	private final GenerationContext genCtxt;

	public UsedFinderVisitor(Schema schema, CG.VarDecl row, GenerationContext genCtxt) {
		this.schema = schema;
		// The capacity is sized to the schema, since at most every field can be referenced.
		this.fields =  new HashSet<String>(schema.getFieldCount());
		this.row = row;
		this.genCtxt = genCtxt;
	}

	/**
	 * For a member reference, the table fields it maps to are recorded and false is returned so
	 * its children are not visited again. All other expressions are descended into.
	 */
	public boolean visitEnter(SBExpr expr) throws ExprException {
		if (expr instanceof BoundMemberReference) {
			
			CValue val = ((AggregateExpr) expr).calculate(genCtxt);
			if (val.collectExternalExpressionsImplemented()) {
				CG.Expr[] subExprs = val.collectExternalExpressions(row);
				if (subExprs != null) {
					for (CG.Expr subExpr : subExprs) {
						CG.FieldDecl ext = (CG.FieldDecl) subExpr;
						fields.add(ext.getNameIfDefined());
					}
					
				}
			}
			else {
				// Only handles one level mapping from row to external
				CG.Expr externalExpr = val.toExternalExpression(genCtxt);
				// Only a direct field reference is recorded. Anything that maps to a more complex
				// expression adds nothing.
				if (externalExpr instanceof CG.FieldRef) {
					CG.FieldRef ext = (CG.FieldRef) externalExpr;
					// If the field being refererenced is from the table schema then add it
					if (row == ext.getObject()) {
						fields.add(ext.getName());
					}
				}
			}
			return false; // Do not visit children 
		}
		return true;
	}
	
	public boolean visitLeave(SBExpr expr) throws ExprException {
		// Always true
		return true;
	}
	
	public void visit(SBExpr expr) throws ExprException {
		if (expr instanceof TupleFieldRef) {
			doCollectNames((AggregateExpr)expr);
		}
	}
	
	/**
	 * This returns the live set that the visitor keeps filling, not a copy.
	 */
	public Set<String> getFields() {
		return fields;
	}

	@Override
	public String toString() {
		return "UsedFinderVisitor [schema=" + schema + ", fields=" + fields + ", row=" + row + ", genCtxt=" + genCtxt + "]";
	}

	private void doCollectNames(AggregateExpr expr) {
		CValue val = expr.calculate(genCtxt);
		if (val.getType() instanceof CTupleType) {
			CG.Expr[] subExprs = val.collectExternalExpressions(row);
			if (row != null) {
				for (CG.Expr subExpr : subExprs) {
					CG.FieldDecl ext = (CG.FieldDecl) subExpr;
					fields.add(ext.getNameIfDefined());
				}
			}
		} else {
			// if it's a timestamp, we want to make sure we don't accidentally pick
			// up the companion nanos field.
			CG.Expr externalExpr;
			if (CType.TIMESTAMP.equals(expr.getType())) {
				externalExpr = ((CTimestampType)expr.getType()).value(val);
			} else {
				externalExpr = val.toExternalExpression(genCtxt);
			}
			CG.FieldRef ext = (CG.FieldRef)externalExpr;
			// If the field being refererenced is from the table schema then add it
			if (row == ext.getObject()) {
				fields.add(ext.getName());
			}
		}
	}
}
