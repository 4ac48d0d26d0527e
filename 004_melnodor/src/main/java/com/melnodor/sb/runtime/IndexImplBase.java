/*
 * Abstract base for table indexes that holds an index's number, type, visibility and source
 * location, and derives ordering, equality, printing and key-field lookup from the key schema that
 * each subclass supplies through getKeySchema. Number 0 marks the primary index. Name lookup goes
 * through the two-argument findMatchingIndexField, so a subclass that overrides it also changes
 * the scanning version and transformOrder. The hidden-field, inner-field-reference and
 * index-field-array hooks do nothing here, and subclasses with computed key fields fill them in.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.List;

public abstract class IndexImplBase implements TableIndex {

    protected final int number;
    protected final IndexType type;
    protected final boolean visible;
    protected final LocatedItem loc;
    
    public IndexImplBase(int number, IndexType type, LocatedItem loc, boolean visible) {
        this.number = number;
        this.type = type;
        this.loc = loc;
        this.visible = visible;
    }
    
    
    public IndexType getType() { return type; }
    public int getNumber() { return number; }
    

    public boolean isPrimary() {
        return getNumber() == 0;
    }
    
    
    /**
     * Only a BTREE index gives an ordering: ascending over all key fields, tagged "metadata" when
     * this is a metadata index. HASH and NONE return OrderDefinition.NONE.
     */
    public OrderDefinition getOrder() {
        if (getType() == IndexType.BTREE) {
            return new OrderDefinition(getKeySchema(), Direction.ASCENDING, 
                                       isMetaDataIndex() ? "metadata" : "");
        }
        return OrderDefinition.NONE;
    }
    
    /**
     * Identity by default, because plain key fields already carry the names that the order refers
     * to.
     */
    public OrderDefinition transformOrder(OrderDefinition order) throws ExprException {
        return order;
    }
    
    public Schema getGenKeySchema() { return getKeySchema(); }

    /**
     * For a btree index keyed on fields a and b this gives "Index(btree a,b)", since
     * IndexType.toString returns the short description.
     */
    public String toString()
    {
        String type = getType().toString();
        Schema keySchema = getKeySchema();
        int keySchemaFieldCount = keySchema.getFieldCount();
        String fields[] = new String[keySchemaFieldCount];
        for (int i = 0; i < keySchemaFieldCount; ++i) {
            fields[i] = keySchema.getField(i).getName();
        }
        return "Index(" + type + ' ' + Util.join(",", Arrays.asList(fields)) + ')';
    }

    public boolean isVisible() { return visible; }

    public Location getLocation() { return loc.getLocation(); }

    @Override
    public boolean equals(Object other) {
        // Two indexes are equal when they have the same type and the same key fields, as sameAs
        // checks, and also the same number. Any TableIndex implementation can compare equal.
        if (!(other instanceof TableIndex)) return false;
        TableIndex o = (TableIndex)other;
        return sameAs(o) && number == o.getNumber();
    }

    @Override
    public int hashCode() {
        return getKeySchema().hashCode() + 17 * number + 19 * type.ordinal();
    }

    /**
     * Ignores the index number, so the primary and a secondary index over the same fields count as
     * the same. It is final, so subclasses cannot change this test.
     */
    public final boolean sameAs(TableIndex other) {
        if (this == other) return true;
        if (getType() != other.getType()) return false;
        if (!getKeySchema().sameFieldsAs(other.getKeySchema())) return false;
        return true;
    }

    public boolean isMetaDataIndex() {
        return false;
    }
    
    
    /**
     * Tries each key position in order and returns the first field that matches, or null. The loop
     * stays within the field count, so the out-of-range exception in the overload never fires from
     * here.
     */
    public Field findMatchingIndexField(LocatedString locKey) throws ExprException {
        // By default, we just try to find a matching field name
        Field field;
        for (int i = 0; i < getKeySchema().getFieldCount(); i++)
            if ((field = findMatchingIndexField(locKey, i)) != null)
                return field;
        return null;
    }
    
    /**
     * A position past the last key field throws instead of returning null. Otherwise the key text
     * must pass the metadata qualifier check, and its last path component must equal the field
     * name after one surrounding #"..." quote is removed. For example, a field named #"x" matches
     * the key "x".
     */
    public Field findMatchingIndexField(LocatedString locKey, int indexKeyPosition) throws ExprException {
        Field field;
        Schema keySchema = getKeySchema();
        if(keySchema.getFieldCount() > indexKeyPosition) {
            Path p = new Path(Loc.unwrap(locKey));
            field = getKeySchema().getField(indexKeyPosition);
            boolean fullyMatched = qualifierMatchesIndex(p);
            if( fullyMatched ) {
                String toMatch = field.getName();
                if ( toMatch.startsWith("#\"") && toMatch.endsWith("\"") ) {
                    toMatch = toMatch.substring(2, toMatch.length() - 1);
                }
                fullyMatched = toMatch.equals(p.getLastComponent());
            }
            return fullyMatched ? field : null;
        } else 
            throw new ExprException(locKey, "Index-field with name "+locKey.getString()+" " +
                                            "does not exist");
    }
    
    /**
     * Any other first component is accepted, so unqualified and table-qualified names match every
     * index.
     */
    private boolean qualifierMatchesIndex(Path p) {
        // a name qualified with "metadata" only refers to a metadata index
        if (p.getFirstComponent().equals("metadata"))
            return isMetaDataIndex();
        else
            return true;
    }
    
    
    /** by default, we have no hidden fields */
    public void addHiddenFields(List<Field> hiddenFields) {
        // Empty.
    }

    public void genFillHiddenFields(MethodDecl m,  DataClassGen dbc, Schema hiddenSchema, GenerationContext genCtxt, TupleItem currentVar) {
        // Empty.
    }
    
    public TupleFieldRef getInnerFieldReference(AggregateExpr expr, TupleHandle predHandle) throws ExprException {
        // Default version just uses the aggregate's own inner field reference.
        return expr.getInnerFieldReference();
    }

    /**
     * Returns the key field's schema name at that position. Subclasses whose key fields get
     * generated names return the text the user wrote instead.
     */
    public String getOriginalField(int keySchemaFieldIndex) {
        return getKeySchema().getField(keySchemaFieldIndex).getName();
    }

    /**
     * Returns a null code expression, so generated code receives null when there is no list of
     * original field names.
     */
    public Expr createIndexFieldArray() {
        // Nothing extra is dependent on the schema.
        return CG.Null;
    }
}
