/*
 * Builds a table index whose key fields may be plain field names or expressions over the table
 * row. Each expression is parsed in a private expression context bound to the table's tuple item.
 * It is then given a mangled name and stored both as a key schema field and in exprHiddenFields.
 * Later lookups translate expression text back to that mangled name through getMangledName, which
 * matches by expression equivalence, so field lookups, order definitions and named expressions all
 * refer to the stored hidden field. addHiddenFields registers those fields in a row schema, and
 * genFillHiddenFields emits code that evaluates each expression into its hidden field.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** This class represents the plain-field-references, plus expressions that represent the index fields. */

public class IndexImplWithExprs extends IndexImplBase implements TableIndex {
    /**
     * Pairs each accepted index expression with its mangled hidden-field name, in key order;
     * withNumber copies the same pairs into the clone.
     */
    private final List<Pair<CExpr,String>> exprHiddenFields = new ArrayList<Pair<CExpr,String>>();
    /**
     * Tuple item for the table schema that index expressions are resolved against; its tuple
     * handle identifies references to the current row.
     */
    private final TupleItem tupleItem;
    private final Schema keySchema;
    /** The set of fields as originally specified by the user (useful for user-space conversions) */
    private List<LocatedString> fields;

    /**
     * Copy of the caller's context, with the tuple item registered as current and under the table
     * name.
     */
    private final ExprContext exprCtxt;

    public IndexImplWithExprs (Schema tableSchema, List<LocatedString> fields, 
                               IndexType type, int number, boolean visible,
                               ExprContext ctxt, TypecheckErrors errors) {
        
        super (number, type, Location.superSet (fields), visible);
        tupleItem = TupleItemFactory.create(tableSchema, "IndexImplWithExprs");
        exprCtxt = copyExprContext(ctxt,tupleItem);
        this.fields = fields;

        List<Schema.Field> indexFields = new ArrayList<Schema.Field>(fields.size ());
        for (LocatedString f : fields) {
            try {
                // Plain names go straight to the table schema field; an unknown name raises
                // TupleException, which the outer catch reports.
                if (isSimpleField(f)) {
                    indexFields.add (tableSchema.getField(Loc.unwrap(f)));
                } else {
                    CExpr expr = null;
                    try {
                        // A parse failure leaves expr null, which the usability check below
                        // reports as an error instead of aborting construction.
                        expr = exprCtxt.parse(f);
                    } catch (ExprException ex) {
                        Msg.debug("index expr not useable: ",f);
                    }

                    errors.errorIfTrue(!isExpressionUsableAsIndexField(expr), f,
                                            "The expression \"{0}\" is not useable in an index",f);

                    int fieldIdx = -1;
                    // A primary index may only name a table field. When the text resolves to a
                    // table field, its position seeds the mangled name; otherwise a primary-index
                    // error is recorded.
                    if (isPrimary ()) {
                        // try to find field directly in the tuple schema
                        try {
                            Schema.Field tbField = tableSchema.getField(LocatedString.unwrap(f));
                            if ( tbField != null)
                                fieldIdx = tbField.getIndex();
                        } catch (TupleException e) {
                            //cannot find field directly. needs to be an expression
                            errors.error(f, Msg.format("A primary index cannot contain expressions: \"{0}\"", f));
                        }
                    }   
                    
                    try {
                        if ( expr != null ) {
                            // The name is built from the expression, this index's number, and
                            // either the found table field position or the count of expressions
                            // stored so far (0 for the first expression, 1 for the second).
                            String mangledName = CGUtil.generateMangledName(expr,number,fieldIdx!=-1?fieldIdx:exprHiddenFields.size());
                            exprHiddenFields.add(Pair.create(expr,mangledName));
                            indexFields.add(expr.getType().toField(mangledName));
                        }
                    } catch( ExprException e ) {
                        // Reports the underlying cause's message when there is one, so the error
                        // names the real failure rather than the wrapping exception.
                        Throwable rethrow = e.getCause () != null ? e.getCause () : e;
                        errors.error (f, rethrow.getMessage (), rethrow.getCause ());
                    } catch (ApplicationValidationException e) {
                        errors.error (e);
                    }
                }
            } catch (TupleException e) {
                errors.error (f, e.getMessage (), e);
            }
        }
        // The key schema has no name and lists fields in the order given, leaving out any field
        // that produced an error.
        this.keySchema = new Schema(null,indexFields);
    }

    /** Clone constructor that does change the index number. */
    private IndexImplWithExprs(IndexImplWithExprs that, int number) {
        // The clone is always visible and shares the location, key schema, context and field texts
        // of the source; the expression pairs are copied into its own list.
        super(number,that.getType(),that.getLocation(),true);
        exprHiddenFields.addAll(that.exprHiddenFields);
        this.tupleItem = that.tupleItem;
        this.keySchema = that.getKeySchema();
        this.exprCtxt = that.exprCtxt;
        this.fields = that.fields;
    }
    
    @Override
    public IndexImplWithExprs withNumber(int number) {
        // Returns this same object when the number already matches, so callers cannot assume they
        // get a distinct instance.
        if (number == getNumber())
            return this;
        return new IndexImplWithExprs(this,number);
    }
    
    @Override public Schema getKeySchema() { return keySchema; }

    public String getOriginalField (int keySchemaFieldIndex) {
       // Returns the text as the user wrote it, such as the expression rather than its mangled
       // name; key positions are taken as positions in the fields list.
       return LocatedString.unwrap(fields.get(keySchemaFieldIndex));
    }

    public TargetedSimpleExpr createNamedExpr (LocatedString key, LocatedString value, ExprContext ctxt)
    throws ExprException {
        // An expression key is re-parsed and replaced by the mangled name of an equivalent stored
        // expression, so the named expression targets the hidden field. The value is parsed in the
        // caller's context, not the index's.
        if (!isSimpleField(key)) {
            ExprContext exprCtxt = getExprContext();
            CExpr myExpr = exprCtxt.parse(key);
            LocatedString newKey = LocatedString.wrap(getMangledName(myExpr),key);
            if (newKey == null) {
                throw new ExprException(key, Msg.format("Could not find key field {0}", key));
            }
            key = newKey;
        } 

        CExpr expr = ctxt.parse(value);
        TargetedSimpleExpr namedExpr = expr.createNamedSimpleExpr(key);
        return namedExpr;
    }

    public Schema.Field findMatchingIndexField( LocatedString locKey, int schemaFieldIndex ) throws ExprException {
        // An expression with no equivalent stored expression is a non-match (null) rather than an
        // error; otherwise the mangled name is checked against the given key position by name.
        if (!isSimpleField(locKey)) {
            ExprContext exprCtxt = getExprContext();
            CExpr expr = exprCtxt.parse(locKey);
            String mangledName = getMangledName(expr);
            if (mangledName == null)
                return null;
            locKey = LocatedString.wrap(mangledName,locKey);
        }
        return super.findMatchingIndexField(locKey,schemaFieldIndex);
    }

    /** Append a hidden field for each index expression whose field is not present yet. */
    public void addHiddenFields( List<Schema.Field> hiddenFields ) {
        // Entries whose mangled name is already in the list are skipped, so repeated calls or an
        // index using the same name add no duplicate field.
        super.addHiddenFields(hiddenFields);
        for (Pair<CExpr,String> entry : exprHiddenFields) {
            CExpr expr = entry.getFirst();
            String mangledName = entry.getSecond();
            boolean fieldAlreadyExists = false;
            for (Schema.Field field : hiddenFields)
            {
                if (field.getName().equals(mangledName))
                {
                    fieldAlreadyExists = true;
                    break;
                }
            }
            if (!fieldAlreadyExists)
            {
                hiddenFields.add(expr.getType().createField(mangledName));
            }
        }
    }

    /** Generate the code that copies values from the visible-fields into the 
     * hidden-fields by evaluating the expression.
     */
    public void genFillHiddenFields (CG.MethodDecl m, DataClassGen dcb, Schema hiddenSchema, GenerationContext genCtxt, TupleItem ti) {
        // if we have any hidden fields, we need to compute them.
        if (exprHiddenFields.isEmpty()) return;

        // Argument 0 of the generated method is cast to the data class so its fields can be read
        // and assigned.
        final CG.VarDecl rowCast = dcb.cast(m,m.getArg(0));
        final CLValue[] visibleValues = dcb.getValues(rowCast);

        // Without a caller-supplied tuple item, expressions are evaluated against the one they
        // were parsed with.
        if (ti == null) ti = tupleItem;

        // Binds each hidden-schema field name to the row value at the same position in the
        // generation context, so expressions that refer to those names read the row.
        for (int index = 0; index < hiddenSchema.getFieldCount (); ++index) {
            final String name = hiddenSchema.getField(index).getName();
            CLValue visibleValue = visibleValues[index];
            TupleHandle tupleHandle = ti.getTupleHandle ();
            genCtxt.defineField (tupleHandle, name, visibleValue);
        }

        for (Pair<CExpr,String> entry : exprHiddenFields) {
            CExpr myExpr = entry.getFirst();
            String mangledName = entry.getSecond();
            // Expressions are bound to the tuple handle they were parsed with, so for another
            // tuple item they are re-parsed from their text in a context registered for that item.
            if (ti != tupleItem) {
                // reparse the expression against the given tuple item
                ExprContext otherCtxt = copyExprContext(exprCtxt,ti);
                try {
                    myExpr = otherCtxt.parse(myExpr.getStringRep());
                } catch (ExprException e) {
                    throw new IllegalArgumentException("Bad expession " + myExpr);
                }
            }
            // The result is stored into the hidden field found by its mangled name in
            // hiddenSchema, so addHiddenFields must already have added that field.
            CValue value = myExpr.calculate(genCtxt);

            int fieldIndex = hiddenSchema.getFieldIndex( mangledName );
            dcb.assignValue( genCtxt, fieldIndex, rowCast, value );
        }
    }

    public TupleFieldRef getInnerFieldReference (AggregateExpr expr, TupleHandle predHandle) throws ExprException {
        ExprContext exprCtxt = getExprContext();
        // Re-parses the aggregate's text in the index context. If an equivalent expression is
        // indexed, the reference points at its hidden field under predHandle; otherwise it is the
        // aggregate's own inner field reference.
        CExpr myExpr = exprCtxt.parse(expr.getStringRep());
        String mangledName = getMangledName(myExpr);
        if (mangledName != null) {
            return new TupleFieldRef(myExpr.getType(),predHandle,mangledName);
        } else {
            return expr.getInnerFieldReference ();
        }
    }

    private boolean isExpressionUsableAsIndexField( CExpr expr ) {
        if (expr == null) return false;

        // Usable only when the expression reads at least one field and one of those fields belongs
        // to the current table row; a failed parse (null) or an expression with no field inputs is
        // rejected.
        Set<TupleFieldRef> fieldReferences = expr.getFunctionalInputs ();
        if (fieldReferences == null || fieldReferences.isEmpty())
            //TODO: should we allow expressions without fields? Can they evaluate?
            return false;
        for (TupleFieldRef fieldReference : fieldReferences) {
            if (fieldReference.getTupleHandle().equals(tupleItem.getTupleHandle())) {
                // we depend on the current table record
                return true;
            }
        }
        return false;
    }

    private String getMangledName(CExpr expr) {
        // Linear search using isExprEquivalent, so differently written but equivalent expressions
        // map to the same hidden field; the first match wins.
        for (Pair<CExpr,String> exprField : exprHiddenFields) {
            if (exprField.getFirst().isExprEquivalent(expr)) {
                return exprField.getSecond();
            }
        }
        return null;
    }

    /** An index-field is simple if it contains only letters, digits and underscores. */
    public static boolean isSimpleField( LocatedString field ) {
        String f = LocatedString.unwrap(field);
        // Any character other than a letter, digit or underscore makes the name an expression: a_1
        // is simple, a+1 is not.
        for (int i = 0; i < f.length(); ++i) {
            char c =f.charAt(i);
            if( !Character.isLetterOrDigit(c) && c!='_' )
                return false;
        }
        return true;
    }

    /** Change the used field names in the order to the real field name
     * (as used in the index rather than as specified by the caller).
     */
    public OrderDefinition transformOrder( OrderDefinition order ) throws ExprException {
        OrderDefinition.OrderElement[] elements = new OrderDefinition.OrderElement[order.getElements().length];
        // Each order field that matches an index field is renamed to the key field name, such as
        // an expression's mangled name; unmatched fields keep their name, and options and
        // direction are carried over.
        for (int i = 0; i < elements.length; ++i) {
            OrderDefinition.OrderElement element = order.getElements()[i];
            String fieldName = element.getField();
            Schema.Field field = findMatchingIndexField(LocatedString.wrap(fieldName));
            elements[i] = new OrderDefinition.OrderElement( field == null ? fieldName : field.getName(),
                    element.getOptions(), element.getDirection());
        }
        return new OrderDefinition(elements);
    }
    
    /** Create an expression that creates a List containing the original fields. */
    public CG.Expr createIndexFieldArray() {
        // Emits code for Arrays.asList over a String array with one literal per key position, each
        // holding the user-written field text.
        int fieldCount = getKeySchema().getFieldCount();
        CG.Expr[] origNames = new CG.Expr[fieldCount];
        for (int i = 0; i < fieldCount; ++i) {
            String origName = getOriginalField(i);
            origNames[i] = CG.literal(origName);
        }
        return new CG.StaticMethodCall(Arrays.class,"asList",new CG.NewArray(String[].class,origNames));
    }
    
    private ExprContext getExprContext () { return exprCtxt; }

    /** Create an expression-context derived from the original, with references to the tupleitem. */
    private static ExprContext copyExprContext(ExprContext source, TupleItem ti) {
        final ExprContext other;
        // Without a source context the builtin typecheck environment is used; with one, its
        // constants are copied as well.
        if (source == null) {
            other = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        } else {
            other = new ExprContext(source);
            other.copyConstants(source);
        }

        // The row is reachable both as current and under the table schema's name when that name is
        // not null.
        other.addFieldReferences("current",ti);
        String tableName = ti.getSchema().getName();
        if (tableName != null) {
            other.addFieldReferences(tableName,ti);
        }
        return other;
    }
}
