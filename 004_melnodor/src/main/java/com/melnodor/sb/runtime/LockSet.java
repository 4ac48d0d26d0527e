/*
 * Data item describing a lock set keyed by a schema. It is built either from parsed IR, where the
 * key schema reference is resolved and a failure is reported to the error collector, or directly
 * with a given schema. Its single data schema is the key schema, and typecheckAgainstKeySchema
 * checks key expressions against it field by field.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.parameters.LockSetDataParamsIr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

public class LockSet extends DataImpl {
    private final Schema keySchema;

    public LockSet(App ownerApp, DataConstructIr lockSet,
            SchemaUtil.SchemaProvider useSchemas, TypecheckErrors collector) {
        super(ownerApp, lockSet);
        // Resolution errors go to the collector instead of being thrown, so construction finishes
        // even when the schema is undefined.
        keySchema = getDataParams().keySchemaRef().resolveSchema(useSchemas, collector);
        // keySchema stays null in this case, and an error is recorded on the schema reference.
        if (keySchema == null) {
            collector.error(new StreamBaseException(
                    getDataParams().keySchemaRef(),
                    Msg.format(Messages.getString("App.LockSet.UndefinedSchemaException"),
                            getDataParams().keySchemaRef().stringRep())));
        }
    }
    
    public LockSet(App ownerApp, LocatedString name, Schema schema) throws StreamBaseException {
        super(ownerApp, name, "lockset");
        this.keySchema = schema;
    }

    public Schema getKeySchema() {
        return keySchema;
    }

    @Override
    public Schema[] getDataSchemas() {
        return new Schema [] { getKeySchema() };
    }

    public void typecheckAgainstKeySchema(CExprList keyExprs, TypecheckErrors collector) {
        // A count mismatch is reported once, and checking then goes on; for example, three
        // expressions against a two-field schema give this error and then type checks of the first
        // two.
        collector.errorIfTrue(keyExprs.size() != keySchema.getFieldCount(), keyExprs,
                "Key expressions contain {0} fields instead of the expected {1}",
                keyExprs.size(), keySchema.getFieldCount());

        // The loop stops at the shorter of the two lengths, so it never indexes past either list.
        for (int i = 0; i < keyExprs.size() && i < keySchema.getFieldCount(); ++i) {
            // Null expressions are skipped without a type error.
            if (keyExprs.get(i) != null) {
                CType actualKeyType = (keyExprs.get(i)).getType();
                CType keySchemaType = CUtil.toCType(keySchema.getField(i));
                // The expression's type must be assignable to the field's type, not identical to
                // it.
                collector.errorIfTrue(!(keySchemaType.canAssignFrom(actualKeyType)),
                            keyExprs.get(i),
                            "Key expression #{0} is of type {1} rather than the expected type {2}",
                            i, actualKeyType, keySchemaType);
            }
        }
    }


    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O context) throws E {
        visitor.visitLockSet(this, context);
    }


    @Override
    public String describeType() {
        return "lock set";
    }


    public LockSetDataParamsIr getDataParams() {
        // The cast holds only when the item was built from IR with lock set parameters.
        return (LockSetDataParamsIr) super.getDataParams();
    }
}
