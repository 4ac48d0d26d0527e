/*
 * Static helpers used while parsing and building StreamSQL, and the class cannot be instantiated.
 * A reserved-word set is built once from the parser's quoted token names plus "time"; it drives
 * isReservedWord, fairGameForInfix and maybeQuoteIdentifier. Other helpers turn AST text into
 * numbers, schemas and scopes, and wire an outer stream or table into a module dispatch
 * descriptor. Projection strings are parsed through a per-thread parser cache and bound to an
 * aggregate context. Expression contexts are prepared with table, old-tuple and input references
 * before an insert or replace statement is built.
 */
package com.melnodor.sb.streamsql;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.streamsql.gen.StreamSQLLexer;
import com.melnodor.sb.streamsql.gen.StreamSQLParser;
import com.melnodor.sb.streamsql.gen.StreamSQLParserTokenTypes;
import com.melnodor.sb.streamsql.gen.StreamSQLWalker;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Various helpful functions that are needed by the SSQL parser.
 */
public class SSQLUtil implements StreamSQLParserTokenTypes {
    private SSQLUtil() {}
    
    /**
     * Each thread gets its own HashMap from expression-list text to a parser that has already run
     * expr_list on it, so lookups need no locking across threads.
     */
    private static ThreadLocal<Map<String, StreamSQLParser>> parserCache = new ThreadLocal<Map<String, StreamSQLParser>>() {
        protected synchronized Map<String, StreamSQLParser> initialValue() {
            return new HashMap<String, StreamSQLParser>();
        }
    };

    private static final Set<String> SSQL_RESERVED_WORDS;
    static {
        // Built from the quoted token names, extended with "time", then wrapped read-only.
        Set<String> reserved = new HashSet<String>(Arrays.asList(getReservedWords()));
        reserved.add("time");
        SSQL_RESERVED_WORDS = Collections.unmodifiableSet(reserved);
    }
    
    /**
     * Keeps only entries that start and end with a double quote, stripping those two characters,
     * so a quoted token name yields its bare text and an unquoted name is dropped.
     */
    private static final String[] onlyQuotedStrings(String[] words) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < words.length; i++) {
            assert(words[i] != null);
            if (words[i].startsWith("\"") && words[i].endsWith("\"")) {
                result.add(words[i].substring(1, words[i].length() - 1));
            }
        }
        return result.toArray(new String[result.size()]);
    }
    
    public static final String[] getReservedWords() {
        return onlyQuotedStrings(StreamSQLParser._tokenNames);
    }

    /**
     * The word is lower-cased before lookup, so only lower-case entries of the reserved set can
     * match; a null word throws NullPointerException.
     */
    public static boolean isReservedWord(String word) {
        word = word.toLowerCase();
        return SSQL_RESERVED_WORDS.contains(word);
    }

    /**
     * Compared against the lower-cased identifier, so entries here must be lower case to match.
     */
    public static List<String> EXCLUDE_INFIX = Arrays.asList("module", "java", "instances", "jdbc");
    
    /**
     * For a given identifer, return true if it is OK to use as an infix identifier prefix to an operator.
     */
    public static boolean fairGameForInfix(String identifier) {
        if (isReservedWord(identifier)) {
            return false;
        }
        
        // Case-insensitive: "Module" and "JDBC" are rejected just like "module" and "jdbc".
        if (EXCLUDE_INFIX.contains(identifier.toLowerCase())) {
            return false;
        }
        
        return true;
    }
    
    /**
     * The text must be a decimal int within range; "3000000000" overflows, and the
     * NumberFormatException becomes an SSQLException at that AST node.
     */
    public static final int parseInt(AST stringValue) throws SSQLException {
        try {
            return Integer.parseInt(stringValue.getText());
        } catch (NumberFormatException e) {
            throw new SSQLException(Msg.format("an invalid integer value was encountered \"{0}\"", new Object[] { stringValue.getText() }), stringValue);
        }
    }
    
    /**
     * Double.parseDouble also accepts forms such as "1e3" or "NaN"; only text it rejects becomes
     * an SSQLException at the AST node.
     */
    public static final double parseDouble(AST stringValue) throws SSQLException {
        try {
            return Double.parseDouble(stringValue.getText());
        } catch (NumberFormatException e) {
            throw new SSQLException(Msg.format("an invalid floating-point value was encountered \"{0}\"", new Object[] { stringValue.getText() }), stringValue);
        }
    }
    
    /**
     * With no parent schemas the plain schema is returned; otherwise it is merged with the parents
     * at the AST's location. An IllegalArgumentException is reported at locationAST, while a
     * StreamBaseException is wrapped as is.
     */
    public static final Schema newSchema(AST locationAST, String name, List<Schema.Field> fields, List<Schema> parentSchemas) throws SSQLException {
        try {
            Schema ret = new Schema(name, fields);
            if (Util.isEmpty(parentSchemas)) {
                return ret;
            } else {
                return SchemaUtil.createSchema(name, ret, parentSchemas, LocUtil.fromAST(locationAST));
            }
        } catch (IllegalArgumentException e) {
            throw new SSQLException(e.getMessage(), locationAST);
        } catch (StreamBaseException ex) {
            // It would be nice if createSchema could throw SSQLExceptions itself.
            throw new SSQLException(ex);
        }
    }
    
    /**
     * The public token wins when both are given, and null is returned when neither is. The text is
     * upper-cased before valueOf, so keyword case does not matter; text naming no constant becomes
     * an SSQLException at the scope token.
     */
    public static Module.Scope parseScope(AST scopePublic, AST scopePrivate) throws SSQLException {
        AST scope = scopePublic;
        if (scope == null) {
            scope = scopePrivate;
        }
        if (scope == null) return null;

        try {
            return Module.Scope.valueOf(scope.getText().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new SSQLException(e, LocUtil.fromAST(scope));
        }
    }
    
    /**
     * For an outer stream, the ON expression is validated against the dispatch type before any
     * port is added, and only then is the matching port built. For an outer table, a basic table
     * port is added only when allowTables is set, and any other item is rejected.
     */
    public static void applyFromPairHelper(SSQLApplication app, ModuleDispatchDescriptor mdd, LocatedString dispatchString, LocatedString outerName, LocatedString innerName, SBExpr onExpr, boolean allowTables) throws SSQLException {
        Loc<ModuleDispatchDescriptor.DispatchType> dispatchType = null;

        if (!Util.fitsEnum(ModuleDispatchDescriptor.DispatchType.class, dispatchString)) {
            throw new SSQLException(MessageFormat.format("Unknown dispatch type: {0}", dispatchString), dispatchString);
        }

        // An empty dispatch string, or one that extracts to null, falls back to the descriptor's
        // default dispatch type.
        if (!Util.isEmpty(dispatchString)) {
            dispatchType = Util.extractEnumLoc(ModuleDispatchDescriptor.DispatchType.class, dispatchString, null);
        }

        if(dispatchType == null) {
            dispatchType = mdd.getDefaultDispatchType();
        }

        Item outer = app.getItem(outerName);
        if (outer instanceof Stream) {
            Stream outerStream = (Stream)outer;
            // This first switch only validates: simple, broadcast and round-robin forbid ON, while
            // name and numerical dispatch need either ON or a data-parallel key on the descriptor.
            switch(Loc.unwrap(dispatchType)) {
            case SIMPLE:
            case BROADCAST:
            case ROUND_ROBIN:
                if(onExpr != null) {
                    throw new SSQLException("Unexpected ON expression for this dispatch type", onExpr);
                }
                break;
            case NAME:
            case NUMERICAL:
                if(onExpr == null && Util.isEmpty(mdd.getDataParallelKey())) {
                    throw new SSQLException(MessageFormat.format("Missing ON expression for {0} dispatch", dispatchType.toString().toLowerCase()), dispatchType);
                }
                break;
            default:
                throw new RuntimeException("Unknown dispatch type");
            }

            // The context gets the outer stream's field references so an ON expression can name
            // its fields; the schema must be present before they are added.
            ExprContext ctxt = app.newExprContext();

            if (outerStream.getSchema() == null) {
                throw new SSQLException(MessageFormat.format("Stream {0} has no schema defined", outerStream.getName()), outerStream);
            }
            ctxt.addFieldReferences(outerStream);

            try {
                switch(Loc.unwrap(dispatchType)) {
                case SIMPLE:
                    mdd.addPort(new ModuleDispatchDescriptor.SingletonStreamDispatch(outerName, innerName));
                    break;
                case BROADCAST:
                    mdd.addPort(new ModuleDispatchDescriptor.BroadcastStreamDispatch(outerName, innerName));
                    break;
                case ROUND_ROBIN:
                    mdd.addPort(new ModuleDispatchDescriptor.RoundRobinStreamDispatch(outerName, innerName));
                    break;
                case NAME:
                    // With no ON expression, the descriptor's data-parallel key text is parsed
                    // instead; the first switch has already ensured that key is not empty here.
                    if(onExpr == null) {
                        onExpr = ExprUtil.parseUnbound(mdd.getDataParallelKey());
                    }
                    mdd.addPort(new ModuleDispatchDescriptor.NameStreamDispatch(outerName, innerName, onExpr, ctxt, (String) Loc.unwrap((Loc) outerName)));
                    break;
                case NUMERICAL:
                    if(onExpr == null) {
                        onExpr = ExprUtil.parseUnbound(mdd.getDataParallelKey());
                    }
                    mdd.addPort(new ModuleDispatchDescriptor.NumericalStreamDispatch(outerName, innerName, onExpr, ctxt, (String) Loc.unwrap((Loc) outerName)));
                    break;
                default:
                    throw new RuntimeException("Unknown dispatch type");
                }
            }
            catch (TypecheckException ex) {
                throw new SSQLException(ex);
            }
        } else if ((outer instanceof Relation) && allowTables) {
            try {
                mdd.addPort(new ModuleDispatchDescriptor.BasicInputTableDispatch(outerName, innerName));
            } catch (TypecheckException ex) {
                throw new SSQLException(ex);
            }
        } else {
            // With allowTables set and outer name in1 the message reads: Unknown stream or table
            // "in1".
            throw new SSQLException(MessageFormat.format("Unknown stream {0}\"{1}\"", allowTables ? "or table " : "", outerName), outerName);
        }
        
    }
    
    /**
     * Lexing and parsing run once per distinct string per thread, but the walker runs on every
     * call, so each call still gets a fresh list of SBExpr built from the cached AST.
     */
    public static List<SBExpr> parseExprList(String projectionStr) throws SSQLException, RecognitionException, TokenStreamException, TypecheckException {
        StreamSQLParser parser = parserCache.get().get(projectionStr);
        if (parser == null) {
            parser = new StreamSQLParser(new StreamSQLLexer(new StringReader(projectionStr)));
            parser.expr_list();
            parserCache.get().put(projectionStr, parser);
        }
        
        return new StreamSQLWalker().expr_list(parser.getAST());
    }
    
    /**
     * Each parsed expression is bound to ctxt; when isAgg is set, each bound result must be an
     * aggregate expression, with the index reported counting from 0. Any failure, including that
     * check, is rethrown as a new EvalException naming the string and the cause.
     */
    public static AggregateExpr[] parseAndBindProjection(String str, AggregateContext ctxt, boolean isAgg) throws EvalException {
        int exprSize = 0;
        try {
            List<SBExpr> parsedProj = SSQLUtil.parseExprList(str);
            exprSize = parsedProj.size();
            AggregateExpr[] ret = new AggregateExpr[exprSize];
            int i = 0;
            for (SBExpr expr : parsedProj) {
                ret[i] = expr.bindSingle(ctxt);
                if (isAgg && !ctxt.isAggregateExpr(ret[i]))
                    throw new EvalException(Msg.format("Expression \"{0}\" at index {1} in the projection is "
                                                                        + "not a proper aggregate expression", 
                                                        expr, i));

                ++i;
            }
            return ret;
        } catch (Exception e) {
            throw new EvalException(Msg.format("Error parsing projection string \"{0}\", caused by {1}", 
                                               str, e.toString()), e);
        }
        
    }

    /**
     * The returning context gets the table's fields and the update context gets the table's
     * old-tuple fields, both under the table's name; both contexts are then finished the same way
     * before the replace or insert statement is built.
     */
    public static SSQLAbstractInsertStatement replaceOrInsert(boolean replace, SSQLTable table, List<String> columns, 
                                                              SSQLAbstractSelect input, 
                                                              ExprContext returningCtxt, final ExprContext updateCtxt, AST location) throws SSQLException, ExprException { 
        returningCtxt.addFieldReferences(table.getTable(), table.getTable().getSchema(), table.getName());
        updateCtxt.addFieldReferences(table.getTable().getOldTupleItem(), 
                                      table.getTable().getSchema(), table.getName());
        finishPreparingContext(table, input, returningCtxt);
        finishPreparingContext(table, input, updateCtxt);

        List<TargetedExpr> target = input.getTargets();
        SSQLAbstractInsertStatement ret;
        try {
            if (replace) {
                ret = new SSQLReplaceStatement(location, table, columns, input, target, returningCtxt);
            } else {
                ret = new SSQLInsertStatement(location, table, columns, input, target, returningCtxt);
            }
            return ret;
        } catch (SSQLException e) {
            // An SSQLException from the statement constructor is rethrown with this location; the
            // return null below is reached only if throwWithLocation returns.
            ExprUtil.throwWithLocation(e, location);
            return null;
        }
    }
    
    /**
     * Adds the table's query metadata references, then the input's own references, and finally the
     * input's output schema under the name _SB_intermediate.
     */
    private static void finishPreparingContext(SSQLTable table, SSQLAbstractSelect input, ExprContext returningCtxt) throws ExprException {
        
        QueryMetaData.addFieldReferences(table.getTable(), returningCtxt, 2);
        input.populateWithInputReferences(returningCtxt);
        returningCtxt.addFieldReferences(input.getInputHandle(), input.getOutputSchema(), "_SB_intermediate");
    }

    /**
     * Appends to the caller's list one named field reference per schema field, in schema order,
     * each named after its field and bound to the given handle.
     */
    public static void addTupleFields(List<TargetedSimpleExpr> entries, Schema s, TupleHandle handle, Location loc ) {
        for ( int i = 0; i < s.getFieldCount(); ++i ) {
            Schema.Field sf = s.getField(i);
            entries.add((TargetedSimpleExpr)new TupleFieldRef(loc, handle, sf).createNamedExpr(sf.getName()));
        }
    }
    
    /**
     * Quote identifier with # marks if necessary. If not quoted, simply return the identifier.
     */
    public static String maybeQuoteIdentifier(String identifierName) {
        // An identifier is returned unchanged only when it is both unreserved and valid; a
        // reserved word such as "time" gets "#" prefixed to its quoted form.
        if (!isReservedWord(identifierName) && Util.isValidIdentifier(identifierName))
            return identifierName;
        
        return "#" + ExprUtil.quote(identifierName);
    }
}
