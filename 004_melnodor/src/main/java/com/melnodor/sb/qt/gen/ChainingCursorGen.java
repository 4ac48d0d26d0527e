/*
 * Emits one statement that reassigns a cursor variable to a new instance of a ChainingCursor
 * subclass, built from the old cursor value followed by any extra arguments.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.qt.runtime.ChainingCursor;

public class ChainingCursorGen {

	private ChainingCursorGen() {
	}

	public static void wrapCursor(Class<? extends ChainingCursor> cursor,
			StmtContainer block, VarDecl cursorDecl, Expr... args) {
		// The old cursor always goes first; two extra arguments a and b give the array [cursor, a,
		// b].
		Expr[] combined = new Expr[args.length + 1];
		combined[0] = cursorDecl.ref();
		System.arraycopy(args, 0, combined, 1, args.length);

		block.add(cursorDecl.assign(new New(cursor, combined)));
	}
}
