/*
 * Refers to one named field of the tuple behind a TupleHandle, along with the field's type. During
 * code generation it dereferences the field through the generation context and coerces the result
 * to its own type. Equality and hashing use only the handle and field name, not the type or
 * location. The rewrite methods move the reference to another handle, turn it into a member access
 * on a new expression, or remap it to a mangled field in a stream's schema. bindSingle resolves it
 * against the tuple expressions an ExprContext holds for its handle.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppUtil;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A reference to a named field of the tuple identified by a {@link TupleHandle}.
 */
public class TupleFieldRef extends CExpr {

    /**
     * Compared by identity in substitute and the rewrite methods, and through equals in equals.
     */
    private final TupleHandle handle;

    private final String fieldName;

    /**
     * Constructors without a location use Location.NOWHERE.
     */
    public TupleFieldRef(TupleHandle handle, Schema.Field field) {
        this(Location.NOWHERE, handle, field);
    }

    public TupleFieldRef(CType type, TupleHandle handle, String name) {
        this(Location.NOWHERE, type, handle, name);
    }

    /**
     * The type is derived from the schema field with CUtil.toCType, and the name is the field's
     * name.
     */
    public TupleFieldRef(Location loc, TupleHandle handle, Schema.Field field) {
        this(loc, CUtil.toCType(field), handle, field.getName());
    }
    
    @Override
    public Set<TupleFieldRef> getFunctionalInputs() {
        // A field reference is its own single functional input; a new set is built on each call.
        Set<TupleFieldRef> ret = new HashSet<TupleFieldRef>(); 
        ret.add(this);
        return ret;
    }
    
    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
    
    @Override
    public boolean isStaticallyEvaluatable() {
        // The value depends on the current tuple, so it can't be evaluated statically even though
        // it is purely functional.
        return false;
    }

    public TupleFieldRef(Location loc, CType type, TupleHandle handle, String name) {
        super(loc, type);
        this.handle = handle;
        this.fieldName = name;
    }

    public TupleFieldRef(TupleItem tupleItem, String name) throws TupleException {
        // Looks the field up by name in the item's schema; a TupleException from getField reaches
        // the caller.
        this(tupleItem.getTupleHandle(), tupleItem.getSchema().getField(name));
    }

    public String getFieldName() {
        return fieldName;
    }
    
    @Override
    public LocatedString getName() {
        return LocatedString.wrap(fieldName, getLocation());
    }

    public TupleHandle getTupleHandle() {
        return handle;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // The context resolves the field for this handle; a value whose type Coercer cannot
        // convert to the declared type raises IllegalStateException.
        CValue val = genCtxt.dereferenceField(handle, getFieldName(), getType());
        if (!Coercer.canCoerce(val.getType(), getType())) {
           throw new IllegalStateException(Msg.format("Dereferenced field \"{0}\" of type {1} but got type {2}",
                 getFieldName(), getType(), val.getType()));
        }
        // Even a compatible value is converted, so the result always carries this reference's
        // declared type.
        return getType().coerceFrom(val);
    }

    @Override
    protected String getStringRepImpl() {
        return ExprUtil.handleExoticIdentifier(getFieldName());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof TupleFieldRef) {
            TupleFieldRef r = (TupleFieldRef) o;
            // Type and location are ignored: two references with the same handle and field name
            // are equal even if their declared types differ.
            return handle.equals(r.handle) && getFieldName().equals(r.getFieldName());
        }
        else 
            return false;
    }
    
    @Override
    public int hashCode() {
      // Cached with a separate flag, so a computed 0 is not recomputed; it combines the same two
      // parts that equals compares, which keeps the two consistent.
      if (computed) {
        return hashVal;
      }
      computed = true;
      return hashVal = handle.hashCode() ^ getFieldName().hashCode();
    }    

    @Override
    public boolean exprEquals(TypedExpr o) {
        // Uses plain equals, so unlike the base TypedExpr version it ignores the type.
        return equals(o);
    }

    private int hashVal = 0;
    private boolean computed = false;
    /** Same as {@link #hashCode()}. */
    @Override
    public int exprHashCode() {
      return hashCode();
    }

    @Override
    public TupleFieldRef getInnerFieldReference() {
        return this;
    }
    
    @Override
    public AggregateExpr substitute(TupleHandle handle,
    		Map<String, AggregateExpr> substitutes) throws ExprException {
    	// The handle must be the same object, and the map is keyed by the bare field name taken
    	// from the located name.
    	if (this.getTupleHandle() == handle && 
    			substitutes.containsKey(Loc.unwrap((Loc) this.getName()))) {
    		AggregateExpr ret=substitutes.get(Loc.unwrap((Loc) this.getName()));
    		// If this reference was printed in parentheses and the replacement would not be, the
    		// replacement's own text and flag are changed to parenthesized, so the surrounding
    		// string form keeps its grouping.
    		if (this.needsParens() && !ret.needsParens()) {
    			ret.setStringRep("("+ret.getStringRep()+")");
    			ret.setNeedsParens(true);
    		}
    		return ret;
    	}
		else return super.substitute(handle, substitutes);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        assert children.isEmpty();
        // A field reference has no children, so the copy is this same instance.
        return this;
    }
    
    @Override
    public AggregateExpr rewrite(
            TupleHandle origTupleHandle,
            TupleHandle newTupleHandle,
            Map<String,String>fieldNameMap){
        TupleFieldRef ref = this;
        // Only references to origTupleHandle, matched by identity, change; all others come back
        // unchanged.
        if (this.getTupleHandle() == origTupleHandle) {
            // An empty map moves the field to the new handle under the same name; a non-empty map
            // moves only fields it lists and renames them, e.g. {a->b} turns a into b on
            // newTupleHandle, while field c stays on the original handle.
            if (Util.isEmpty(fieldNameMap)) {
                ref = new TupleFieldRef(ref.getType(),
                        newTupleHandle,
                        ref.getFieldName());
            } else {
                String mappedFieldName = Util.get(fieldNameMap, 
                        ref.getFieldName());
                if (mappedFieldName != null) {
                    ref = new TupleFieldRef(ref.getType(),
                            newTupleHandle, mappedFieldName);
                }
            }
            Msg.debug2("New handle for {0}, old one was {1}", 
                    ref.getTupleHandle(), origTupleHandle);
        }
        return ref;
    }

    @Override
    public AggregateExpr rewrite(TupleHandle origTupleHandle,
            AggregateExpr newExpr) {
        if (this.getTupleHandle() == origTupleHandle) {
            // A reference on the old handle becomes a member access on newExpr named after this
            // field, at this reference's location.
            AggregateExpr substExpr = new BoundMemberReference(this.getLocation(), newExpr, 
                    new LocatedString(this.getFieldName(), this.getLocation()));
            Msg.debug2("New expr {0}, old one was {1}", 
                    substExpr, 
                    origTupleHandle);
            return substExpr;
        } else return this;       
    }

    @Override
    public AggregateExpr rewrite(Stream stream,
            Map<TupleHandle, String> tupleHandleToStreamName) throws TypecheckException {
       TupleFieldRef ref = this;
       // A handle missing from the map has no stream name, and the reference is returned
       // unchanged.
       String streamName = 
          tupleHandleToStreamName.get(this.getTupleHandle());
       if (streamName != null) {
          // The stream's schema holds the field under a name mangled from stream and field name;
          // the new reference uses the stream's own handle and that schema field, so its type
          // comes from the stream.
          String mangledFieldName = 
             AppUtil.mangleFieldName(streamName, this.getFieldName());
          // A missing mangled field is reported before getField is tried, and a TupleException
          // from getField is also wrapped as a TypecheckException.
          if (!stream.getSchema().hasField(mangledFieldName)) {
             throw new TypecheckException(this, 
                   Msg.format("Stream {0} is not accessible", streamName, this.getFieldName()));
          }
          Schema.Field field;
          try {
              field = stream.getSchema().getField(mangledFieldName);
          } catch (TupleException e) {
              throw new TypecheckException(e);
          }
          ref = new TupleFieldRef(stream.getTupleHandle(), field);
       } else {
          Msg.debug("Did not rewrite TupleFieldRef " + this);
          Msg.debug2("because the streamName was null");          
       }
       return ref;
    }
    
    @Override
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        // Tries the context's tuple expressions for this handle in the order given; the first one
        // holding a variable with this field name wins.
        List<CTupleExpr> options = ctxt.getTupleExprs(handle);
        for (CTupleExpr tuple : options) {
            if (tuple.hasVariable(fieldName)) {
                return BoundMemberReference.validateAndCreate(tuple, LocatedString.wrap(fieldName, getLocation()));
            }
        }
        // Reached when no candidate matches, including when the list is empty.
        throw new ExprException(getLocation(), MessageFormat.format("Unable to find variable {0}", fieldName));
    }
}
