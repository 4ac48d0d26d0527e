/*
 * Adds a Comparator field for an order definition to the class that holds a cursor, then wraps
 * cursors in a SortCursor that reads that field.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.MainClassDecl;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.SortCursor;

import java.util.Comparator;

public class SortCursorGen {
    
    private final FieldDecl comparator;

    public SortCursorGen(TableConsumerGen tc, CursorContext ctxt, OrderDefinition order) {
        // Register a comparator, if necessary
        MainClassDecl mainClassDecl = ctxt.getContainingClass().getTopClassDecl().getMainClassDecl();
        ComparatorGen cg = new ComparatorGen(mainClassDecl, tc.getRowDataClass(), tc.getPlannableTable()
            .getHiddenSchema());
        // makeComparator returns non-null iff compare is necessary
        Type comparatorClass = cg.makeComparator(order);
        // When makeComparator returns null no comparison is needed, so a no-op comparator fills
        // the field instead of a new instance of a generated comparator.
        comparator = new FieldDecl(Comparator.class, null, 0,
            comparatorClass == null ? ComparatorGen.getNoopComparatorExpr() : comparatorClass.New());
        ctxt.getContainingClass().add(comparator);
    }
    
    public void wrapCursor(CursorContext ctxt, GenerationContext genCtxt, VarDecl cursorDecl) {
        // The comparator is read through the object reference that the cursor context supplies.
        ChainingCursorGen.wrapCursor(
            SortCursor.class, genCtxt, cursorDecl,
            comparator.ref(ctxt.getObjectRef()));
    }

}
