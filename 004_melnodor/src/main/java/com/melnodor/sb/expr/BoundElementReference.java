/*
 * Builds and generates code for indexing into a list, as in "list[i]", returning the element or
 * null. validateAndCreate is the usual entry point: it sends a BLOB source with an INT, LONG,
 * STRING or BLOB index to BSONElementReference. Otherwise it requires a list source and an index
 * that can be coerced to int. calculateImpl emits one result variable, then nested branches. A
 * null index or a null list leaves it null. Otherwise the index is normalized and bounds-checked,
 * and the element is assigned only in the in-bounds branch.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.op.BSONElementReference;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.EnumSet;
import java.util.List;

public class BoundElementReference extends CExpr
{
	public BoundElementReference(Location loc, AggregateExpr source, AggregateExpr index)
	{
	    // The cast to CListType assumes the source is already list-typed; validateAndCreate checks
	    // this, but copyWithDifferentChildren calls this constructor directly with no check.
	    super(loc, ((CListType)source.getType()).getElementType(), source, index);
	}
    
    @Override
    protected String getStringRepImpl()
    {
        return printChild(0) + "[" + printChild(1) + "]";
    }

	@Override
    public boolean isPurelyFunctional()
    {
	    return true; 
    }

    @Override
    public boolean isCacheable()
    {
        return true; 
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt)
    {
        CVarDecl res = new CVarDecl(getLocation(), getType());
        // The result is declared before any branch so that the null branches, the bounds-check
        // branch and the element assignment all write the same variable.
        res.add(genCtxt);
        
        // evaluate the index first
        CValue index = getRightChild().calculate(genCtxt);

        // a null index makes the result null
        CG.If ifNull = new CG.If(); genCtxt.add(ifNull);
        res.setNull(ifNull.addCondition(index.nullExpr()));                
        // Later code is emitted into the else block, so the list is only evaluated when the index
        // is non-null.
        genCtxt = genCtxt.push(ifNull.elseBlock);

        // not null, so evaluate the list on the left hand side
        CValue list = getLeftChild().calculate(genCtxt);
        
        CListType listType = (CListType) list.getType();

        // a null list makes the result null
        CG.If ifListNull = new CG.If(); genCtxt.add(ifListNull);
        res.setNull(ifListNull.addCondition(list.nullExpr()));
        genCtxt = genCtxt.push(ifListNull.elseBlock);

        // normalize the index into the java bounds
        CG.Expr intExpr = CType.INT.value(index);
        CG.Expr normalizedExpr = listType.normalizeIndex(list, intExpr);
        // Holding the normalized index in a local lets checkBounds and getElementValue share one
        // computed value, while checkBounds still gets the raw int index as well.
        CG.VarDecl boundIdx = new CG.VarDecl(CG.Type.INT, null, normalizedExpr);
        genCtxt.add(boundIdx);        
                        
        CG.If bounds = new CG.If(); genCtxt.add(bounds);

        // validate the bounds in the generated code
        listType.checkBounds(bounds, list, boundIdx, intExpr, false);
        
        // The element is assigned only in the bounds check's else block; what happens on an
        // out-of-range index is decided by checkBounds.
        res.assignFrom(bounds.elseBlock, listType.getElementValue(list, boundIdx));
       
        return res;
    }
    
    @Override
    public double getPrecedence()
    {
        return 110.0;
    }

    @Override
    public double getPrecedenceRequiredForChild(int childNum)
    {
        // don't need parens around anything
        return 110.0;
    }    

    public static CExpr validateAndCreate(Location loc, AggregateExpr src, AggregateExpr idx) throws ExprException
    {
        // For example, a BLOB source indexed by a STRING goes to the BSON path, while a BLOB
        // source indexed by a DOUBLE falls through and fails the list check below.
        if ((src.getType().getDataType() == DataType.BLOB) &&  (EnumSet.of(DataType.INT, DataType.LONG, DataType.STRING, DataType.BLOB).contains(idx.getType().getDataType())))
        {
            return new BSONElementReference(loc, src, idx);
        }
        if (!src.getType().isList())
        {
            throw new ExprException(src.getLocation(), "Cannot get element from non-list type");            
        }

        if (!Coercer.canCoerce(idx.getType(), CType.INT))
        {
            throw new ExprException(idx.getLocation(), Msg.format("Index expression must be of type int"));
        }
        
        // The index is wrapped in an explicit coercion to INT, which is why calculateImpl can read
        // it with CType.INT.value.
        return new BoundElementReference(loc, src, Coercer.coerce(idx, CType.INT));
    }
	
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException
    {
        assert children.size() == 2;
        return new BoundElementReference(getLocation(), children.get(0), children.get(1));
    }

}
