/*
 * Adds null handling to comparison and hashing for types whose subclasses supply the null-free
 * parts. Each public method emits the null checks itself and calls an abstract Impl method only
 * for the case where neither operand, or the hashed value, is null. The result goes into a fresh
 * int variable whose reference is returned. Comparison orders nulls before any non-null value and
 * treats two nulls as equal, and hashing gives every null the same fixed seed.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Block;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.If;
import com.melnodor.sb.codegen.CG.Return;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.CompilerProperties;

public abstract class CParameterizedRepType extends CType {

    public CParameterizedRepType(Class<?> valueClass, DataType dataType,
            Class<?>[] classes) {
        super(valueClass, dataType, classes);
    }

    /**
     * The branches form one if chain, so the both-null test must come first: without it two nulls
     * would fall into the left-null branch and compare as -1. For example, lft null and rgt
     * non-null gives -1 and the reverse gives 1. Only the else branch calls compareToExprImpl,
     * with a context pushed onto that block so its statements land there.
     */
    @Override
    public final CG.Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
        CG.VarDecl v = new CG.VarDecl(int.class);
        genCtxt.add(v);

        If ifStmt = new If();
        genCtxt.add(ifStmt);
        assert(lft != null);
        assert(rgt != null);

        Block allNull = ifStmt.addCondition(CG.Op.AND(lft.nullExpr(), rgt.nullExpr()));
        allNull.add(v.assign(CG.literal(0)));
        
        Block leftNull = ifStmt.addCondition(lft.nullExpr());
        leftNull.add(v.assign(CG.literal(-1)));

        Block rightNull = ifStmt.addCondition(rgt.nullExpr());
        rightNull.add(v.assign(CG.literal(1)));

        Block noNull = ifStmt.elseBlock;
        noNull.add(v.assign(compareToExprImpl(lft, rgt, genCtxt.push(noNull))));
        return v.ref();
    }

    /**
     * Uses the same ordering as compareToExpr, but each null case returns from the generated
     * method right after setting v, so the later checks and compareToExprImplWithReturn run only
     * when neither side is null.
     */
    @Override
    public CG.Expr compareToExprWithReturn(CValue lft, CValue rgt, GenerationContext genCtxt) {
        CG.VarDecl v = new CG.VarDecl(int.class);
        genCtxt.add(v);
        assert(lft != null);
        assert(rgt != null);
        
        genCtxt = genCtxt.startIf(CG.Op.AND(lft.nullExpr(), rgt.nullExpr()));
        genCtxt.add(v.assign(CG.literal(0)));
        genCtxt.add(new Return(v));
        genCtxt = genCtxt.endIf();

        genCtxt = genCtxt.startIf(lft.nullExpr());
        genCtxt.add(v.assign(CG.literal(-1)));
        genCtxt.add(new Return(v));
        genCtxt = genCtxt.endIf();
        
        genCtxt = genCtxt.startIf(rgt.nullExpr());
        genCtxt.add(v.assign(CG.literal(1)));
        genCtxt.add(new Return(v));
        genCtxt = genCtxt.endIf();

        genCtxt.add(v.assign(compareToExprImplWithReturn(lft, rgt, genCtxt)));
        return v.ref();
    }

    protected abstract CG.Expr compareToExprImpl(CValue lft, CValue rgt, GenerationContext genCtxt);

    /**
     * Defaults to compareToExprImpl; subclasses may override it to emit early returns of their
     * own.
     */
    protected CG.Expr compareToExprImplWithReturn(CValue lft, CValue rgt, GenerationContext genCtxt) {
        return compareToExprImpl(lft,rgt,genCtxt);
    }

    @Override
    public final CG.Expr hashExpr(StmtContainer block, CValue value) {
        // Null values keep this initial seed and only the non-null branch overwrites it;
        // hashExprImpl gets nonNullBlock so any helper statements it emits stay behind the null
        // check.
        CG.VarDecl hash = new CG.VarDecl(int.class, null, CG.literal(-559038737));
        block.add(hash);
        If ifNonNull = new If().addTo(block);
        Block nonNullBlock = ifNonNull.addCondition(CG.Op.NOT(value.nullExpr()));
        nonNullBlock.add(hash.assign(hashExprImpl(nonNullBlock, value)));
        return hash.ref();
    }

    @Override
    public CG.Expr hashExprFlat(StmtContainer outerBlock, StmtContainer block, CValue value, Expr parentNotNullExpr) {
        // Only valid when code refactoring is enabled. The caller's block is passed to
        // hashExprImplFlat as its outer container and the guarded block as its inner one.
        assert(CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING):outerBlock;
        CG.VarDecl hash = new CG.VarDecl(int.class, null, CG.literal(-559038737));
        outerBlock.add(hash);
        If ifNonNull = new If().addTo(outerBlock);
        Block nonNullBlock = ifNonNull.addCondition(CG.Op.NOT(value.nullExpr()));
        nonNullBlock.add(hash.assign(hashExprImplFlat(block, nonNullBlock, value, parentNotNullExpr)));
        return hash.ref();
    }

    protected abstract Expr hashExprImpl(StmtContainer block, CValue value);

    /**
     * Provides the implementation for {@link CType#hashExprFlat(StmtContainer, StmtContainer, CValue, Expr)}.
     * 
     * @param outerBlock outer code container
     * @param block container for the non-null case
     * @param value value to do the hashing on
     * @param parentNotNullExpr expression that must be true for this to be not-null
     * @return hash expression
     */
    protected abstract Expr hashExprImplFlat(StmtContainer outerBlock, StmtContainer block, CValue value, Expr parentNotNullExpr);
  
    
}
