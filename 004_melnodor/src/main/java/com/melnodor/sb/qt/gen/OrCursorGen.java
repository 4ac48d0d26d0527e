/*
 * Generates code that builds an OrRuntimeCursor over an array of child cursors and then runs each
 * child's setup against that array. Each wrapper in the map pairs a child generator with the
 * number of array slots it fills. newInstance and callSetupMethod walk the map in the same order,
 * so the slot a child is built into is the slot used for its setup. A child that fills one slot
 * gets a direct assignment, and a child that fills several gets a generated for loop over its
 * range. Both methods check that the slots filled add up to cursorsCount.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.OrRuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.UnionRuntimeCursor;

import java.util.Map;

public class OrCursorGen implements TableCursorGen {

	private final TableConsumerGen table;
	private final Map<String, CursorGenWrapper> cursors;

	/**
	 * Size of the generated array; it must equal the sum of all wrapper counts, or newInstance and
	 * callSetupMethod throw.
	 */
	private final int cursorsCount;
	/**
	 * Built on the first uniqueString call and returned unchanged afterwards.
	 */
	private String uniqueString;

	/**
	 * This is a utility class for tracking the counts of arrays of cursors, so that
	 * we can generate explicit references to the cursors in the instantiation of the
	 * {@link OrRuntimeCursor}
	 */
	public static class CursorGenWrapper {
		private final TableCursorGen cursor;
		/**
		 * Number of consecutive array slots this child generator fills; for example, a count of 1
		 * raised by incrCount(2) gives 3 slots.
		 */
		private int count;

		public CursorGenWrapper(final TableCursorGen cursor, final int initialCount) {
			this.cursor = cursor;
			this.count = initialCount;
		}

		public TableCursorGen getCursor() {
			return this.cursor;
		}

		public int getCount() {
			return this.count;
		}

		public void incrCount(final int num) {
			this.count += num;
		}
	};

	public OrCursorGen(final TableConsumerGen table, final Map<String, CursorGenWrapper> cursors, final int cursorsCount) {
		this.table = table;
		this.cursors = cursors;
		this.cursorsCount = cursorsCount;
	}

	@Override
	public CG.Type getReturnType() {
		return table.getRowDataClass().getType();
	}

	@Override
	public CG.Expr newInstance(final CG.StmtContainer block) {
		// Construct an inline array of cursors that will be passed into the OrRuntimeCursor ctor.
		final CG.VarDecl instanceDecl = new CG.VarDecl(RuntimeCursor[].class, null, new CG.NewArray(RuntimeCursor.class, CG.literal(cursorsCount)));

		block.add(instanceDecl);

		// Loops are opened on this context, while single-slot assignments go straight into block.
		GenerationContext genCtxt = new GenerationContext(block, null);

		int idx = 0;
		for (final CursorGenWrapper cursor: cursors.values()) {
			if (cursor.getCount() == 1) {
				block.add(instanceDecl.arrayElement(CG.literal(idx)).assign(cursor.getCursor().newInstance(block)));
			} else {
				// Loop bounds run from idx to idx + count; for example, idx 2 and count 3 give
				// bounds 2 and 5.
				genCtxt = genCtxt.startForCounter(CG.literal(idx), CG.literal(cursor.getCount() + idx));
				genCtxt.add(instanceDecl.arrayElement(genCtxt.getForCounter()).assign(cursor.getCursor().newInstance(block)));
				genCtxt = genCtxt.endFor();
			}
			// Advance past this child's slots so the next child starts right after them.
			idx += cursor.getCount();
		}

		// Catches a cursorsCount that disagrees with the wrapper counts; for example, wrappers of
		// 1 and 3 with cursorsCount 5 fail with 5 expected and 4 found.
		if (idx != cursorsCount) {
			throw new StreamBaseRuntimeException("Expected " + cursorsCount + " but got " + idx);
		}

		return new CG.New(OrRuntimeCursor.class, new CG.Expr[]{instanceDecl});
	}

	@Override
	public void callSetupMethod(final GenerationContext setupCtxt, final CG.Expr thisCursor) {
		GenerationContext genCtxt = setupCtxt;
		// The runtime cursor is cast to UnionRuntimeCursor so that each child can be fetched by
		// slot through getCursor.
		final CG.VarDecl castCursor = new CG.VarDecl(UnionRuntimeCursor.class, null, thisCursor.cast(UnionRuntimeCursor.class));
		genCtxt.add(castCursor);

		// Indices follow the same walk as newInstance, so each setup call reaches the child built
		// for that slot.
		int idx = 0;
		for (final CursorGenWrapper cursor: cursors.values()) {
			if (cursor.getCount() == 1) {
				cursor.getCursor().callSetupMethod(genCtxt, castCursor.call("getCursor", CG.literal(idx)));
			} else {
				genCtxt = genCtxt.startForCounter(CG.literal(idx), CG.literal(cursor.getCount() + idx));
				cursor.getCursor().callSetupMethod(genCtxt, castCursor.call("getCursor", genCtxt.getForCounter()));
				genCtxt = genCtxt.endFor();
			}
			idx += cursor.getCount();
		}

		if (idx != cursorsCount) {
			throw new StreamBaseRuntimeException("Expected " + cursorsCount + " but got " + idx);
		}
	}

	@Override
	public String uniqueString() {
		// The key joins the table with each child's key and count, so generators with the same
		// table, children, order and counts yield equal strings.
		if (uniqueString == null) {
			final StringBuilder hashBuilder = new StringBuilder();
			hashBuilder.append("TABLE").append(table.toString());
			for (final CursorGenWrapper cursor: cursors.values()) {
				hashBuilder.append(", ").append(cursor.getCursor().uniqueString()).append(" | COUNT: ").append(cursor.getCount());
			}
			uniqueString = hashBuilder.toString();
		}

		return uniqueString;
	}

}
