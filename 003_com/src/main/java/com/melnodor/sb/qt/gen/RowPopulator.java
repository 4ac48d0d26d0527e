package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.List;

/**
 * A class used to cut out the overhead associated with typechecking,
 * type coercion, and expression calculation associated with updating rows.
 * <p>
 * Certain operations allow the user to provide expressions and the system
 * then coerces the results of the expressions into the field to be assigned to.
 * </p>
 * 
 */
public class RowPopulator {
    /** the schema to which the ordinals refer */
    private final Schema schema; 
    /** the row's dataclass that is to be used to set the fields */
    private final DataClassGen rowDataClass;
    /** the ordinals of the table's field that have expressions associated with. */
    private final int[] indexes;
    /** the expressions that are to be evaluated */
    private final TargetedSimpleExpr[] exprs;
  
    /** a hash code to this to be used for memoizing this object */
    private String hash;
  
    /**
     * Construct an expression along with a schema to populate this expressions
     * result into.
     *
     * @param tc the table for which the row is being generated
     * @param visibleExprs expressions to set the non-metadata fields
     * @param metadataExprs expressions to set the metadata fields
     */
    public RowPopulator(
        TableConsumerGen tc,
        List<TargetedSimpleExpr> visibleExprs,
        List<TargetedSimpleExpr> metadataExprs) {
    // exprs and indexes are parallel arrays, with visible expressions first and meta-data
    // expressions after them.
    int length = visibleExprs.size() + metadataExprs.size();
    this.rowDataClass = tc.getRowDataClass();
    this.exprs = new TargetedSimpleExpr[length];
    this.indexes = new int[length];
    // Ordinals refer to the hidden schema, which also holds the meta-data fields.
    this.schema = tc.getPlannableTable().getHiddenSchema();
    
    int index = 0;
    index = doProcessExprs(visibleExprs, index, false);
    doProcessExprs(metadataExprs, index, true);
    }
  
    /*
     * Resolves the field index of each expression, coercing it to the field's
     * type where needed, starting at the given index.
     * @return the next free index
     */
    private final int doProcessExprs(List<TargetedSimpleExpr> exprs,
        int index, boolean needAlias) {
        for (TargetedSimpleExpr expr : exprs) {
            String name = expr.getNameString();
            // Meta-data expressions are named by alias and are mapped to the real field name
            // before lookup.
            this.indexes[index] = schema.getFieldIndex(
                needAlias ? MetaDataEntry.getFieldNameForAlias(expr.getNameString()) : name);
            // An unknown field fails at construction. For meta data, the message shows the alias.
            if (this.indexes[index] < 0) {
                throw new IllegalArgumentException(Msg.format("No field named {0}", name));
            }
            Schema.Field field = schema.getField(this.indexes[index]);
            CType fieldType = CUtil.toCType(field);
            // Expressions already of the field's type are kept as they are. Others are coerced and
            // renamed to the field's name.
            this.exprs[index] =
                expr.getType().equals(fieldType)
                ? expr
                : Coercer.coerce(expr, fieldType).
                        createNamedSimpleExpr(field.getName());
            index++;
        }
        return index;
    }
  
    /**
     * Obtain an object that can be used in hashing and equals method calls.
     * in {@link TableConsumerGen} to memoize this objects.
     * @return a string representation that will be the same as long as the
     *  application of this object provides the same results.
     */
    public String stringHash() {
        // The hash is computed once. The fields it reads are final, so it never goes stale.
        if (hash == null) {
            hash =
                "SCHEMA: " + this.schema.toHumanString() +
                ", DCB: " + this.rowDataClass.getKey() +
                ", INDICES: " + Arrays.hashCode(this.indexes) +
                ", EXPRS: " + ExprUtil.toString(this.exprs);
        }
        return this.hash;
    }
  
    /**
     * @return the row's data class code generator.
     */
    public DataClassGen getRowDataClass() {
        return this.rowDataClass;
    }
  
  
    /**
     * Populate a row's fields by evaluating the internal expressions in the
     * specified {@link GenerationContext} and assigning resulting values to
     * the fields on the |object|.
     *
     * @param env the generation context used to calculate expression values
     * @param object [Expr] the {@link CG.Expr} handle to the instance of the
     *  {@link TableConsumerGen} dataclass.
     * @return the array of {@link CValue}s for each of the fields.<br>
     *  note: the {@link CValue} array is of length corresponding to the
     *  hidden schema's field count.  Only those indices corresponding
     *  to this object's construction will have non-null entries in them;
     *  others will be null.
     */
    public CValue[] populate(GenerationContext env,  CG.Expr object) {
  
        // The result is indexed by hidden schema ordinal, and fields without expressions stay
        // null.
        CValue[] ret = new CValue[this.schema.getFieldCount()];
        for (int i = 0;i < this.exprs.length;++i) {
            int index = this.indexes[i];
            CValue value = this.exprs[i].calculate(env);
            ret[index] = value;
            this.rowDataClass.assignValue(env, index, object, value);
        }
        return ret;
    }
  
  
    /**
     * Populate a row's fields assigning the specified key fields and evaluating
     * expressions as needed for the rest.
     *
     * @param env the generation context used to calculate expression values
     * @param object [Expr] the {@link CG.Expr} handle to the instance of the dataclass.
     * @param keyFields the list of field values to assign.
     * @return the array of {@link CValue}s for each of the fields.<br>
     *  note: the {@link CValue} array is of length corresponding to the
     *  hidden schema's field count.  Only those indices corresponding
     *  to this object's construction will have non-null entries in them;
     *  others will be null.
     */
    public CValue[] populateWithPreComputedKey(
        GenerationContext env, CG.Expr object, CValue[] keyFields)
    {
        CValue[] ret = new CValue[this.schema.getFieldCount()];
        for (int i = 0 ;i < this.exprs.length;++i) {
            int index = this.indexes[i];
            // A precomputed key value takes precedence, and its expression is then never
            // evaluated. keyFields is indexed by hidden schema ordinal, so it must be as long as
            // the largest index used.
            CValue value = (keyFields[index] == null) ?
                this.exprs[i].calculate(env) :
                keyFields[index];
            ret[index] = value;
            this.rowDataClass.assignValue(env, index, object, value);
        }

        return ret;
    }
  
}
