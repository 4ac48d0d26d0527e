/*
 * Turns a query operator's settings (operation, write type, write-fail mode, where mode, delta
 * flags and prefixes, explicit outputs and output expressions) into calls on a target-list proxy
 * that declare the input, current, old and new qualifiers and any extra output expressions. The
 * constructor reduces the settings to flags and non-null prefixes. buildTargetList then picks
 * delta, explicit or expressions mode. Explicit mode queues deferred build actions in a map keyed
 * by priority, checks that their steps keep BuildStep order, falls back to one action per explicit
 * output if they do not, and flushes the map, which must be empty after every build.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteFailMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;

public class PreLongwoodLegacyQueryTargetListBuilder<T extends Exception> extends TargetListBuilder<T> {
    /**
     * Short aliases for the two whole-qualifier selections used throughout delta and explicit
     * mode.
     */
    private static final Selection NONE = Selection.NONE;
    private static final Selection ALL = Selection.ALL;

    /**
     * Each flag compares the same operation value, so at most one of isRead, isWrite and isDelete
     * is true; isInsert and isUpdate are only ever set for writes.
     */
    private boolean isRead = false;
    private boolean isWrite = false;
    private boolean isDelete = false;
    private boolean isInsert = false;
    private boolean isUpdate = false;
    /**
     * False unless the write-fail mode is given as INSERT, since a missing mode becomes IGNORE.
     */
    private final boolean onWriteFailInsert;
    /**
     * May be null; delta mode only checks whether it equals ALL_ROWS.
     */
    private final Loc<WhereMode> whereExpr;
    
    /**
     * These flag strings stay nullable; asBoolean and Util.isTrue read a null or empty value as
     * the default.
     */
    private final LocatedString deltaMode;
    private final LocatedString deltaFlexMode;
    private final LocatedString deltaEchoInput;
    private final LocatedString deltaOutputCurrent;
    private final LocatedString deltaOutputOld;
    private final LocatedString deltaOutputNew;

    /**
     * Delta-mode prefixes, made non-null by the constructor and joined with the table prefix for
     * the table qualifiers.
     */
    private final LocatedString deltaInputPrefix;
    private final LocatedString deltaTablePrefix;
    private final LocatedString deltaCurrentPrefix;
    private final LocatedString deltaOldPrefix;
    private final LocatedString deltaNewPrefix;

    /**
     * Explicit-mode prefixes, used as the first candidate and the default output prefix for each
     * item.
     */
    private final LocatedString inputPrefix;
    private final LocatedString tablePrefix;
    private final LocatedString currentPrefix;
    private final LocatedString oldPrefix;
    private final LocatedString newPrefix;

    /**
     * Either schema may be null, in which case that item yields no table or expression rows.
     */
    private final Schema inputSchema;
    private final Schema tableSchema;

    // Build actions are queued by priority so that the output fields follow
    // the order of the explicit outputs.  The queued actions are only used
    // as they are if their steps appear in this order; otherwise each
    // explicit output is added on its own.
    private static enum BuildStep {
        /**
         * NONE has the lowest order, so any step may follow it as the starting state.
         */
        NONE(0),
        /**
         * ADDITIONAL has the highest order, so single-field actions may follow any qualifier, but
         * no qualifier may follow them.
         */
        INPUT(1), TABLE(2), CURRENT(3), OLD(4), NEW(5), ADDITIONAL(6);

        private final int order;

        BuildStep(int order) {
            this.order = order;
        }

        // Whether this step may come after the given one.
        public boolean canLegallyFollow(BuildStep previous) {
            // Equal orders are allowed, so several ADDITIONAL actions in a row pass; for example
            // OLD (4) after NEW (5) fails because 5 > 4.
            return previous.order <= order;
        }
    }

    /**
     * A deferred call on the proxy, paired with the step used by the ordering check before
     * anything is built.
     */
    private abstract class BuildAction {
        public abstract BuildStep getBuildStep();
        public abstract void build() throws T;
    }

    /**
     * Explicit outputs are keyed by their index in the explicit list, and a qualifier by that
     * index minus QUALIFIER_EPSILON, so iterating the keys in ascending order puts a qualifier
     * just before the first output it covers.
     */
    private final TreeMap<Double,BuildAction> buildActions = new TreeMap<Double,BuildAction>();

    /**
     * A pending extra-expression row: output field, source expression, and the explicit-output
     * index that fixes its position.
     */
    private static class ExtraExpression {
        public final int priority;
        public final LocatedString field;
        public final LocatedString expression;

        public ExtraExpression(int priority, LocatedString field, LocatedString expression) {
            this.priority = priority;
            this.field = field;
            this.expression = expression;
        }

        @Override
        public String toString() {
            return priority + ": " + field + " <- " + expression;
        }
    }

    // Any explicitly-specified output fields that are marked as enabled
    // must be included in the resulting Target List.  Also, fields
    // included in the output of the operator must be included in the
    // same order as the explicit list.
    protected List<PreLongwoodLegacyUtil.ExplicitlySelectedValue> explicitOutputs;
    /**
     * Pairs of output field and expression, used only in expressions mode and added in list order.
     */
    protected List<Entry<LocatedString, LocatedString>> fOutputExpressions;

    public PreLongwoodLegacyQueryTargetListBuilder(Loc<QueryOperation> operation, Loc<WriteType> writeType,
                                            Loc<WriteFailMode> writeFailMode, Loc<WhereMode> where,
                                            LocatedString deltaMode, LocatedString deltaFlexMode, LocatedString deltaEchoInput,
                                            LocatedString deltaOutputCurrent, LocatedString deltaOutputOld, LocatedString deltaOutputNew,
                                            LocatedString deltaInputPrefix, LocatedString deltaTablePrefix, LocatedString deltaCurrentPrefix,
                                            LocatedString deltaOldPrefix, LocatedString deltaNewPrefix,
                                            LocatedString inputPrefix, LocatedString tablePrefix, LocatedString currentPrefix,
                                            LocatedString oldPrefix, LocatedString newPrefix,
                                            Schema inputSchema, Schema tableSchema, 
                                            List<PreLongwoodLegacyUtil.ExplicitlySelectedValue> explicitOutputs,
                                            List<Entry<LocatedString, LocatedString>> fOutputExpressions) {
        // The operation defaults to Write.
        operation = Util.coalesce(operation, Loc.wrap(QueryOperation.WRITE, Location.NOWHERE));
        // Because the operation was defaulted above, a missing operation yields isWrite.
        this.isRead = (operation.getValue() == QueryOperation.READ);
        this.isWrite = (operation.getValue() == QueryOperation.WRITE);
        this.isDelete = (operation.getValue() == QueryOperation.DELETE);
        this.whereExpr = where;
        // For read and delete both isInsert and isUpdate stay false.
        if (isWrite) {
            // The write type only matters for write operations; it defaults to Insert.
            writeType = Util.coalesce(writeType, Loc.wrap(WriteType.INSERT, Location.NOWHERE));
            this.isInsert = (writeType.getValue() == WriteType.INSERT);
            this.isUpdate = (writeType.getValue() == WriteType.UPDATE);
        } 

        // A missing write-fail mode becomes IGNORE, so onWriteFailInsert is false.
        writeFailMode = Util.coalesce(writeFailMode, Loc.wrap(WriteFailMode.IGNORE, Location.NOWHERE));
        this.onWriteFailInsert = (writeFailMode.getValue() == WriteFailMode.INSERT);

        this.deltaMode = deltaMode;
        this.deltaFlexMode = deltaFlexMode;

        this.deltaEchoInput = deltaEchoInput;
        this.deltaOutputCurrent = deltaOutputCurrent;
        this.deltaOutputOld = deltaOutputOld;
        this.deltaOutputNew = deltaOutputNew;

        // Null prefixes become empty strings so later concatenations never see null.
        this.deltaInputPrefix   = Util.coalesce(deltaInputPrefix, LocatedString.wrap(""));
        this.deltaTablePrefix   = Util.coalesce(deltaTablePrefix, LocatedString.wrap(""));
        this.deltaCurrentPrefix = Util.coalesce(deltaCurrentPrefix, LocatedString.wrap(""));
        // An empty old prefix becomes "old_" unless the operation is delete, so for writes and
        // reads the delta old prefix is never empty after this line.
        this.deltaOldPrefix     = (Util.isEmpty(deltaOldPrefix) && !isDelete)
            ? LocatedString.wrap("old_")
            : Util.coalesce(deltaOldPrefix, LocatedString.wrap(""));
        this.deltaNewPrefix     = Util.coalesce(deltaNewPrefix, LocatedString.wrap(""));

        this.inputPrefix     = Util.coalesce(inputPrefix, LocatedString.wrap(""));
        this.tablePrefix     = Util.coalesce(tablePrefix, LocatedString.wrap(""));
        this.currentPrefix   = Util.coalesce(currentPrefix, LocatedString.wrap(""));
        this.oldPrefix       = Util.coalesce(oldPrefix, LocatedString.wrap(""));
        this.newPrefix       = Util.coalesce(newPrefix, LocatedString.wrap(""));

        this.inputSchema = inputSchema;
        this.tableSchema = tableSchema;
        // Null lists become empty lists so buildTargetList can read their sizes without checks.
        this.explicitOutputs = explicitOutputs != null ? explicitOutputs : new ArrayList<PreLongwoodLegacyUtil.ExplicitlySelectedValue>();
        this.fOutputExpressions = fOutputExpressions != null ? fOutputExpressions : new ArrayList<Entry<LocatedString, LocatedString>>();
    }

    @Override
    public List<TypecheckException> buildTargetList(Proxy<T> result) throws T {
        int tripleCount = explicitOutputs.size();
        int exprCount = fOutputExpressions.size();

        // There maybe no explicit mode field specified for old queries.
        boolean isDeltaMode, deltaRadioButton = false, explicitRadioButton = false;
        // An explicit delta-mode flag wins: anything but a false string means delta. Without it,
        // delta is chosen only when there are no explicit outputs and no expressions; for example
        // one explicit output and no flag gives explicit mode.
        if (deltaMode != null) {
            isDeltaMode = !Util.isFalseString(deltaMode);
        } else {
            isDeltaMode = (tripleCount == 0 && exprCount == 0);
        }
        
        // Expressions mode is used when there are expressions or no outputs at all; explicit mode
        // only when there are explicit outputs and no expressions, so expressions take precedence
        // when both exist.
        if (isDeltaMode) {
            deltaRadioButton = true;
        } else if (exprCount == 0 && tripleCount == 0) {
            // No outputs at all: use expressions mode.
        } else if (exprCount > 0) {
            // Expressions is the only mode that uses fOutputExpressions.
        } else {
            explicitRadioButton = true;
        }

        
        if (deltaRadioButton) {
            convertDeltaModeData(result);
        } else if (explicitRadioButton) {
            convertExplicitModeData(result);
        } else {
            convertExpressionsModeData(result);
        }

        // Explicit mode flushes its queue and the other two modes never queue, so the map is empty
        // here.
        assert buildActions.isEmpty();
        // No errors are collected; failures surface as T thrown by the proxy calls.
        return Collections.emptyList();
    }

    
    // In delta mode, one qualifier is added for each relevant item (input,
    // new, current, old), selecting either all or none of its fields.
    protected void convertDeltaModeData(Proxy<T> result) throws T {
        // When the flex flag is missing or not true, preArlington forces ALL for input, new and
        // current whatever their own flags say.
        final boolean preArlington = !Util.isTrue(deltaFlexMode);
        // The constructor already made deltaTablePrefix non-null, so this coalesce leaves it
        // unchanged.
        final LocatedString nonNullTablePrefix = Util.coalesce(deltaTablePrefix, LocatedString.wrap(""));

        // First we add the input qualifier.
        final LocatedString inputQualifier = LocatedString.wrap("input", 
                                                                       Util.coalesce(deltaEchoInput, Location.NOWHERE));
        // A missing echo flag defaults to true, so input fields are echoed unless the flag is a
        // non-true string.
        if (asBoolean(deltaEchoInput, true) || preArlington) {
            addQualifier(result, inputQualifier, ALL, Util.coalesce(deltaInputPrefix, LocatedString.wrap("")));
        } else {
            addQualifier(result, inputQualifier, NONE);
        }

        // Next we add the new table qualifier.
        if (isWrite) {
            final LocatedString newQualifier = LocatedString.wrap("new",
                                                                  Util.coalesce(deltaOutputNew, Location.NOWHERE));
            if (asBoolean(deltaOutputNew, true) || preArlington) {
                addQualifier(result, newQualifier, ALL, LocatedString.concat(nonNullTablePrefix, deltaNewPrefix));
            } else {
                addQualifier(result, newQualifier, NONE);
            }
        }

        // Add the current records field next, if applicable.
        if (isRead) {
            final LocatedString currentQualifier = LocatedString.wrap("current",
                                                                      Util.coalesce(deltaOutputCurrent, Location.NOWHERE));
            if (asBoolean(deltaOutputCurrent, true) || preArlington) {
                addQualifier(result, currentQualifier, ALL, LocatedString.concat(nonNullTablePrefix, deltaCurrentPrefix));
            } else {
                addQualifier(result, currentQualifier, NONE);
            }
        }

        // Finally we add the old table qualifier, if applicable.
        if (isWrite || isDelete && !Loc.equalsValue(whereExpr, WhereMode.ALL_ROWS)) {
            boolean includeOldFields;
            // Inserts never output old fields. For other writes the constructor makes
            // deltaOldPrefix non-empty, so unless the update rule applies the third branch always
            // decides; the last branch is reached only for deletes, where it equals !preArlington.
            if (isWrite && isInsert)
                includeOldFields = false;
            else if (isWrite && isUpdate && preArlington && !onWriteFailInsert)
                includeOldFields = true;
            else if (Util.isEmpty(deltaTablePrefix) || !Util.isEmpty(deltaOldPrefix) || !Util.isEmpty(deltaNewPrefix))
                includeOldFields = asBoolean(deltaOutputOld, true);
            else
                includeOldFields = !preArlington && isDelete;
            final LocatedString oldQualifier = LocatedString.wrap("old", 
                                                                         Util.coalesce(deltaOutputOld, Location.NOWHERE));
            // Even when old fields are excluded the qualifier is still declared, with NONE.
            if (includeOldFields) {
                addQualifier(result, oldQualifier, ALL, LocatedString.concat(nonNullTablePrefix, deltaOldPrefix));
            } else {
                addQualifier(result, oldQualifier, NONE);
            }
        }
    }

    // The purpose of 'convertExplicitModeData' is to produce a purely minimal
    // list of output fields in the indicated order, if possible.  Hence, if
    // the output of "SELECT *" happens to generate the desired output fields
    // and ordering, we want to produce that list directly.
    protected void convertExplicitModeData(Proxy<T> result) throws T {
        // expressionsRows gathers renaming rows from every item; usedTriples gathers the explicit
        // outputs covered by queued qualifiers.
        final ArrayList<ExtraExpression> expressionsRows = new ArrayList<ExtraExpression>();
        final List<PreLongwoodLegacyUtil.ExplicitlySelectedValue> usedTriples = new ArrayList<PreLongwoodLegacyUtil.ExplicitlySelectedValue>();

        // Items are tried in input, current, old, new order, matching their BuildStep order.
        addMinimalQualifier(result, "input", inputSchema, expressionsRows, usedTriples);
        if (isRead) {
            addMinimalQualifier(result, "current", tableSchema, expressionsRows, usedTriples);
        }
        if (isWrite || isDelete) {
            addMinimalQualifier(result, "old", tableSchema, expressionsRows, usedTriples);
        }
        if (isWrite) {
            addMinimalQualifier(result, "new", tableSchema, expressionsRows, usedTriples);
        }
        
        // The set keeps explicit-list order, drops outputs already covered by a qualifier, and
        // collapses duplicates.
        final LinkedHashSet<PreLongwoodLegacyUtil.ExplicitlySelectedValue> unusedTriples = new LinkedHashSet<PreLongwoodLegacyUtil.ExplicitlySelectedValue>();
        unusedTriples.addAll(explicitOutputs);
        unusedTriples.removeAll(usedTriples);
        createBuildersForExplicitlySpecifiedOutputs(result, unusedTriples);

        // In explicit mode the explicit list is non-empty, so unmatched fields are excluded and
        // never create rows; every row's priority is therefore the index of an explicit output.
        for (final ExtraExpression row : expressionsRows) {
            buildActions.put(Double.valueOf(row.priority), new BuildAction() {
                @Override
                public BuildStep getBuildStep() {
                    return BuildStep.ADDITIONAL;
                }

                @Override
                public void build() throws T {
                    result.addExtraExpression(Action.INCLUDE, row.field, row.expression);
                }
            });
        }

        // Walk actions in key order; e.g. keys -0.1 (INPUT), 0 (ADDITIONAL), 0.9 (OLD) fail
        // because OLD may not follow ADDITIONAL.
        boolean wellOrdered = true;
        BuildStep step = BuildStep.NONE;
        for (BuildAction b : this.buildActions.values()) {
            BuildStep nextStep = b.getBuildStep();
            if (!nextStep.canLegallyFollow(step)) {
                wellOrdered = false;
                break;
            }
            step = nextStep;
        }
        // In the fallback all queued qualifiers and rows are dropped and no qualifier is declared;
        // each enabled explicit output becomes its own expression, keyed by its list index.
        if (!wellOrdered) {
            // Couldn't find a minimal qualifier arrangement that
            // kept the field order intact.  Add each field by itself.
            buildActions.clear();
            createBuildersForExplicitlySpecifiedOutputs(result, explicitOutputs);
        }
        // Runs the actions in ascending key order and empties the map.
        flushQueuedBuildActions();
    }

    private void createBuildersForExplicitlySpecifiedOutputs(
            final Proxy<T> result,
            final Collection<PreLongwoodLegacyUtil.ExplicitlySelectedValue> triples) {
        for (final PreLongwoodLegacyUtil.ExplicitlySelectedValue t : triples) {
            // Disabled outputs are skipped; the key is the index in the full explicit list, so the
            // output order holds even when only a subset is passed.
            if (Util.isTrue(t.enabled)) {
                int priority = explicitOutputs.indexOf(t);
                buildActions.put(Double.valueOf(priority), new BuildAction() {
                    @Override
                    public BuildStep getBuildStep() {
                        return BuildStep.ADDITIONAL;
                    }

                    @Override
                    public void build() throws T {
                        result.addExtraExpression(Action.INCLUDE, t.name, t.value);
                    }
                });
            }
        }
    }

    private void addMinimalQualifier(final Proxy<T> result, final String qualifier, Schema relevantSchema,
            final ArrayList<ExtraExpression> expressionsRows, List<PreLongwoodLegacyUtil.ExplicitlySelectedValue> usedTriples) throws T {
        // First we choose the selection and prefix that minimize the
        // number of table rows and expression rows.
        final Selection[] selection = new Selection[1];
        final String[] prefix = new String[1];
        choosePrefixAndAllNoneChoiceThatMinimizesTableRows(qualifier, relevantSchema, selection, prefix);

        // Now we find the table rows for that choice, and the explicit outputs
        // it covers.  If those outputs are consecutive in the explicit list,
        // the qualifier is queued just before the first of them.
        final List<PreLongwoodLegacyUtil.ExplicitlySelectedValue> possiblyUsedTriples = new ArrayList<PreLongwoodLegacyUtil.ExplicitlySelectedValue>();
        final ArrayList<QualifierModifier> tableRows = new ArrayList<QualifierModifier>();
        // This second pass, unlike the trial passes, records which explicit outputs the chosen
        // layout covers.
        convertOutputExpressionParamsToRows(qualifier, relevantSchema, selection[0], prefix[0], tableRows, expressionsRows, possiblyUsedTriples);
        // Used only when no output is covered; e.g. with two queued actions the key becomes 1.9.
        int priority = buildActions.size(); // Following all previously queued actions
        // Covered outputs arrive in schema field order and must sit at consecutive explicit
        // indices: indices 3, 4, 5 give priority 3, while 3, 5 give -1.
        priority: if (!possiblyUsedTriples.isEmpty()) {
            Iterator<PreLongwoodLegacyUtil.ExplicitlySelectedValue> iter = possiblyUsedTriples.iterator();
            int i = explicitOutputs.indexOf(iter.next()); 
            priority = i++;
            while (iter.hasNext()) {
                if (i != explicitOutputs.indexOf(iter.next())) {
                    priority = -1;
                    break priority;
                }
                i++;
            }
        }
        // A qualifier whose covered outputs are not consecutive is not queued; those outputs stay
        // unused and are added singly by the caller.
        if (priority == -1) {
            return;
        }
        // If neither the qualifier nor any rows select fields then
        // don't add qualifier.
        if (selection[0] == NONE && Util.isEmpty(tableRows)) {
            return;
        }

        // The location spans the covered outputs so errors point at them.
        final Location loc = Location.superSet(possiblyUsedTriples);
        // Subtracting the epsilon places the qualifier after the output at priority - 1 and before
        // the one at priority.
        buildActions.put(priority - QUALIFIER_EPSILON, new BuildAction() {
            @Override
            public BuildStep getBuildStep() {
                // The step comes from the qualifier name, so the ordering check sees where this
                // item belongs.
                return Util.extractEnum(BuildStep.class, qualifier);
            }

            @Override
            public void build() throws T {
                // Prefix and selection are read from the arrays filled by the candidate search.
                result.addQualifier(LocatedString.wrap(qualifier, loc), LocatedString.wrap(prefix[0], loc), LocatedString.wrap("", loc), selection[0],
                        tableRows);
            }
        });
        usedTriples.addAll(possiblyUsedTriples); 
    }

    /**
     * Less than 1, so a qualifier key never falls at or below the previous output's index.
     */
    private static final double QUALIFIER_EPSILON = 0.1;

    /**
     * Tries every candidate prefix with both ALL and NONE and keeps the
     * combination that needs the fewest table and expression rows.
     * 
     * @param itemName
     * @param relevantSchema
     * @param out_selection
     * @param out_prefix
     */
    private void choosePrefixAndAllNoneChoiceThatMinimizesTableRows(
            String itemName, Schema relevantSchema,
            Selection[] out_selection,
            String[] out_prefix) {
        // The same lists are reused and cleared for each candidate.
        final ArrayList<QualifierModifier> tableRows = new ArrayList<QualifierModifier>();
        final ArrayList<ExtraExpression> expressionsRows = new ArrayList<ExtraExpression>();
        // Start with the maximum int so the first candidate always wins initially.
        int minRowCount = Integer.MAX_VALUE;
        int minRowCountsNumberOfTableRows = -1;

        String[] prefixes = getPossiblePrefixesForItem(itemName);
        Selection[] selectionOptions = {ALL, NONE};
        // Four prefixes times two selections give eight candidates; on equal totals, only a
        // candidate with strictly more table rows replaces the earlier one, so earlier prefixes
        // and ALL win remaining ties.
        for (String prefix : prefixes) {
            for (Selection selection : selectionOptions) {
                tableRows.clear();
                expressionsRows.clear();
                // A null usedTriples keeps trial runs from recording coverage.
                convertOutputExpressionParamsToRows(itemName, relevantSchema, selection, prefix, tableRows, expressionsRows, null);

                final int rowCount = tableRows.size() + expressionsRows.size();

                // If two candidates tie in row count, prefer selection
                // option that results in more table rows.
                if (rowCount < minRowCount) {
                    out_selection[0] = selection;
                    out_prefix[0] = prefix;
                    minRowCount = rowCount;
                    minRowCountsNumberOfTableRows = tableRows.size();
                } else if (rowCount == minRowCount && tableRows.size() > minRowCountsNumberOfTableRows) {
                    out_selection[0] = selection;
                    out_prefix[0] = prefix;
                    minRowCount = rowCount;
                    minRowCountsNumberOfTableRows = tableRows.size();
                }
            }
        }
    }

    // Works out, for the given item, selection and prefix, which table rows
    // (INCLUDE/REMOVE of single fields) and which extra expression rows are
    // needed to produce the explicitly specified output fields.  Explicit
    // outputs that match a field of the item are added to usedTriples.
    protected void convertOutputExpressionParamsToRows(String item, Schema schema, Selection selection, String prefix,
                                                ArrayList<QualifierModifier> tableRows, ArrayList<ExtraExpression> expressionsRows,
                                                List<PreLongwoodLegacyUtil.ExplicitlySelectedValue> usedTriples) {
        if (schema == null) {
            return;
        }

        // If there is an explicit output list, fields without an explicit
        // output are left out of the output.
        boolean includeFieldIfUnknown = (this.explicitOutputs.size() == 0);

        for (final Schema.Field field : schema.fields()) {
            String encounteredField = field.getName();

            // Find the explicit output that refers to this field, if any.
            PreLongwoodLegacyUtil.ExplicitlySelectedValue matchedTriple = null;
            // Without a match the row is placed after the rows gathered so far.
            int priority = expressionsRows.size();
            // The first explicit output whose value names this field (e.g. "old.x") is taken, and
            // its index becomes the priority.
            for (int i = 0; i < explicitOutputs.size(); i++) {
                final PreLongwoodLegacyUtil.ExplicitlySelectedValue triple = explicitOutputs.get(i);
                if (!(matchPrefixAndFieldWithValue(item, encounteredField, LocatedString.unwrap(triple.value)))) {
                    continue;
                }

                matchedTriple = triple;
                priority = i;
                if (usedTriples != null) {
                    usedTriples.add(triple);
                }
                break;
            }

            // A matched output with an empty enabled flag falls back to includeFieldIfUnknown.
            boolean includeField = (matchedTriple == null)
                ? includeFieldIfUnknown : asBoolean(matchedTriple.enabled, includeFieldIfUnknown);
            // An unmatched field keeps its name under the item's default prefix.
            final LocatedString outputFieldName = (matchedTriple == null)
                ? LocatedString.wrap(prefixForItem(item) + encounteredField) : matchedTriple.name;

            final String prefixedSourceFieldName = item + "." + encounteredField;
            final String impliedOutputFieldName = prefix + encounteredField;
            
            // With ALL every field arrives as prefix + name; e.g. prefix "old_", field "x": output
            // "old_x" needs nothing, output "y" needs REMOVE x plus y <- old.x, and an excluded
            // field needs REMOVE x.
            if (selection.equals(Selection.ALL)) {
                if (includeField) {
                    if (Util.equalsWithCase(outputFieldName, impliedOutputFieldName))
                        /* as expected, no expression row needed */ ;
                    else {
                        tableRows.add(new QualifierModifier(Action.REMOVE, LocatedString.wrap(encounteredField)));
                        expressionsRows.add(new ExtraExpression(priority, outputFieldName, LocatedString.wrap(prefixedSourceFieldName)));
                    }
                } else {
                    tableRows.add(new QualifierModifier(Action.REMOVE, LocatedString.wrap(encounteredField))); 
                }
            } else {
                // With NONE nothing arrives by default: a field whose name matches is pulled in
                // with INCLUDE, one with another name gets an expression row, and excluded fields
                // need no row.
                if (includeField) {
                    if (Util.equalsWithCase(outputFieldName, impliedOutputFieldName)) {
                        tableRows.add(new QualifierModifier(Action.INCLUDE, LocatedString.wrap(encounteredField)));
                    } else {
                        expressionsRows.add(new ExtraExpression(priority, outputFieldName, LocatedString.wrap(prefixedSourceFieldName)));
                    }
                }
            }
        }
    }
    
    /**
     * E.g. prefix "input", field "a" matches "input.a" or "input1.a"; for "old" only "old.a"
     * matches.
     */
    public static boolean matchPrefixAndFieldWithValue(String prefix, String field, String value) {
        // Input fields may also be referred to through the "input1" qualifier.
        if (value.equals(prefix + "." + field))
            return true;
        if (prefix.equals("input"))
            return value.equals("input1." + field);
        return false;
    }

    /**
     * All qualifiers select NONE, so only the listed expressions produce output fields: read
     * declares current, write old and new, delete old.
     */
    protected void convertExpressionsModeData(Proxy<T> result) throws T {
        // First add the qualifiers, regardless of whether they contribute values
        addQualifier(result, LocatedString.wrap("input"), Selection.NONE);
        if (isRead) {
            addQualifier(result, LocatedString.wrap("current"), Selection.NONE);
        } else if (isWrite) {
            addQualifier(result, LocatedString.wrap("old"), Selection.NONE);
            addQualifier(result, LocatedString.wrap("new"), Selection.NONE);
        } else if (isDelete) {
            addQualifier(result, LocatedString.wrap("old"), Selection.NONE);
        }

        // Expressions are sent straight to the proxy in list order rather than queued.
        for (Entry<LocatedString, LocatedString> pair : fOutputExpressions) {
            result.addExtraExpression(Action.INCLUDE, pair.getKey(), pair.getValue());
        }
    }

    /**
     * Declares a qualifier with an empty third string and no field modifiers.
     */
    protected void addQualifier(Proxy<T> result, LocatedString name, Selection selection, LocatedString prefix) throws T {
        result.addQualifier(name, prefix, LocatedString.wrap(""), selection, new ArrayList<QualifierModifier>());
    }

    protected void addQualifier(Proxy<T> result, LocatedString name, Selection selection) throws T {
        addQualifier(result, name, selection, LocatedString.wrap(""));
    }

    // Candidate prefixes for an item, in order of preference.
    private String[] getPossiblePrefixesForItem(String item) {
        // The configured prefix is tried first, then the fixed spellings, then no prefix.
        if (item.equals("input")) {
            return new String[] {
                Loc.unwrap(inputPrefix),
                "input_", "input1_", ""
            };
        } else if (item.equals("current")) {
            return new String[] {
                Loc.unwrap(tablePrefix) + currentPrefix,
                "current_", "table_current_", ""
            };
        } else if (item.equals("old")) {
            return new String[] {
                Loc.unwrap(tablePrefix) + oldPrefix,
                "old_", "table_old_", ""
            };
        } else if (item.equals("new")) {
            return new String[] {
                Loc.unwrap(tablePrefix) + newPrefix,
                "new_", "table_new_", ""
            };
        } else {
            // Any name other than input, current, old or new is rejected.
            throw new IllegalArgumentException("Parameter must be one of QtParams.{INPUT,CURRENT,OLD,NEW}");
        }
    }

    // Default output field prefix for the given item.
    protected LocatedString prefixForItem(String inputCurrentOldOrNew) {
        // E.g. tablePrefix "t_" and oldPrefix "o_" give "t_o_" for old; input uses only its own
        // prefix.
        if (inputCurrentOldOrNew.equals("input")) {
            return inputPrefix;
        } else if (inputCurrentOldOrNew.equals("current")) {
            return LocatedString.concat(tablePrefix, currentPrefix);
        } else if (inputCurrentOldOrNew.equals("old")) {
            return LocatedString.concat(tablePrefix, oldPrefix);
        } else if (inputCurrentOldOrNew.equals("new")) {
            return LocatedString.concat(tablePrefix, newPrefix);
        } else {
            throw new IllegalArgumentException("Parameter must be one of QtParams.{INPUT,CURRENT,OLD,NEW}");
        }
    }


    /**
     * Null or empty uses the default; any other value counts as true only if it is a true string.
     */
    private static boolean asBoolean(CharSequence s, boolean defaultValue) {
        if (Util.isEmpty(s)) return defaultValue;
        return Util.isTrueString(s);
    }

    /**
     * Ascending keys put each qualifier before its outputs; clearing the map keeps the assertion
     * in buildTargetList valid.
     */
    private void flushQueuedBuildActions() throws T {
        for (BuildAction b : buildActions.values()) {
            b.build();
        }
        buildActions.clear();
    }
}
