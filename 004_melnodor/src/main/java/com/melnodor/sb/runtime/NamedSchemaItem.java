/*
 * Makes a top-level schema callable by name, as a constant function expression. Called with no
 * arguments, the function yields null. Called with arguments, it builds a tuple of the schema,
 * taking each field from the argument in the matching position. The function and the item both
 * record a use of the schema with a usage collector, so referring to the schema by name counts as
 * a use.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionExpr;
import com.melnodor.sb.expr.CNullValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.op.CIfOp;
import com.melnodor.sb.expr.op.CTupleOp;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An item that represents a schema at the top level of an app.  This lets users refer to the schema by name.
 */
public final class NamedSchemaItem extends ConstantNamedSchemaItem
{
    /**
     * The schema this item names; the function built in the constructor is derived from it.
     */
    final Schema schema;

    public NamedSchemaItem(App ownerApp, Schema schema, LocatedItem loc) throws StreamBaseException
    {
        // Without an owning app, a test typecheck environment supplies the expression context used
        // to build the function.
        super(ownerApp, LocatedString.wrap(schema.getName(), loc),
                makeFunctionForSchema(loc, ownerApp == null ? new ExprContext(TypecheckEnv.createTestTypecheckEnv()): ownerApp.newExprContext(), schema));
        this.schema = schema;
    }

    /** Creates a schema item without an owning app, using the given expression context */
    public NamedSchemaItem(Schema schema, LocatedString schemaName, ExprContext ctxt) throws StreamBaseException
    {
        super(null, schemaName, makeFunctionForSchema(schemaName, ctxt, schema));
        this.schema = schema;
    }

    /**
     * Builds the body "if metadata.argc == 0 then null else tuple(args...)" as a function typed
     * from the schema's fields to a tuple of that schema; for a schema with fields x and y, name()
     * gives null and name(1, 2) gives a tuple with x=1 and y=2.
     */
    @SuppressWarnings("unchecked")
    private static CExpr makeFunctionForSchema(LocatedItem loc, ExprContext ctxt, Schema schema)
    {
        TupleHandle argHandle = new TupleHandle("arguments");
        TupleHandle metadataHandle = new TupleHandle("metadata");
        // Registers the metadata handle under the name "metadata", which the condition parsed
        // below refers to.
        ctxt.addFieldReferences(metadataHandle, CFunctionExpr.METADATA, "metadata");

        List<CExpr> args = new ArrayList<CExpr>();

        try {
            // Each field becomes a reference into the argument tuple, named after the field so
            // that the built tuple's fields line up with the schema's fields.
            for(Schema.Field f: schema.fields()) {
                TupleFieldRef fieldRef = new TupleFieldRef(argHandle, f);
                args.add(fieldRef.unconditionallyCreateTargetedExpr(new NamedAsTarget(LocatedString.wrap(f.getName()))));
            }

            CExpr filledTuple = new CTupleOp().instantiate(schema.getName(), loc.getLocation(), ctxt, args.toArray(new CExpr[0]));
            CExpr body = (CExpr) new CIfOp().instantiate(loc.getLocation(), ctxt, new AggregateExpr[]{
                    ctxt.parse("metadata.argc == 0"),
                    new CNullValue(loc.getLocation()),
                    filledTuple
            });

            return new CFunctionExpr(loc, new CFunctionType(schema, CTupleType.forSchema(schema)), body,
                    new TupleHandle("environment"), argHandle, new TupleHandle("recursion"),
                    metadataHandle, LocatedString.wrap(schema.getName(), loc), Collections.emptyMap(), true) {

                // Marking the function as used also records the schema itself, so code that only
                // sees the expression still counts the schema as used.
                @Override
                public void markUsed(ExprUsageCollector collector)
                {
                    if (collector != null) {
                        collector.recordUse(ExprUsageCollector.Type.SCHEMA, schema);
                    }
                    super.markUsed(collector);
                }

            };
        } catch (ExprException ex) {
            // Expression errors surface unchecked, so they escape through the constructors as
            // RuntimeException rather than as StreamBaseException.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String describe()
    {
        // Describes the schema by its serialized XML form, not by its name.
        return Xml.serialize(schema.as_xml());
    }

    public Schema getSchema()
    {
        return schema;
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext)
            throws E
    {
        visitor.visitNamedSchema(this, visitContext);
    }

    @Override
    public String describeType()
    {
        return "named schema";
    }

    @Override
    protected void recordUse(ExprUsageCollector collector)
    {
        // A null collector means no usage is being tracked, so nothing is recorded.
        if (collector != null) {
            collector.recordUse(ExprUsageCollector.Type.SCHEMA, schema);
        }
    }

    @Override
    public TupleFieldRef getReference()
    {
        // References to this item produce a SchemaConstructor built from the function's type and
        // the item's name.
        return new SchemaConstructor(expr.getType(), handle, getName());
    }

}
