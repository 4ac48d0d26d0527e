package com.melnodor.sb.qt.gen;

import static com.melnodor.sb.codegen.CG.literal;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.Op.PreIncr;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.type.CType;

/**
 * Counter abstraction that wraps a long field of a generated class. The field can be
 * incremented, assigned to, referenced, or reset to its specified initial value.
 */

public abstract class CounterGen {
	private final FieldDecl counter;
	protected final long initialValue;

	protected CounterGen(ClassDecl containingClass, String name, long initialValue) {
		this.initialValue = initialValue;
		// The name is mangled to be unique, so counters created with the same name do not clash in
		// one class.
		counter = new FieldDecl(long.class, AppGenUtil.mangleUnique(name), 4);
		containingClass.add(counter);
	}

	/**
	 * The copy shares the same field and adds nothing to any class. Only thisExpr, supplied by the
	 * subclass, decides which object's field is used.
	 */
	protected CounterGen(CounterGen other) {
		this.initialValue = other.initialValue;
		this.counter = other.counter;
	}

	protected abstract Expr thisExpr();

	public Expr expr() {
		return counter.ref(thisExpr());
	}

	public void increment(StmtContainer block) {
		block.add(new PreIncr(expr()));
	}

	public void assign(StmtContainer block, Expr newValue) {
		block.add(counter.assign(thisExpr(), newValue));
	}

	public CExpr cExpr() {
		return CValue.simple(CType.LONG, expr());
	}

	public void reset(StmtContainer block, CursorContext ctxt) {
		// When the context's object ref is This, the subclass's thisExpr is used. Otherwise the
		// field on the context's object is reset.
		block.add(counter.assign(ctxt.getObjectRef() instanceof This ? thisExpr() : ctxt.getObjectRef(),
				literal(initialValue)));
	}
	
	/** 
	 * Counter whose values are kept in a runtime bucketed counter; the bucket
	 * to use is chosen by the whichBucket expression.
	 */
	public static class BucketedCounterGen extends CounterGen {
		/**
		 * The superclass still declares a long field, but expr, increment and assign go through
		 * runtimeBucketedCounter instead. thisExpr throws here, so use reset(StmtContainer). The
		 * inherited reset(StmtContainer, CursorContext) writes the plain field and calls thisExpr
		 * when the object ref is This.
		 */
		private final Expr whichBucket;
		private final Expr runtimeBucketedCounter;

		public BucketedCounterGen(ClassDecl containingClass, String name, long base,
				Expr runtimeBucketedCounter, Expr whichBucket) {
			super(containingClass, name, base);
			this.runtimeBucketedCounter = runtimeBucketedCounter;
			this.whichBucket = whichBucket;
		}

		/**
		 * The expression used to read the current value of the bucket. Does not cause an update.
		 */
		@Override
		public Expr expr() {
			return runtimeBucketedCounter.call("getValue", whichBucket);
		}

		/**
		 * Increases the bucket's value by one.
		 */
		@Override
		public void increment(StmtContainer block) {
			block.add(runtimeBucketedCounter.call("incrValue", whichBucket));
		}

		/** 
		 * Causes the bucket's value to be set to newValue.
		 */
		@Override
		public void assign(StmtContainer block, Expr newValue) {
			block.add(runtimeBucketedCounter.call("setValue", whichBucket, newValue));
		}
		
		/**
		 * Resets the bucket's value to the initial value.
		 */
		public void reset(StmtContainer block) {
			// This goes through the overridden assign, so it writes the bucket, not the field.
			assign(block, literal(initialValue));
		}
		
		@Override
		protected Expr thisExpr() {
			throw new RuntimeException("Unimplemented");
		}
		
	}
}
