/*
 * Lowers a while loop whose condition is a source expression into code-generation statements. The
 * condition is evaluated into a boolean local once before the loop and again at the end of every
 * pass, because one assignment statement object is placed both before the While and after the body
 * block. Callers fill the body through add and insertFirst, and createBlockStatement emits the
 * whole outer block. An optional break condition forces the local to false and also guards the
 * loop test, so the loop stops once it holds.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.OptimizationContext;

import java.util.Collection;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * condition expression<br>
 * <br>
 * boolean assignmentVar = expr<br>
 * while(assignmentVar){<br>
 * &nbsp;&nbsp;/** body <br>
 * &nbsp;&nbsp;assignmentVar = expr<br>
 */
public class CWhile extends CG.Stmt implements CG.StmtContainer, CG.Refactorable, CG.Breakable {

    /**
     * Holds, in order, the boolean declaration, the first condition evaluation and the While; this
     * whole block is what gets emitted.
     */
    private final CG.Block outerBlock = new CG.Block();
    private final CG.Block block;
    /**
     * Shared by both placements in the loop and by Continue(), so every path recomputes the
     * condition in the same way.
     */
    private final CG.Stmt assignment;
    private boolean isAtomic;

    public CWhile(String expr, ExprContext ctxt, CG.Expr breakCond) {
        CG.VarDecl d = new CG.VarDecl(boolean.class);
        outerBlock.add(d);
        assignment = createAssignment(d, expr, ctxt, breakCond);
        outerBlock.add(assignment);
        // The loop test checks the break condition directly as well as the local that the
        // assignment sets to false when the break condition holds.
        CG.While w = new CG.While(CG.Op.AND(CG.Op.NOT(breakCond), d.ref()));
        outerBlock.add(w);
        block = new CG.Block();
        w.add(block);
        w.add(assignment);
    }

    public CWhile(String expr, ExprContext ctxt) {
        CG.VarDecl d = new CG.VarDecl(boolean.class);
        outerBlock.add(d);
        assignment = createAssignment(d, expr, ctxt, null);
        outerBlock.add(assignment);
        CG.While w = new CG.While(d.ref());
        outerBlock.add(w);
        block = new CG.Block();
        w.add(block);
        w.add(assignment);
    }

    public void markAtomic() {
        this.isAtomic = true;
    }

    public boolean isAtomic() {
        return isAtomic;
    }

    /**
     * A continue, or a break without a label, ends a pass of this loop; a labelled break is
     * treated as aimed at some other statement.
     */
    public boolean terminateThis(CG.Stmt st) {
        if (st instanceof CG.Continue) {
            return true;
        }
        if (st instanceof CG.Break) {
            CG.Break bk = (CG.Break) st;
            return bk.label == null;
        }
        return false;
    }

    /**
     * A bare continue would jump past the trailing reassignment and test a stale value, so the
     * condition is recomputed first.
     */
    public CG.Stmt Continue() {
        CG.Block ret = new CG.Block();
        ret.add(assignment);
        ret.add(new CG.Continue());
        return ret;
    }

    public CG.Stmt Break() {
        return new CG.Break();
    }

    /**
     * With breakCond this builds if (!breakCond) { d = expr } else { d = false }; without it, just
     * d = expr.
     */
    private static CG.Stmt createAssignment(CG.VarDecl d, String expr, ExprContext ctxt, CG.Expr breakCond) {
        CG.Block ret = new CG.Block();
        GenerationContext genCtxt = new GenerationContext(ret, null);
        if (breakCond != null) {
            genCtxt = genCtxt.startIf(CG.Op.NOT(breakCond));
        }
        CValue v = CValue.eval(genCtxt, expr, ctxt);
        genCtxt.add(d.assign(v.asPrimitiveBool()));
        if (breakCond != null) {
            genCtxt = genCtxt.addElse();
            genCtxt.add(d.assign(CG.BOOL_FALSE));
        }
        return ret;
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        return outerBlock.createBlockStatement(opCtxt);
    }

    public void add(CG.Stmt stmt) {
        block.add(stmt);
    }

    public Collection<CG.Stmt> getStatements() {
        return block.getStatements();
    }

    public void accept(CG.StatementContainerVisitor v) {
        for (CG.Stmt st : block.getUnExpandedStatements()) {
            v.visit(st);
        }
    }

    public void insertFirst(CG.Stmt stmt) {
        block.insertFirst(stmt);
    }

    public boolean isEmpty() {
        return block.isEmpty();
    }

    public void refactor(com.melnodor.sb.codegen.RefactorContext ctxt) {
        ctxt.pushParent(this);
        block.refactor(ctxt);
        ctxt.popParent(this);
    }

    @Override
    public void refactorStatement(com.melnodor.sb.codegen.RefactorContext context, CG.Type type, CG.Expr ins,
            boolean isStatic) {
    }

}
