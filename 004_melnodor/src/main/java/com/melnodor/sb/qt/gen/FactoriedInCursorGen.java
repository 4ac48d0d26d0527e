/*
 * Generates a cursor matching any of the values in an IN list against one table index. The
 * constructor builds a RowPopulator whose expressions read from a "listElement" field of the
 * "inList" tuple handle. callSetupMethod then emits a loop that binds that field to each list
 * element in turn, fills one key row per element and passes the resulting array to the cursor's
 * setup. elementType, the common supertype of key and element types, is what the list is coerced
 * to before the loop.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FactoriedInCursorGen extends FactoriedCursorGen {
    /**
     * Field name under inListTupleHandle that the key expressions read and that the setup loop
     * binds to the current element.
     */
    private static final String LIST_ELEMENT_VAR_NAME = "listElement";

    private final CExpr inList;
    private final TupleHandle inListTupleHandle;
    private final RowPopulator keyPopulator;
    private final CType elementType;
    private String hash = null;

    public FactoriedInCursorGen(TableConsumerGen table, TableIndex index, int indexNum, CExpr inList, QueryTypecheckInfo.QueryScope queryScope) {
        super(table, indexNum, queryScope);
        this.inListTupleHandle = new TupleHandle("inList");
        this.inList = inList;
        assert inList.getType().isList() : "expected list but got "  + inList.getType();
        CListType listType = (CListType) inList.getType();
        CType listElementType =  listType.getElementType();

        Schema keySchema = index.getKeySchema();

        List<TargetedSimpleExpr> keyPopulatorExprs = new ArrayList<TargetedSimpleExpr>();

        Location loc = Location.NOWHERE;

        try {
            // With more than one key field, each list element is treated as a tuple and split into
            // the key's fields.
            if (keySchema.getFieldCount() > 1) {
                // multi-field key: list elements are tuples; find the common
                // supertype of the key tuple type and the element type
                CTupleType elementTupleType = (CTupleType) listElementType;
                CType keyType = CUtil.toCType(CompleteDataType.forTuple(index.getKeySchema()));
                // elementType is the common supertype of the key tuple type and the list's element
                // type; setup coerces the list to a list of this type.
                this.elementType = Coercer.findSuperType(keyType, listElementType);

                CExpr tupleFieldRef =
                    new TupleFieldRef(listElementType, inListTupleHandle, LIST_ELEMENT_VAR_NAME);

                // One targeted expression per key field; for key fields a and b this yields
                // listElement.a to a and listElement.b to b.
                for (Iterator<Schema.Field> iter = keySchema.iterator(); iter.hasNext();) {
                    Schema.Field keyField = iter.next();
                    NamedAsTarget target = new NamedAsTarget(LocatedString.wrap(keyField.getName(), loc));
                    keyPopulatorExprs.add(new TargetedSimpleExpr(loc,
                        elementTupleType.createSubExpr(tupleFieldRef, keyField), target));
                }
            } else {
                // just atomic types
                Schema.Field keyField = keySchema.getField(0);
                // With a single key field, the whole element is the key value and is typed with
                // the key field's type.
                CType keyType = CUtil.toCType(keyField);
                this.elementType = Coercer.findSuperType(keyType, listElementType);

                CExpr simpleFieldRef =
                    new TupleFieldRef(keyType, inListTupleHandle, LIST_ELEMENT_VAR_NAME);

                NamedAsTarget target = new NamedAsTarget(LocatedString.wrap(keyField.getName(), loc));
                keyPopulatorExprs.add(new TargetedSimpleExpr(loc, simpleFieldRef, target));
            }
        } catch (ExprException e) {
            // ExprException is checked, so it is rethrown unchecked to keep the constructor
            // signature plain.
            throw new RuntimeException(e);
        }
        assert elementType != null;

        // The populator targets the table's row data class, with no expressions in the second
        // list.
        this.keyPopulator = new RowPopulator(table, keyPopulatorExprs, Collections.emptyList());
    }

    @Override
    public String uniqueString() {
        if (hash == null) {
            hash = "ELEMENTTYPE: " + elementType +
                   "INLIST: " + ExprUtil.toString(inList) +
                   "KEYPOP: " + keyPopulator.stringHash() +
                   ", INDEX: " + index +
                   ", TABLE: " + table.toString();
        }
        return hash;
    }

    @Override
    public CG.Expr newInstanceImpl(TableConsumerGen table, CG.StmtContainer block, int indexNum, QueryTypecheckInfo.QueryScope queryScope) {
        return table.createInCursor(indexNum, queryScope);
    }

    @Override
    public void callSetupMethod(GenerationContext genCtxt, CG.Expr cursor) {
        CListType valType = (CListType) inList.getType();

        // The list is coerced to a list of elementType and calculated once, before the loop reads
        // its length and elements.
        CValue keyListValue = Coercer.coerce(inList, CListType.forType(elementType)).calculate(genCtxt);
        CG.Expr listLength = valType.getLength(keyListValue);
        DataClassGen dcGen = keyPopulator.getRowDataClass();
        // The array has one key row per list element; a list of three values gives an array of
        // three keys.
        CG.VarDecl keys = dcGen.getType().array().VarDecl(CG.unique("keys"), new CG.NewArray(dcGen.getType(), listLength));
        genCtxt.add(keys);
        CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
        genCtxt.add(elementIndex);
        CG.For loop = CListType.createElementLoop(elementIndex, listLength, genCtxt);

        GenerationContext loopCtxt = genCtxt.push(loop);
        CValue keyValue = valType.getElementValue(keyListValue, elementIndex);
        CG.VarDecl keyIdx = dcGen.newVarDecl(null);
        loopCtxt.add(keyIdx);

        // Binding listElement to the current element is what makes the populator's TupleFieldRef
        // expressions resolve inside the loop.
        loopCtxt.defineField(inListTupleHandle, LIST_ELEMENT_VAR_NAME, keyValue);
        keyPopulator.populate(loopCtxt, keyIdx);

        // Each key is stored at the same index as its list element.
        loopCtxt.add(keys.arrayElement(elementIndex).assign(keyIdx));
        loopCtxt = null;

        // This is added to genCtxt, after the loop, so setup receives the fully filled array.
        genCtxt.add(cursor.call("setup", keys));
    }

}
