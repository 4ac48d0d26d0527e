package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * An index of a query table: its type, key fields and its number among the table's indexes
 * (number 0 is the primary index).
 */
public interface TableIndex extends LocatedItem {

    IndexType getType();

    int getNumber();

    boolean isPrimary();

    boolean isVisible();

    boolean isMetaDataIndex();

    /** The key fields, in key order. */
    Schema getKeySchema();

    /** The key schema the generated index code uses. */
    Schema getGenKeySchema();

    /** This index under another number. */
    TableIndex withNumber(int number);

    OrderDefinition getOrder();

    OrderDefinition transformOrder(OrderDefinition order) throws ExprException;

    /** Same type and key fields, whatever the number. */
    boolean sameAs(TableIndex other);

    Field findMatchingIndexField(LocatedString locKey) throws ExprException;

    Field findMatchingIndexField(LocatedString locKey, int indexKeyPosition) throws ExprException;

    TargetedSimpleExpr createNamedExpr(LocatedString key, LocatedString value, ExprContext ctxt) throws ExprException;

    void addHiddenFields(List<Field> hiddenFields);

    void genFillHiddenFields(MethodDecl m, DataClassGen dcb, Schema hiddenSchema, GenerationContext genCtxt, TupleItem currentVar);

    TupleFieldRef getInnerFieldReference(AggregateExpr expr, TupleHandle predHandle) throws ExprException;

    String getOriginalField(int keySchemaFieldIndex);

    Expr createIndexFieldArray();
}
