/*
 * Builds code for a loop over a collection through an explicit Iterator: an outer block declares
 * the iterator from container.iterator(), then a while loop on hasNext() whose first statement
 * declares the element variable from next(). Statements added to a ForEach go into that loop,
 * after the element declaration. Code generation and refactoring work on the outer block so the
 * iterator declaration is emitted too. The iterator variable is kept so removeAndContinue can emit
 * a call to its remove().
 */
package com.melnodor.sb.codegen;

import java.util.Collection;
import java.util.Iterator;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class ForEach extends CG.Stmt implements CG.StmtContainer, CG.Refactorable, CG.Breakable {
	/**
	 * Target of add, insertFirst, isEmpty and accept; it is the same object as loop.
	 */
	private final CG.While			block;
	private final CG.Expr			var;
	private final CG.VarDecl		iter;
	private final CG.While			loop;
	/**
	 * Holds the iterator declaration followed by the loop, and is what gets emitted.
	 */
	private final CG.Block			outer	= new CG.Block();
	private boolean				isAtomic;

	public ForEach(CG.Expr container, CG.Type elementType) {
		// The iterator is declared with the raw Iterator type, which is why next() is cast below.
		iter = new CG.VarDecl(Iterator.class, null, container.call("iterator"));
		outer.add(iter);
		loop = new CG.While(iter.ref().call("hasNext"));
		outer.add(loop);
		final CG.VarDecl vardecl = new CG.VarDecl(elementType, null, iter.call("next").cast(elementType));
		loop.add(vardecl);
		var = vardecl.ref();
		// Because the element declaration was added first, statements added later run after the
		// element variable is set.
		block = loop;		// statements are added to block
	}

	/**
	 * @return the reference to the element variable
	 */
	public CG.Expr getVariable() {
		return var;
	}

	@Override
	public void markAtomic() {
		isAtomic = true;
	}

	@Override
	public boolean isAtomic() {
		// Atomic either when marked directly or when the underlying loop reports itself atomic.
		return isAtomic || loop.isAtomic();
	}

	@Override
	public boolean terminateThis(CG.Stmt st) {
		// Any continue ends this iteration; a break ends this loop only when it has no label,
		// since a labeled break is taken to target another statement.
		return st instanceof CG.Continue ? true :
				st instanceof CG.Break ? ((CG.Break)st).label == null :
					false;
	}

	/** statement for removing the entry and then going on to process the next entry */
	public CG.Stmt removeAndContinue(ObjectPoolGenerator pool) {
		final CG.Block block = new CG.Block();
		// When a pool is given, the element is freed before it is removed from the collection.
		if (pool != null)
			pool.free(block, var);
		// The iterator's remove() drops the element last returned by next(), and continue then
		// goes back to the hasNext() test.
		block.add(iter.call("remove"));
		block.add(new CG.Continue());
		return block;
	}

	/** statement for removing the entry and then going on to process the next entry */
	public CG.Stmt removeAndContinue() {
		return removeAndContinue(null);
	}

	@Override
	public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
		// Emits the outer block, so the iterator declaration precedes the loop.
		return outer.createBlockStatement(opCtxt);
	}

	@Override
	public void refactor(RefactorContext ctxt) {
		// This ForEach is pushed as the parent while the outer block is refactored and popped
		// afterwards, so nested statements see it as their enclosing statement.
		ctxt.pushParent(this);
		outer.refactor(ctxt);
		ctxt.popParent(this);
	}

	@Override
	public void refactorStatement(RefactorContext ctxt, CG.Type type, CG.Expr ins, boolean block) {
	}

	@Override
	public void add(CG.Stmt stmt) {
		block.add(stmt);
	}

	@Override
	public void accept(CG.StatementContainerVisitor v) {
		block.accept(v);
	}

	@Override
	public Collection<CG.Stmt> getStatements() {
		return outer.getStatements();
	}

	@Override
	public void insertFirst(CG.Stmt stmt) {
		block.insertFirst(stmt);
	}

	@Override
	public boolean isEmpty() {
		return block.isEmpty();
	}

}
