package com.melnodor.sb.expr.util;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.util.ArrayList;

/**
 * Generate code that writes to a ByteOrderedDataOutput expression, for
 * example to serialize a tuple.
 */
public final class DataOutputGen {
    private final CG.Expr out;

    public DataOutputGen(CG.Expr byteOrderedDataOutput) {
        out = byteOrderedDataOutput;
    }

    /**
     * Uses the same layout as generateSerializeTuple. The marker is declared in varDecls and
     * assigned in notNull, so it stays visible in the conditional block. The masks are written
     * only when parentIsNotNull holds. The returned block lets callers append more code under that
     * condition.
     */
    public CG.Block generateSerializeTupleFlat(CG.StmtContainer block, CG.StmtSequence varDecls,
            Schema schema, CG.Expr tupleid, CValue[] values,
            CG.StmtContainer notNull, CG.Expr parentIsNotNull)
    {
        // values may hold more entries than the schema has fields. The extra entries are ignored.
        assert schema.getFieldCount() <= values.length : schema.toHumanString() + ":" + values.length;

        DataOutputGen data = this;
        // Write out the typeId
        notNull.add(data.writeInt(tupleid));
        // The marker records where the null masks go, directly after the type id.
        CG.VarDecl nullMaskMarker = data.prepareMarker(varDecls, notNull);
        CG.VarDecl[] nullMasks = data.generateNullMasks(block, schema);

        // Reserves the null-mask bytes without writing them. The field code sets bits in the mask
        // variables, and the masks are written only after every field has been written.
        notNull.add(data.advanceInternalPosition(CG.literal(schema.getNullMaskSize())));
        for (int j = 0; j < schema.getFieldCount(); j++) {
            values[j].getType()
                    .putDataToBuffer(block, varDecls, schema, schema.getField(j), data, values[j], nullMasks, parentIsNotNull);
        }

        CG.If ifParentNotNull = new CG.If();
        block.add(ifParentNotNull);
        CG.Block cond = ifParentNotNull.addCondition(parentIsNotNull);
        // Order matters here. Save the end position, jump back to the masks, write them, then
        // return to the end. Without the last step, later writes would land over field data.
        CG.VarDecl endMarker = data.prepareMarker(cond);
        data.restoreMarker(cond, nullMaskMarker);
        data.setNullMasks(cond, schema, nullMasks);
        data.restoreMarker(cond, endMarker);

        return cond;
    }

    /**
     * Writes the type id, reserves the null masks, writes each field, and then backfills the
     * masks. All of this is unconditional.
     */
    public void generateSerializeTuple(CG.StmtContainer block, Schema schema,
            CG.Expr tupleid, CValue[] values)
    {
        assert schema.getFieldCount() <= values.length : schema.toHumanString() + ":" + values.length;

        DataOutputGen data = this;
        // Write out the typeId
        block.add(data.writeInt(tupleid));
        CG.VarDecl nullMaskMarker = data.prepareMarker(block);
        CG.VarDecl[] nullMasks = data.generateNullMasks(block, schema);

        block.add(data.advanceInternalPosition(CG.literal(schema.getNullMaskSize())));
        for (int i = 0; i < schema.getFieldCount(); i++) {
            Schema.Field field = schema.getField(i);
            values[i].getType()
                    .putDataToBuffer(block, null, schema, field, data, values[i], nullMasks, null);
        }

        // Saves the end position before rewinding, so output continues after the fields once the
        // masks are written.
        CG.VarDecl endMarker = data.prepareMarker(block);
        data.restoreMarker(block, nullMaskMarker);
        data.setNullMasks(block, schema, nullMasks);
        data.restoreMarker(block, endMarker);
    }

    @SuppressWarnings("unused")
    private void generateNestedTupleSerialization(CG.StmtContainer block,
            DataOutputGen data, Schema.Field field, CG.VarDecl[] nullMasks,
            CValue tuple)
    {
        assert field.getDataType().equals(DataType.TUPLE) : field;
        assert tuple.getType().getDataType().equals(DataType.TUPLE) : tuple;

        CG.VarDecl dataOutput = new CG.VarDecl(ByteOrderedDataOutput.class);
        CG.MethodDecl method = new CG.MethodDecl(
                "serialize_" + field.getName(), 2,
                CG.Type.VOID, new CG.VarDecl[] { dataOutput });

        Schema schema = field.getSchema();
        assert schema != null : field;

        tuple.getType().putDataToBuffer(method, null, schema, field, data, tuple,
                nullMasks, null);

        CG.MethodCall call = new CG.MethodCall(method.name, method.args);
        block.add(call);
    }

    /**
     * Declares one zeroed byte per 8 fields, rounded up. For example, 9 fields give 2 masks, and 0
     * fields give none.
     */
    private CG.VarDecl[] generateNullMasks(CG.StmtContainer block, Schema schema) {
        ArrayList<CG.VarDecl> ret = new ArrayList<CG.VarDecl>();
        for (int count = schema.getFieldCount() ; count > 0; count -= 8) {
            CG.VarDecl mask = new CG.VarDecl(CG.Type.BYTE, null, CG.literal(0));
            block.add(mask);
            ret.add(mask);
        }
        return ret.toArray(new CG.VarDecl[ret.size()]);
    }

    /**
     * Writes the masks in order from the current position. The caller must first position the
     * output at the reserved mask bytes.
     */
    private void setNullMasks(CG.StmtContainer block, @SuppressWarnings("unused") Schema schema,
            CG.VarDecl[] nullMasks)
    {
        for (int i = 0; i < nullMasks.length; i++) {
            block.add(writeByte(nullMasks[i].ref()));
        }
    }

    /**
     * Declare a final int marker initialized to the current output position.
     * 
     * @param block
     *        where to place the marker
     * @return marker variable
     */
    public CG.VarDecl prepareMarker(CG.StmtContainer block) {
        // Declared final and set at declaration, so it captures the position at this point in the
        // generated code.
        CG.VarDecl mark = new CG.VarDecl(int.class, null, getPosition());
        mark.setFinal();
        block.add(mark);
        return mark;
    }

    /**
     * Declare an int marker initialized to 0 and assign it the current output
     * position. The marker can be used later to reset the position in this
     * dataOutput.
     * 
     * @param declBlock
     *        where to declare the variable
     * @param defBlock
     *        where to assign the current position
     * @return marker
     */
    public CG.VarDecl prepareMarker(CG.StmtSequence declBlock, CG.StmtContainer defBlock) {
        // Initialized to 0 so that it is definitely assigned, even where defBlock does not run.
        CG.VarDecl mark = new CG.VarDecl(int.class, null, CG.literal(0));
        declBlock.add(mark);
        defBlock.add(mark.assign(getPosition()));
        return mark;
    }

    /**
     * Restores the position of this dataoutput according to the given marker.
     * 
     * @param block
     *        where to place the statement
     * @param mark
     *        the marker holding the position
     */
    public void restoreMarker(CG.StmtContainer block, CG.VarDecl mark) {
        block.add(setPosition(mark.ref()));
    }

    /**
     * Advances the output position to the next 32-bit word boundary, possibly
     * (but not necessarily) leaving it unchanged.
     *
     * @return statement object
     */
    public CG.Stmt advanceToWordBoundary() {
        return out.call("advanceToWordBoundary");
    }

    /**
     * Advances the output position by the given distance.
     */
    public CG.Stmt advanceInternalPosition(CG.Expr distance) {
        // The position is read at run time and the distance added to it. The skipped bytes are not
        // written here.
        return setPosition(CG.Op.ADD(getPosition(), distance));
    }

    public CG.Expr getDataOutput() {
        return out;
    }

    public CG.Expr getBytes() {
        return out.call("getBuffer");
    }

    private CG.Stmt setPosition(CG.Expr pos) {
        return out.call("setPosition", pos);
    }

    private CG.Expr getPosition() {
        return out.call("getPosition");
    }

    public CG.Stmt writeByte(CG.Expr b) {
        return out.call("writeByte", b);
    }

    public CG.Stmt writeBytes(CG.Expr s) {
        return out.call("write", s);
    }

    public CG.Stmt writeDouble(CG.Expr d) {
        return out.call("writeDouble", d);
    }

    public CG.Stmt writeInt(CG.Expr i) {
        return out.call("writeInt", i);
    }

    public CG.Stmt writeLong(CG.Expr l) {
        return out.call("writeLong", l);
    }
}
