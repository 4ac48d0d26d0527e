package com.melnodor.sb.expr.functions;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/**
 * Generates code for indexof(haystack, needle[, index]), returning an INT position or a null
 * result.
 */
public class IndexOf extends AbstractAggregateExprs.CFunction {

    /** argument indexes */
    protected static final int HAYSTACK = 0;
    protected static final int NEEDLE = 1;
    protected static final int INDEX = 2;
    
    /**
     * The two-argument form passes a null INT index, so the start comes from getDefaultIndex.
     */
    public IndexOf(Location loc, AggregateExpr haystack, AggregateExpr needle)
        { this(loc, haystack, needle, CType.INT.createNullValue()); }
    public IndexOf(Location loc, AggregateExpr haystack, AggregateExpr needle, AggregateExpr index)
        { super(loc, makeType(haystack, needle), haystack, needle, index);  }

    private static CType makeType(AggregateExpr haystack, AggregateExpr needle)
    {
    	// Trivial in this implementation
    	return CType.INT;
    }
    
    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue hvalue = getChild(HAYSTACK).calculate(genCtxt);
        CValue nvalue = getChild(NEEDLE).calculate(genCtxt);
        CValue ivalue = getChild(INDEX).calculate(genCtxt);
        
        // Force index to be a CG.Expr now, since conditionally calling
        // calculateImpl() for all three types is dicey
        CG.Expr offset = CType.INT.value(ivalue);


        // Return value of the operator in the int *ret*urn variable
        CVarDecl ret = new CVarDecl(getLocation(), CType.INT);
        // ret is declared in the outer context so it stays visible after the if/else that fills
        // it.
        ret.add(genCtxt);

        // Check for NULLs, handle appropriately
        CG.If ifstmt = new CG.If();
        genCtxt.add(ifstmt);

        // Result is NULL if haystack or needle is NULL
        CG.StmtContainer nullBlock = ifstmt.addCondition(CG.Op.OR(
                hvalue.nullExpr(), nvalue.nullExpr()));
        // A null haystack or needle gives a null result, but a null index does not. This test is
        // added before the range and empty-needle tests, which read string lengths.
        ret.setNull(nullBlock);

        // Throw an exception if the index is out of range
        CG.StmtContainer illBlock = ifstmt
                .addCondition(CG.Op.AND(
                        CG.Op.NOT(ivalue.nullExpr()),
                        CG.Op.OR(CG.Op.LT_0(offset),
                                new CG.Op.GT(offset, StrGen.length(hvalue)))));
        // The allowed range is inclusive: an index equal to the haystack length is accepted. A
        // null index skips this check.
        illBlock
                .add(new CG.Throw(
                        EvalException.class,
                        MessageFormat
                                .format(
                                        "The argument to the {0}() function must be in the range [0, length]",
                                        getFunctionName())));

        // if the needle is empty and the index is the length of the haystack,
        // it's -1
        CG.StmtContainer emptyNeedleBlock = ifstmt.addCondition(CG.Op.AND(CG.Op
                .EQ_0(StrGen.length(nvalue)), CG.Op.EQ(
                offset, StrGen.length(hvalue))));
        // An empty needle at the very end returns -1, not the length that Java's indexOf would
        // return there.
        ret.assignFrom(emptyNeedleBlock, CValue.literal(-1));

        // Got a regular value here, do the work
        GenerationContext elseCtxt = genCtxt.push(ifstmt.elseBlock);
        
        // Let SB Expression Compiler temp variable allocator manage the lifetime of the 
        // 'indexOf' variable.  This REQUIRES elseCtxt anywhere 'index' lives!
        CG.VarDecl index = new CG.VarDecl(CG.Type.INT, null, 
    		StrGen.toCG(hvalue).call(getMethod(), 
    		    StrGen.toCG(nvalue), 
    		      CG.Op.TERNARY(ivalue.nullExpr(),
				getDefaultIndex(StrGen.length(hvalue)),
				offset)));
        elseCtxt.add(index);   
        // The result in this branch is never null.
        CType.INT.assignValue(elseCtxt, ret, index.ref(), CG.literal(false));

        // That's all, we're done, return our result
        return ret;
    }

    /**
     * Name of the Java string method called on the haystack. Subclasses can change it.
     */
    protected String getMethod() {
        return "indexOf";
    }

    @Override
    public String getFunctionName() {
        return "indexof";
    }

    /**
     * Start position used when the index is null. It receives the haystack length so a subclass
     * can start from the end.
     */
    protected CG.Expr getDefaultIndex(CG.Expr haystackLength) {
        return CG.literal(0);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Only two or three children match the constructors. Two children rebind with a null
        // index.
        if (children.size() == 2)
            return new IndexOf(getLocation(), children.get(0), children.get(1));
        else if (children.size() == 3)
            return new IndexOf(getLocation(), children.get(0), children.get(1), children.get(2));
        else
            throw new RuntimeException("wrong number of children to bind.");
    }
}
