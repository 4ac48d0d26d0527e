/*
 * Table index whose key list may contain expressions as well as plain field names. A name made
 * only of letters, digits and underscores maps directly to a table field. Any other entry is
 * parsed in a private expression context in which "current" and the table's name refer to a tuple
 * item of the table schema. A usable expression gets a mangled name and becomes a hidden key
 * field, recorded in exprHiddenFields. Later lookups re-parse the caller's text and swap an
 * equivalent expression for its mangled name. addHiddenFields and genFillHiddenFields add those
 * fields to the hidden schema and generate the code that computes them for each incoming tuple.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.NewArray;
import com.melnodor.sb.codegen.CG.StaticMethodCall;
import com.melnodor.sb.codegen.CG.VarDecl;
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
import com.melnodor.sb.qt.runtime.OrderDefinition.OrderElement;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static com.melnodor.sb.codegen.CG.literal;

public class IndexImplWithExprs extends IndexImplBase implements TableIndex {


    //////////////////////////////
    //////////////////////////////
    // ivars

    private final List<Pair<CExpr, String>> exprHiddenFields = new ArrayList<Pair<CExpr, String>>();
    
    /**
     * Stands for the table row in this index's own parsed expressions; field references in
     * exprHiddenFields point at its tuple handle.
     */
    private final TupleItem tupleItem;
    
    /**
     * Key fields in the order the user listed them, with expression entries replaced by fields
     * that carry their mangled names.
     */
    private final Schema    keySchema;

    /** the list of original LocatedString fields used to create this index, mostly for printing */
    private     List<LocatedString> fields;	
    
    /** The expression context used to parse expressions. */
    private final ExprContext exprCtxt;
    
    public IndexImplWithExprs(Schema tableSchema,
            List<LocatedString> fields,
            IndexType type,
            int number,
            boolean visible,
            ExprContext ctxt,
            TypecheckErrors errors) {
        // The index's location spans all the field strings it was built from.
        super(number, type, Location.superSet(fields), visible);

        tupleItem = TupleItemFactory.create(tableSchema, "IndexImplWithExprs");
        this.exprCtxt = copyExprContext(ctxt, tupleItem);
        this.fields = fields;

        List<Field> indexFields = new ArrayList<Field>(fields.size());

        // Add all fields in the given field list to the new table's schema.
        for (LocatedString f: fields) {
            // A TupleException from any step below is recorded against this entry, and the entry
            // then adds no key field.
            try { 
                // If it is a simple field, add it by name to the schema.
                // Otherwise add as one or more hidden key field expressions.
                if (isSimpleField(f)) {
                    indexFields.add(tableSchema.getField(Loc.unwrap(f)));
                    continue;
                }

                // We need to use an expression...
                // Try to parse and typecheck it, if that works we can use it.
                CExpr expr = null;
                try {
                    // A parse failure leaves expr null, which the usability test below rejects,
                    // and the error is reported there.
                    expr = exprCtxt.parse(f);
                } catch (ExprException ex) {
                    Msg.debug("index expr not useable: ", f);
                }
                
                boolean useExpr = isExpressionUsableAsIndexField(expr);
                
                // The error is recorded, and the constructor then continues to the next steps.
                errors.errorIfTrue(!useExpr, f, "The expression \"{0}\" is not useable in an index", f);

                // A primary index may only use table fields; use the table field's position when found.
                int fieldIdx = -1;
                // The entry is looked up as a table field; if that throws TupleException, a
                // "cannot contain expressions" error is recorded. When the field is found, its
                // table position seeds the mangled name.
                if (isPrimary()) {
                    try {
                        Field tbField = tableSchema.getField(LocatedString.unwrap(f));
                        if (tbField != null) {
                            fieldIdx = tbField.getIndex();
                        }
                    } catch (TupleException e) {
                        errors.error(f, Msg.format("A primary index cannot contain expressions: \"{0}\"", f));
                    }
                }
                
                try {
                    if (expr != null) {
                        // The seed is the table position when one was found; otherwise it is the
                        // number of expression fields added so far. For example, the second
                        // expression of a secondary index gets seed 1.
                        int proposedIndexSeed = fieldIdx != -1 ? fieldIdx : exprHiddenFields.size();
                        String mangledName = CGUtil.generateMangledName(expr, number, proposedIndexSeed);
    
                        exprHiddenFields.add(Pair.create(expr, mangledName));
    
                        // We only get to this point if the simple-field and hidden field tests were false
                        indexFields.add(expr.getType().toField(mangledName));
                    }
                } catch (ApplicationValidationException e) {
                    errors.error(e);
                }
            } catch (TupleException e) {
                errors.error(f, e.getMessage(), e);
            }
        }

        // The key schema has no name and holds one field for each entry that was handled without
        // error.
        keySchema = new Schema(null, indexFields);
    }
    /**
     * Shares the tuple item, expression context, field texts and key schema with the source, and
     * copies the expression-to-name pairs into its own list. The copy is always visible.
     */
    private IndexImplWithExprs(IndexImplWithExprs that, int number) {
        super(number, that.getType(), that.getLocation(), true);
        this.exprHiddenFields.addAll(that.exprHiddenFields);
        tupleItem = that.tupleItem;
        keySchema = that.getKeySchema();
        fields = that.fields;
        exprCtxt = that.exprCtxt;
    }
    
    /**
     * Keeps the same instance when the number is unchanged, so callers can renumber without making
     * a copy.
     */
    public IndexImplWithExprs withNumber(int n) {
        if (n == getNumber()) return this;
        return new IndexImplWithExprs(this, n);
    }

    public Schema getKeySchema() { return keySchema; }
    
    @Override
    public String getOriginalField(int keySchemaFieldIndex) {
        // Key position i maps to the i-th text the user wrote, so the text comes back as entered
        // rather than as a mangled name.
        return LocatedString.unwrap(fields.get(keySchemaFieldIndex));
    }

    /**
     * Return a TargetedSimpleExpr that assigns the given value to the given key field.
     */
    public TargetedSimpleExpr createNamedExpr(LocatedString key, LocatedString value, ExprContext ctxt) throws ExprException {
        // A key that is not a simple name is parsed in this index's context and replaced by the
        // mangled name of the equivalent expression. The value is parsed in the caller's context.
        if (!isSimpleField(key)) {
            ExprContext exprCtxt = getExprContext();
            CExpr myExpr = exprCtxt.parse(key);
            LocatedString newKey = LocatedString.wrap(getMangledName(myExpr), key);
            if (newKey == null) 
                throw new ExprException(key, Msg.format("Could not find key field {0}", key));
            key = newKey;
        }
        CExpr expr = ctxt.parse(value);
        return expr.createNamedSimpleExpr(key);
    }

    /**
     * A parse error in a non-simple key propagates as ExprException. If no expression of this
     * index is equivalent, the result is null, and the base class then compares the mangled name
     * with the key field at that position.
     */
    @Override
    public Field findMatchingIndexField(LocatedString locKey, int indexKeyPosition) throws ExprException {
        // First try to make a mangledname!
        if (!isSimpleField(locKey)) {
            // We need to use an expression...
            // Try to parse and typecheck it, if that works we can use it.
            ExprContext exprCtxt = getExprContext();
            CExpr expr = exprCtxt.parse(locKey);
            // Now search our hidden field list for an exprEquivalent expression
            String mangledName = getMangledName(expr);
            if (mangledName == null)
                return null;
            locKey = LocatedString.wrap(mangledName, locKey);
        }
        return super.findMatchingIndexField(locKey, indexKeyPosition);
    }

    /**
     * Adds each expression field unless the list already has a field with the same mangled name,
     * so indexes that share a name add it only once.
     */
    public void addHiddenFields(List<Field> hiddenFields) {
        super.addHiddenFields(hiddenFields);
        
        for (Pair<CExpr, String> entry : exprHiddenFields) {
            CExpr expr = entry.getFirst();
            String mangledName = entry.getSecond();

            boolean fieldAlreadyExists = false;
            for (Field field : hiddenFields) {
                if (field.getName().equals(mangledName)) {
                    fieldAlreadyExists = true;
                    break;
                }
            }
            if (!fieldAlreadyExists) {
                Field f = expr.getType().createField(mangledName);
                hiddenFields.add(f);
            }
        }
    }

    /**
     * Generates code in m that copies the incoming tuple's values (argument 0) onto the tuple
     * handle of ti, or of this index's own tuple item when ti is null. It then computes each key
     * expression and stores the result in its hidden field.
     */
    public void genFillHiddenFields(MethodDecl m, DataClassGen dcb, Schema hiddenSchema, GenerationContext genCtxt, TupleItem ti)
    {
        // Nothing is generated when the index has no expression fields.
        if (!exprHiddenFields.isEmpty()) {
            // Assumes the 0th param to the methodDecl is the incoming tuple.
            VarDecl rowCast = dcb.cast(m, m.getArg(0));
            CLValue[] visibleValues = dcb.getValues(rowCast);
            
            ////////////////////////////////
            // Define the tupleItem's handle as pointing to these fields

            if (ti == null) ti = tupleItem;
            for (int index = 0; index < hiddenSchema.getFieldCount(); ++index) {
                String name = hiddenSchema.getField(index).getName();
                // Relies on the values from getValues lining up, position by position, with the
                // fields of hiddenSchema.
                CLValue visibleValue = visibleValues[index]; 
                TupleHandle tupleHandle = ti.getTupleHandle();
                genCtxt.defineField(tupleHandle, name, visibleValue);
            }
            
            for (Pair<CExpr, String> entry : exprHiddenFields) {
                CExpr myExpr = entry.getFirst();
                String mangledName = entry.getSecond();
                // When a different tuple item is supplied, the expression text is parsed again in
                // a context bound to that item, so its field references resolve to ti's handle
                // instead of this index's. A parse failure becomes an IllegalArgumentException.
                if (ti != tupleItem) {
                    ExprContext otherCtxt = copyExprContext(exprCtxt, ti);
                    try {
                        myExpr = otherCtxt.parse(myExpr.getStringRep());
                    } catch (ExprException e) {
                        throw new IllegalArgumentException("Bad expession " + myExpr);
                    }
                }
                CValue value = myExpr.calculate(genCtxt);
                // The value goes into the hidden field found by its mangled name, not by its
                // position in exprHiddenFields.
                int fieldIndex = hiddenSchema.getFieldIndex(mangledName);
                dcb.assignValue(genCtxt, fieldIndex, rowCast, value);
            }
        }
    }

    /**
     * By default, the aggregate expression's own inner field reference is used.
     * If the aggregate's expression is equivalent to a key-field expression of this index,
     * the aggregate runs over the corresponding hidden tuple field instead.
     */
    @Override
    public TupleFieldRef getInnerFieldReference(AggregateExpr expr, TupleHandle predHandle) throws ExprException
    {
        // The aggregate's text is parsed again in this index's context. If it matches a key
        // expression, the aggregate reads the precomputed hidden field from predHandle, typed as
        // the expression.
        ExprContext exprCtxt = getExprContext();
        CExpr myExpr = exprCtxt.parse(expr.getStringRep());
        String mangledName = getMangledName(myExpr);
        if (mangledName != null) {
            return new TupleFieldRef(myExpr.getType(), predHandle, mangledName);
        } else 
            return expr.getInnerFieldReference();
    }

    /**
     * An expression is usable only if it parsed and reads at least one field through this index's
     * tuple item. For example, "a+1" qualifies, while "1+2", which has no functional inputs, does
     * not.
     */
    private boolean isExpressionUsableAsIndexField(CExpr expr) 
    {
        if (expr == null)
            return false;
        // Check to see if the input tuple is used in this expression.
        Set<TupleFieldRef> fieldReferences = expr.getFunctionalInputs();
        if (fieldReferences == null || fieldReferences.isEmpty())
            return false;
        for (TupleFieldRef fieldReference : fieldReferences) {
            if (fieldReference.getTupleHandle().equals(tupleItem.getTupleHandle())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Linear scan that returns the mangled name of the first stored expression equivalent to expr,
     * or null.
     */
    private String getMangledName(CExpr expr)
    {
        for (Pair<CExpr, String> exprField: exprHiddenFields)
            if (exprField.getFirst().isExprEquivalent(expr))
                return exprField.getSecond();
        return null;
    }

    // Simple fields are composed of only alphanumeric characters and underscores
    public static boolean isSimpleField(LocatedString field) {
        String f = LocatedString.unwrap(field);
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_')) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Renames each order element to the key field it matches, so expression elements refer to
     * their mangled fields; options and direction stay as they are. An element with no match keeps
     * its name, and a parse error propagates.
     */
    public OrderDefinition transformOrder(OrderDefinition order) throws ExprException {
        OrderElement elements[] = new OrderElement[order.getElements().length];
        for (int i=0; i < elements.length; i++) {
            OrderElement element = order.getElements()[i];
            String fieldName    = element.getField();
            Field field = findMatchingIndexField(LocatedString.wrap(fieldName));
            elements[i] = new OrderElement( field == null ? fieldName : field.getName(), element.getOptions(), element.getDirection());
        }
        
        return new OrderDefinition(elements);
    }

    /**
     * Generates Arrays.asList(new String[]{...}) over the original text of each key position, in
     * key order.
     */
    @Override
    public Expr createIndexFieldArray() {
        int fieldCount = getKeySchema().getFieldCount();
        Expr[] origNames = new Expr[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            String origName = getOriginalField(i);
            origNames[i] = literal(origName);
        }
        return new StaticMethodCall(Arrays.class, "asList", new NewArray(String[].class, origNames));
    }
    
    private ExprContext getExprContext() {
        return exprCtxt;
    }
    
    /**
     * Without a source context, the new context starts from the builtin typecheck environment.
     * Otherwise it copies the source context and its constants. In both cases "current", and the
     * table's name when the schema has one, refer to ti.
     */
    private static ExprContext copyExprContext(ExprContext source, TupleItem ti) {
        ExprContext other;
        if (source == null) {
            other = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        } else {
            other = new ExprContext(source);
            other.copyConstants(source);
        }
        
        other.addFieldReferences("current", ti);
        
        String tableName = ti.getSchema().getName();
        if (tableName != null) {
            other.addFieldReferences(tableName, ti);
        }
        
        return other;
    }
}
