/*
 * Builds a pattern-matching operator from a template, a window spec, an optional WHERE predicate
 * and a target list. The constructor picks the window type from the type token. "time" gives a
 * time window over timestamps; "on" gives a value window ordered by a field that must exist, with
 * the same addable type, in every alias's schema. It then maps each alias's tuple handle to its
 * alias name; the predicate and target list use this map. With the poll interval, it assembles a
 * Pattern. modifyApp later collects the template's input streams and has the pattern build its
 * operators through an AppBuilder.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.InputStreamRef;
import com.melnodor.sb.pattern.ParsedPredicate;
import com.melnodor.sb.pattern.Pattern;
import com.melnodor.sb.pattern.PatternTargetList;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SSQLPatternExpression extends SSQLExpression {

    private final Template template;
    private final Pattern pattern;

    /** May throw a TypecheckException instead */
    public SSQLPatternExpression(ExprContext exprCtxt,
                                 Template template,
                                 AST size,
                                 AST type,
                                 AST field,
                                 TargetList targetList,
                                 CExpr where)
    throws SSQLException, TypecheckException {
        Msg.debug("Building SSQLPattern from template {0}", template);

        this.template = template;

        //type should be TIME or VALUE
        WindowTypes winType = WindowTypes.TIME;
        // Stays null for time windows and is set only by the "on" branch.
        String orderFieldName = null;
        CType winIntervalType = null;
        if (type.getText().equalsIgnoreCase("time")) {
            winType = WindowTypes.TIME;
            winIntervalType = CType.TIMESTAMP;
        } else if (type.getText().equalsIgnoreCase("on")) {
            winType = WindowTypes.VALUE;
            orderFieldName = field.getText();

            try {
                Map<String, TupleItem> aliasMap = template.getAliases();
                for (Map.Entry<String, TupleItem> entry : aliasMap.entrySet()) {
                    Schema schema = entry.getValue().getSchema();
                    CType currentFieldType;
                    try {
                        // A TupleException here means the alias's schema lacks the order field. It
                        // is reported with that schema's field list.
                        currentFieldType = CUtil.toCType(schema.getField(orderFieldName));
                    } catch (TupleException e) {
                        throw new ExprException(this, Msg.format(
                                "Order field {0} not present in schema {1}", orderFieldName, schema
                                        .toStringWithFields()));
                    }

                    // The first alias fixes the expected type, and each later alias must match it.
                    // Example: if alias a has the order field as int and alias b as double, b
                    // fails with "Order field types do not match".
                    if (winIntervalType == null) {
                        winIntervalType = currentFieldType;
                    } else if (!winIntervalType.equals(currentFieldType)) {
                        throw new ExprException(LocUtil.wrap(type),
                                "Order field types do not match");
                    }
                }

                // After all aliases agree, the common order type must also be addable, or the
                // pattern is rejected at the field's location.
                if (!winIntervalType.isAddable()) {
                    throw new TypecheckException(LocUtil.wrap(field), Msg.format(
                            "Patterns do not support {0} as an order type", winIntervalType
                                    .toStringExternal()));
                }

            } catch (TypecheckException e) {
                // TypecheckExceptions raised in this block are rewrapped as an ExprException that
                // keeps the original location.
                throw new ExprException(e.getLocation(), "Error finding aliases", e);
            }
        } else {
            throw new SSQLException(Msg.format("Invalid or unsupported window type {0}", type
                    .getText()), type);
        }

        // Computed once and shared by the predicate and the target list, so both resolve tuple
        // handles to the same alias names.
        Map<TupleHandle, String> tupleItemMap = createTupleItemMap(template);


        ParsedPredicate pp;
        // No WHERE clause means a null predicate.
        if (where == null) {
            pp = null;
        } else {
            // A WHERE clause whose type is not boolean is rejected before any ParsedPredicate is
            // built.
            if (!CType.BOOL.equals(where.getType())) {
                throw new SSQLException("WHERE predicate must be of type boolean", where
                        .getLocation());
            }
            pp = new ParsedPredicate(where, tupleItemMap);
        }

        List<TargetedExpr> target = targetList.bindExprs(exprCtxt, null);
        // The output schema comes from the bound targets, and the pattern's output schema is
        // derived from them.
        Schema targetSchema = TargetListUtil.toSchemaForSSQL(target);
        PatternTargetList ptl = new PatternTargetList(targetSchema, new CExprList(target),
                tupleItemMap);

        // Parse errors in the poll interval below are labelled "size parameter" and placed at the
        // size token.
        ParseDescriptor pd = new ParseDescriptor("size parameter", LocUtil.fromAST(size));
        Interval poll;
        if (winType == WindowTypes.TIME) {
            // Time windows poll at 0.1 in timestamp units. Value windows use 0 in the order
            // field's type.
            poll = Interval.parse(winIntervalType, "0.1", pd);
        } else if (winType == WindowTypes.VALUE) {
            poll = Interval.parse(winIntervalType, "0", pd);
        } else {
            //This should not be reachable. winType should just be one of TIME or VALUE
            throw new RuntimeException("Unknown window type");
        }

        pattern = new Pattern(template, pp, Loc.wrap(winType, LocUtil.wrap(type)),
                LocUtil.wrap(size), 
                StorageMethod.HEAP,
                poll, ptl, LocatedString.wrap(orderFieldName, LocUtil.wrap(field)));
    }

    /**
     * Inverts the template's alias map into tuple handle to alias name. With assertions on, a
     * handle shared by two aliases fails the assert; with them off, the last alias seen wins.
     */
    private static Map<TupleHandle, String> createTupleItemMap(Template template)
            throws SSQLException {
        Map<TupleHandle, String> tupleItemMap = new HashMap<TupleHandle, String>();
        Set<Map.Entry<String, TupleItem>> itemTupleMap;
        try {
            itemTupleMap = template.getAliases().entrySet();
        } catch (TypecheckException e) {
            throw new SSQLException(e, template.getLocation());
        }
        for (Map.Entry<String, TupleItem> kv : itemTupleMap) {
            TupleHandle handle = kv.getValue().getTupleHandle();
            String ret = tupleItemMap.put(handle, kv.getKey());
            assert ret == null;
        }
        return tupleItemMap;
    }

    @Override
    public Schema getOutputSchema() {
        return pattern.getOutputSchema();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream outputStream)
    throws StreamBaseException {
        // Each input reference is cast to the application's template stream reference type. Any
        // other implementation would cause a ClassCastException here.
        List<InputStreamRef> streamRefs = template.getInputStreamItems();
        List<Stream> streams = new ArrayList<Stream>();
        for (InputStreamRef isr : streamRefs) {
            SSQLApplication.SSQLTemplateInputStreamRef temp = (SSQLApplication.SSQLTemplateInputStreamRef) isr;
            streams.add(temp.getStream());
        }
        // Generated item names get a "gen:" prefix plus a base name derived from this expression's
        // location.
        AppBuilder builder = new AppBuilder(app, "gen:"
                + SSQLApplication.genNameBase("", this.getLocation()));
        pattern.implementByStream(streams, outputStream, builder);

        // The operators the pattern built are added to the application only after
        // implementByStream has finished.
        app.addItems(builder.getItems());
    }

}
