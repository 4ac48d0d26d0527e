/*
 * Turns an aggregate operator into a simple function over a list value. score asks the wrapped
 * aggregate to rate a null value of the list's element type, so overload choice follows the
 * aggregate's own rules. instantiate builds a ListAggExpr, which instantiates the aggregate over a
 * field reference bound to its own TupleHandle. At generation time that expression declares a
 * fresh state object and initializes the aggregate. It then defines the handle's field as each
 * element in turn while calling incr, and finally calculates the result; init, incr per element
 * and calculate must run in that order.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * A simple function applying an aggregate to the elements of a list: maxelement(list) is max over
 * the list's elements. The aggregate runs inline: a fresh state is initialized, each element is
 * added, and the result calculated. A null list gives null.
 */
public class CAggregateOpToListOpAdapter extends COp {

    /**
     * Field name shared by the element reference the aggregate reads and the field defined in the
     * loop; the two must agree for the aggregate to see each element.
     */
    private static final String ELEMENT = "element";

    private final String name;
    private final COp aggOp;
    private final boolean isPure;

    public CAggregateOpToListOpAdapter(String name, COp aggOp, boolean isPure) {
        this.name = name;
        this.aggOp = aggOp;
        this.isPure = isPure;
    }

    @Override
    protected String getFunctionName() {
        return name;
    }

    /** One list argument whose elements the aggregate takes. */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length != 1 || !args[0].getType().isList()) {
            return Long.MAX_VALUE;
        }
        CListType listType = (CListType) args[0].getType();
        // A list whose elements the aggregate cannot take gets whatever rejection score the
        // aggregate itself returns.
        return aggOp.score(new TypedExpr[] { listType.getElementType().createNullValue() }, canCoerceAll);
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return new ListAggExpr(loc, ctxt, args[0]);
    }

    private class ListAggExpr extends CExpr {
        private final ExprContext ctxt;
        private final TupleHandle handle = new TupleHandle(name + " element");
        private final AggregateExpr agg;

        ListAggExpr(Location loc, ExprContext ctxt, AggregateExpr list) throws ExprException {
            // The result type comes from a separate aggregate instance built before super, since
            // instance fields are not usable yet; that instance uses its own handle.
            super(loc, aggregateOf(loc, ctxt, list).getType(), list);
            this.ctxt = ctxt;
            agg = aggOp.instantiate(loc, ctxt, new AggregateExpr[] { element(list) });
        }

        private TupleFieldRef element(AggregateExpr list) {
            return new TupleFieldRef(((CListType) list.getType()).getElementType(), handle, ELEMENT);
        }

        @Override
        public boolean isPurelyFunctional() {
            return isPure;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            AggregateExpr list = getChild(0);
            CListType listType = (CListType) list.getType();
            CValue listValue = list.calculate(genCtxt);
            CVarDecl ret = new CVarDecl(getLocation(), getType(), genCtxt);

            // Only a non-null list runs the aggregate; the else branch below assigns null.
            GenerationContext notNull = genCtxt.startIf(CG.Op.NOT(listValue.nullExpr()));
            // The state class is set up from the single aggregate and populated before its
            // instance is declared, so each evaluation starts from new state.
            DataClassWrapperGen stateClass = DataClassWrapperGen.createDataClassWrapper(genCtxt.getEnclosingClass(), null);
            AggregateFunctionBase.setupInnerDataClass(new AggregateExpr[] { agg }, stateClass);
            stateClass.populate();
            CG.VarDecl state = stateClass.VarDecl(null, stateClass.New());
            notNull.add(state);
            GenerationContext window = notNull.pushWindow(state.ref());
            agg.init(window);
            // Counts from 0 up to the list length; an empty list runs no iterations, so the result
            // is whatever the aggregate calculates on freshly initialized state.
            GenerationContext loop = window.startForCounter(CG.literal(0), listType.getLength(listValue));
            // Binding the current element to the handle is what the aggregate's TupleFieldRef
            // reads when incr runs.
            loop.defineField(handle, ELEMENT, listType.getElementValue(listValue, loop.getForCounter()));
            agg.incr(loop);
            loop.endFor();
            // Calculated in the window context after the loop is closed, once every element has
            // been added.
            ret.assignFrom(window, agg.calculate(window));

            GenerationContext isNull = notNull.addElse();
            ret.assignFrom(isNull, getType().createNullValue());
            return ret;
        }

        @Override
        protected String getStringRepImpl() {
            return name + "(" + getChild(0).getStringRep() + ")";
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new ListAggExpr(getLocation(), ctxt, children.get(0));
        }
    }

    /** The aggregate over a stand-in for the elements of list (for its type). */
    private AggregateExpr aggregateOf(Location loc, ExprContext ctxt, AggregateExpr list) throws ExprException {
        CListType listType = (CListType) list.getType();
        return aggOp.instantiate(loc, ctxt, new AggregateExpr[] {
                new TupleFieldRef(listType.getElementType(), new TupleHandle(name + " element type"), ELEMENT) });
    }
}
