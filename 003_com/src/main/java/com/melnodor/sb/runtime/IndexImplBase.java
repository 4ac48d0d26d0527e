/*
 * Supplies the behaviour shared by table indexes whose key schema comes from a subclass's
 * getKeySchema. That behaviour covers identity by number, type and key fields, a sort order for
 * BTREE indexes, and lookup of a named key field. findMatchingIndexField first checks an optional
 * metadata qualifier and then compares the last path component with a key field name, ignoring a
 * #"..." quote wrapper. The hooks addHiddenFields, genFillHiddenFields, transformOrder and
 * createIndexFieldArray do nothing or return their input here, so subclasses with derived key
 * fields override them.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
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

/** This is the base class for all index implementations.
 * Subclasses must still provide:
 *   getKeySchema
 */
public abstract class IndexImplBase implements TableIndex {
    /** The number of this index */
    protected final int number;
    /** The type of this index */
    protected final IndexType type;
    /** Is this (explicitly asked for) index visible */
    protected final boolean visible;
    /**
     * Source of the location that getLocation reports; the location is read from it on each call.
     */
    protected final LocatedItem loc;

    /** Create a new index.
     *  @param number the number of this index; 0 is the primary index
     *  @param type the IndexType
     *  @param loc location of the index definition
     *  @param visible whether the index is visible
     */
    public IndexImplBase(int number, IndexType type, LocatedItem loc, boolean visible) {
        this.number = number;        
        this.type = type;
        this.loc = loc;
        this.visible = visible;
    }
    
    //
    // Methods that pertain to every index, regardless of which index-implementation is provided
    // 
    public IndexType getType() { return type; }
    public int getNumber() { return number; }
    /**
     * Index number 0 is the primary index, so the answer depends only on the number, not on type
     * or fields.
     */
    public boolean isPrimary() { return getNumber() == 0; }
    public OrderDefinition getOrder() {
        // Only BTREE indexes have a defined order: ascending over the whole key schema, tagged
        // "metadata" for metadata indexes and with an empty tag otherwise. Every other type
        // reports OrderDefinition.NONE.
        if (getType() == IndexType.BTREE) {
            return new OrderDefinition(getKeySchema(), Direction.ASCENDING, isMetaDataIndex()?"metadata":"");
        }
        return OrderDefinition.NONE;
    }
    public OrderDefinition transformOrder(OrderDefinition order) throws ExprException {
        // Returns the order unchanged, since plain key fields already carry the names used in an
        // order; subclasses that rename key fields override this.
        return order;
    }
    public Schema getGenKeySchema() { return getKeySchema(); }
    
    public String toString() {
        String type = getType().toString();
        Schema keySchema = getKeySchema();
        int keySchemaFieldCount = keySchema.getFieldCount();
        String fields[] = new String[keySchemaFieldCount]; 
        for (int i = 0; i < keySchemaFieldCount; i++) 
            fields[i] = keySchema.getField(i).getName();
        // For a key with fields a and b this yields Index(<type> a,b), with field names joined by
        // commas.
        return "Index(" + type + ' ' + Util.join(",",Arrays.asList(fields)) + ')';
    }

    public boolean isVisible() { return visible; }
    public Location getLocation() { return loc.getLocation(); }

    public boolean equals(final Object other) {
        if (!(other instanceof TableIndex))
            return false;
        final TableIndex o = (TableIndex)other;
        // Equal when sameAs holds and the numbers agree; any TableIndex implementation can compare
        // equal, not only this class.
        return this.sameAs(o) && this.number == o.getNumber();
    }
    public int hashCode() {
        // Mixes the key schema hash with the number and the type's ordinal, weighted by 17 and 19
        // so that number and type contribute differently.
        return getKeySchema().hashCode() + 17*number + 19*(type.ordinal());
    }
    /**
     * Structural comparison that ignores number and visibility: the same object, or the same type
     * plus key fields accepted by sameFieldsAs. Final, so subclasses cannot change what counts as
     * the same index.
     */
    public final boolean sameAs(final TableIndex other) {
        if (this == other)
            return true;
        if (this.getType() != other.getType())
            return false;
        if (!this.getKeySchema().sameFieldsAs(other.getKeySchema()))
            return false;

        return true;
    }

    public boolean isMetaDataIndex() { return false; }

    public Schema.Field findMatchingIndexField (LocatedString locKey) throws ExprException {
        // Tries each key position in order and returns the first matching field, or null when none
        // matches; an empty key schema gives null without throwing.
        for (int i = 0; i < getKeySchema ().getFieldCount (); ++i)
        {
            Schema.Field field = findMatchingIndexField(locKey,i);
            if( field != null ) return field;
        }
        return null;
    }
    public Schema.Field findMatchingIndexField( LocatedString locKey, int schemaFieldIndex ) throws ExprException {
        Schema keySchema = getKeySchema ();
        // A position past the end of the key schema is an error, not a non-match.
        if( keySchema.getFieldCount () <= schemaFieldIndex ) {
            throw new ExprException(locKey,"Index-field with name " + locKey.getString() + " does not exist");
        }

        // The name is parsed as a Path so its first component can act as a qualifier and its last
        // component as the field name.
        Path p = new Path(Loc.unwrap(locKey));
        Schema.Field field = getKeySchema ().getField(schemaFieldIndex);

        boolean matches = qualifierMatchesIndex(p);

        if (matches) {
            String fieldName = field.getName(); 
            // Key field names written as #"name" are compared without the leading #" and the
            // trailing quote, so #"ab" matches ab.
            if (fieldName.startsWith("#\"") && fieldName.endsWith("\"")) {
                fieldName = fieldName.substring(2,fieldName.length()-1);
            }
            
            matches = fieldName.equals(p.getLastComponent());
        }

        return matches ? field : null;
    }

    private boolean qualifierMatchesIndex(Path p) {
        // A name qualified with metadata matches only in a metadata index; any other first
        // component is accepted here.
        if (p.getFirstComponent().equals("metadata")) {
            return isMetaDataIndex();
        }
        return true;
    }

    /**
     * Plain indexes contribute no hidden fields and leave the list unchanged.
     */
    public void addHiddenFields( List<Schema.Field> hiddenFields ) { }

    public void genFillHiddenFields(CG.MethodDecl m, DataClassGen dbc, Schema hiddenSchema, GenerationContext genCtxt, TupleItem ti)
    { }
    public TupleFieldRef getInnerFieldReference (AggregateExpr expr, TupleHandle predHandle) throws ExprException {
        return expr.getInnerFieldReference ();
    }
    public String getOriginalField (int keySchemaFieldIndex) {
        return getKeySchema ().getField(keySchemaFieldIndex).getName();
    }
    /**
     * CG.Null means no list of original field names is generated for this index.
     */
    public CG.Expr createIndexFieldArray () { return CG.Null; }
}
