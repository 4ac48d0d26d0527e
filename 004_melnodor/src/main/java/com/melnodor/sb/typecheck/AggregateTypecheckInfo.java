/*
 * Holds the typecheck results for an aggregate operator. The window dimensions come in at
 * construction. The aggregate targets and group-by expressions arrive later through
 * setupAggregate, which also collects the output fields that createOutputSchema turns into a
 * schema. Because aggTargets and groupByExprs are only set by setupAggregate, it must run before
 * createOutputSchema, getAggTargets, doGroupBy-dependent logic, and SELECT generation without a
 * target list. The same state drives the concurrency warnings for grouped operators and the
 * StreamSQL rendering. That rendering is one CREATE WINDOW per dimension, then a SELECT from the
 * input over those windows with optional GROUP BY and INTO.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.AggregateGenerator;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.WarningCollector;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The typecheck info from a local perspective for an aggregate operator.  Holds the group by expressions, the
 * window dimensions and the aggregation definitions.
 */
public class AggregateTypecheckInfo extends TypecheckInfo {
    /** The exprs (if any) used in Group By statment */
    private CExprList groupByExprs = null;
    /** The dimension objects defined for this aggregate operator */
    private final List<WindowDimension> dimensions = new ArrayList<WindowDimension>();

    /**
     * Assigned only by setupAggregate and null until then; the SELECT falls back to it when no
     * target list was given.
     */
    private List<TargetedExpr> aggTargets;

    /**
     * Each setupAggregate call appends one field per aggregate target; nothing here clears the
     * list.
     */
    private final List<Schema.Field> outputSchemaFields = new ArrayList<Schema.Field>();

    private CExpr where;

    private final StorageMethod storageMethod;
    private final TargetList targets;
    /**
     * Only used when targets is non-null: when true, group-by expressions are printed ahead of the
     * target list in the SELECT.
     */
    private final boolean includeGroupByExprs;
    
    /**
     * Dimensions are copied into this object's own list, so later changes to the caller's list do
     * not reach it.
     */
    public AggregateTypecheckInfo(List<WindowDimension> dimensions, TargetList tl, boolean includeGroupBy, StorageMethod storageMethod) {
        this.dimensions.addAll(dimensions);
        this.targets = tl;
        this.includeGroupByExprs = includeGroupBy;
        this.storageMethod = storageMethod;
    }

    /**
     * With no target list, generation prints aggTargets as the SELECT list and never prefixes
     * group-by expressions.
     */
    public AggregateTypecheckInfo(List<WindowDimension> dimensions, StorageMethod storageMethod) {
        this.dimensions.addAll(dimensions);
        this.targets = null;
        this.includeGroupByExprs = false;
        this.storageMethod = storageMethod;
    }

    @Override
    public void checkForWarningsFromConcurrencySettings(ModuleDispatchDescriptor mdd,
                                                        WarningCollector wc)
    {
        // Warnings only matter when grouping; doGroupBy turns true only after setupAggregate
        // receives a non-empty group-by list.
        if (doGroupBy()) {
            // Under SINGLE multiplicity there is only one thread, so no dispatch style can split a
            // group.
            if (mdd.getMultiplicityType() != MultiplicityIr.MultiplicityType.SINGLE) {
                for (ModuleDispatchDescriptor.PortDispatchDescriptor d : mdd.getPortDescriptors()) {
                    // Only round robin and broadcast dispatch produce a warning; every other visit
                    // method does nothing.
                    d.visit(new ModuleDispatchDescriptor.PortDispatchVisitor<RuntimeException>() {
                        @Override public void visitSingleton(ModuleDispatchDescriptor.SingletonStreamDispatch disp) throws RuntimeException {}
                        @Override public void visitBasicOutput(ModuleDispatchDescriptor.BasicOutputStreamDispatch disp) throws RuntimeException {}
                        @Override public void visitBasicInputTable(ModuleDispatchDescriptor.BasicInputTableDispatch disp) throws RuntimeException {}
                        @Override public void visitBasicOutputTable(ModuleDispatchDescriptor.BasicOutputTableDispatch disp) throws RuntimeException {}
                        @Override public void visitNumerical(ModuleDispatchDescriptor.NumericalStreamDispatch disp) throws RuntimeException {}
                        @Override public void visitName(ModuleDispatchDescriptor.NameStreamDispatch disp) throws RuntimeException {}

                        @Override
                        public void visitRoundRobin(
                                ModuleDispatchDescriptor.RoundRobinStreamDispatch disp) throws RuntimeException {
                            wc.addWarning(Warning.WarningKind.CONCURRENCY, mdd.getLocation(), "A round robin dispatch style with a group-by may create multiple groups " +
                                                                                              "with the same group-by key in separate parallel threads.  Consider using a " +
                                                                                              "numeric dispatch based on the group-by key instead.");
                        }

                        @Override
                        public void visitBroadcast(
                                ModuleDispatchDescriptor.BroadcastStreamDispatch disp) throws RuntimeException {
                            wc.addWarning(Warning.WarningKind.CONCURRENCY, mdd.getLocation(), "A broadcast dispatch style with a group-by will create identical " +
                                                                                              "groups in each parallel thread.  Consider using a " +
                                                                                              "numeric dispatch based on the group-by key instead.");
                        }
                    });
                }
            }

        }
    }

    /**
     * Null means no grouping, because setupAggregate collapses a null or empty group-by list to
     * null.
     */
    public boolean doGroupBy() {
        return groupByExprs != null;
    }

    public Collection<WindowDimension> getDimensions() {
        // Callers get a read-only view; dimensions can only be set through the constructors.
        return Collections.unmodifiableCollection(dimensions);
    }

    public void addDimensionsToContext(AggregateContext ctxt) {
        for (final WindowDimension d : dimensions) {
            ctxt.addDimension(d);
        }
    }

    public List<TargetedExpr> getAggTargets() {
        // Wraps the list given to setupAggregate, so it requires setupAggregate to have run first.
        return Collections.unmodifiableList(aggTargets);
    }

    /**
     * Returns the CExprList of group by expressions (not field names)
     * @return CExprList of group by expressions
     */
    public CExprList getGroupByExprs() { return groupByExprs; }

    /**
     * Returns the group by expressions for the spefied postion
     * @param i the index of the desired expression
     * @return the expression for this index
     */
    public CExpr getGroupByExpr(int i) {
        // Requires doGroupBy() to be true, since groupByExprs is null otherwise.
        return groupByExprs.get(i);
    }

    /**
     * Matches by name rather than by expression. For group-by [a, b], an expr named b returns 1.
     * An unmatched name, or no grouping at all, returns -1.
     */
    public int groupByExprNumber(AggregateExpr expr) {
        int i = 0;
        if(groupByExprs == null) return -1;
        for (CExpr group : groupByExprs) {
            if(expr.getName().equals(group.getName())) return i;
            i++;
        }
        return -1;
    }

    public void createOutputSchema(LocatedItem loc) throws TypecheckException {
        try {
            // Uses the fields gathered by setupAggregate. Any IllegalArgumentException from the
            // Schema constructor is rethrown as a TypecheckException located at loc.
            Schema outputSchema = new Schema(null, outputSchemaFields);
            setOutputSchema(outputSchema);
        } catch(IllegalArgumentException e) {
            throw new TypecheckException(loc, e);
        }
    }

    public void setupAggregate(List<TargetedExpr> aggTargets, List<? extends CExpr> groupByExprs) throws TypecheckException {
        this.aggTargets = aggTargets;
        for(TargetedExpr entry : aggTargets) {
            outputSchemaFields.add(entry.getType().toField(entry.getNameString()));
        }

        // A null or empty list becomes null, so doGroupBy reports false and no GROUP BY clause is
        // generated.
        this.groupByExprs = Util.isEmpty(groupByExprs) ? null : new CExprList(groupByExprs);
    }

    /**
     * Used for both CREATE WINDOW and the FROM window list, so a protected name is spelled
     * identically in both places. For example, a reserved word w becomes _w and a line warning is
     * added.
     */
    private static void printWindowIdentifier(CharSequence seq, SQLRep rep) {
        if(SSQLUtil.isReservedWord(seq.toString())) {
            rep.addLineWarning("Protecting a window name with a leading " +
                                "underscore; calls to openval and " +
                                "closeval may need adjustment");
            rep.print("_" + seq);
        } else {
            rep.print(seq.toString());
        }
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep,
                                      Operator operator) throws NoSQLRepException
    {
        printStreamSQLHonorKeywords(new AggregateGenerateSSQL(rep, operator, this));
    }

    private void printDimension(SQLRep rep,
                                Operator operator,
                                WindowDimension absDim)
    {
        // Size-based dimensions take the long branch; predicate dimensions print their ON clauses;
        // anything else only yields a warning.
        if (absDim instanceof WindowDimension.Dimension) {
            WindowDimension.Dimension dim = (WindowDimension.Dimension)absDim;
            boolean validAlways = false;

            // Start with the validity interval
            Interval emit = null;
            // The emit is only considered when there is no size or the evaluated emit differs from
            // the evaluated size. A tuple window with emit 1 and size 10 becomes VALID ALWAYS. A
            // time window with emit 5 and size 10 becomes VALID EVERY 5. Emit 10 with size 10
            // prints no validity clause.
            if (dim.hasEmit() &&
                    (!dim.hasSize() || // size is null and we have an infinite window
                     dim.getEmit().getIntervalEvaluatedForTypecheck().compareTo(dim.getSize().getIntervalEvaluatedForTypecheck()) != 0)) { // the size and emit are not the same
                // Determine if it is a tumbling using the default tuple emit
                if (dim instanceof WindowDimension.TupleDimension &&
                        dim.getEmit().getIntervalEvaluatedForTypecheck().compareTo(new Interval.LongInterval(Location.NOWHERE, 1L)) == 0) {
                    // It is indeed a tumbling!
                    validAlways = true;
                } else {
                    // Set the emit on the window
                    emit = dim.getEmit().getIntervalEvaluatedForTypecheck();
                }
            }

            // Size and Advance
            if (dim.hasSize()) {
                // SIZE and ADVANCE print the original interval expressions, not the evaluated
                // intervals used in the comparison above.
                rep.print("SIZE ").printIntervalExpr(dim.getSize()).print(" ");
                if (dim.hasAdvance()) {
                    rep.print("ADVANCE ").printIntervalExpr(dim.getAdvance()).print(" ");
                } else {
                    // Print the ADVANCE null explicitly
                    rep.print("ADVANCE null ");
                }
            } else if (!dim.hasEmit()) {
                // No size or emit, this is an infinite window
                rep.print(" VALID EVERY ? ");
                rep.addLineWarning("Infinite windows without emit intervals " +
                                    "are not supported in StreamSQL; please " +
                                    "fill out a validity interval for this window.");
            }

            // Type
            dim.printStreamSQLType(rep, operator);

            // Partial
            if (dim.doPartial() != dim.getPartialDefault()) {
                rep.print(" PARTIAL ");
                if (!dim.doPartial()) {
                    rep.print("FALSE ");
                }
            }

            // Validity
            if (validAlways) {
                // It is indeed a tumbling!
                rep.print(" VALID ALWAYS");
            } else if (emit != null) {
                // Prints the emit expression itself; the evaluated emit was only needed to decide
                // which validity form applies.
                rep.print(" VALID EVERY ").printIntervalExpr(dim.getEmit());
            }

            // Offset
            if (dim.hasOffset()) {
                rep.print(" OFFSET ").printIntervalExpr(dim.getOffset());
            }
        } else if (absDim instanceof WindowDimension.PredicateDimension) {
            WindowDimension.PredicateDimension dim = (WindowDimension.PredicateDimension)absDim;
            // A predicate dimension, easy to print!
            rep.print("PREDICATE ");
            // Each of the open, emit and close clauses is optional and printed in that fixed
            // order.
            if (dim.getOpen() != null) {
                rep.print("OPEN ON ").print(dim.getOpen(), operator).print(" ");
            }
            if (dim.getEmit() != null) {
                rep.print("EMIT ON ").print(dim.getEmit(), operator).print(" ");
            }
            if (dim.getClose() != null) {
                rep.print("CLOSE ON ").print(dim.getClose(), operator);
            }
        } else {
            // The surrounding CREATE WINDOW still gets printed, with empty parentheses.
            rep.warn("Cannot convert dimension: " + absDim.getName());
        }
    }

    private class AggregateGenerateSSQL extends TypecheckInfo.GenerateSSQL<AggregateTypecheckInfo> {
        public AggregateGenerateSSQL(SQLRep rep, Operator op,
                AggregateTypecheckInfo typecheckInfo) {
            super(rep, op, typecheckInfo);
        }

        @Override
        public void generate() throws NoSQLRepException {
            // First, write out the definitions for the windows we will use
            for (WindowDimension dim : dimensions) {
                // Each dimension gets its own window definition, which the FROM clause below
                // refers to by the same protected name.
                rep.print("CREATE WINDOW ");
                printWindowIdentifier(dim.getName(), rep);
                rep.print("(");
                printDimension(rep, operator, dim);
                rep.println(");");
            }

            rep.println("SELECT ");
            // Two forms: an explicit target list, optionally preceded by group-by expressions, or
            // the aggregate targets from setupAggregate.
            if (targets != null) {
                boolean first = true;
                // first records whether anything was printed, so a comma goes before the target
                // list only after at least one group-by expression.
                if (includeGroupByExprs && groupByExprs != null) {
                    rep.increaseIndent();
                    for (CExpr gbExpr : groupByExprs) {
                        if (!first) { rep.println(", "); }
                        first = false;
                        rep.print(gbExpr, operator);
                    }
                    rep.decreaseIndent();
                }
                if (!targets.isEmpty() && !first) {
                    rep.println(", ");
                }
                rep.printTargetList(targets, operator);
            } else {
                rep.increaseIndent();

                // Requires setupAggregate to have run, since aggTargets is null before it.
                for (int i = 0; i < aggTargets.size(); i++) {
                    if (i != 0) {
                        rep.println(", ");
                    }
                    TargetedExpr aggEntry = aggTargets.get(i);

                    rep.print(aggEntry, operator);
                }
                rep.decreaseIndent();
            }
            rep.println();
            // Produces FROM input[w1, w2], with commas only between window names.
            rep.printFrom(operator).print("[");
            for (Iterator<WindowDimension> dimIter = dimensions.iterator();
                    dimIter.hasNext();)
            {
                printWindowIdentifier(dimIter.next().getName(), rep);
                if (dimIter.hasNext()) {
                    rep.print(", ");
                }
            }
            rep.println("]");

            // Null and empty both skip the clause, matching how setupAggregate stores an empty
            // list.
            if (!Util.isEmpty(groupByExprs)) {
                rep.print("GROUP BY ").print(groupByExprs, operator).println();
            }

            // The INTO clause comes last, after the optional GROUP BY.
            rep.printInto(operator);
        }
    }

    public void setWhere(CExpr where) {
        this.where = where;
    }

    public CExpr getWhere() {
        return where;
    }

    @Override
    public OpGenerator createGenerator() {
        return new AggregateGenerator();
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

}
