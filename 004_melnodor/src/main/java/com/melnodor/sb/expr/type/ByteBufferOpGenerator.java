package com.melnodor.sb.expr.type;

import com.melnodor.sb.codegen.CG;

/**
 * ByteOpGenerator which accesses members of a ByteBuffer.
 * This comes up often in code generation
 * when we have a CValue stored in a ByteBuffer somewhere.
 * <p>
 * This class allows for generating the code which gets and puts to these buffers.
 */
public class ByteBufferOpGenerator implements ByteOpGenerator {
    private final CG.Expr buf;
    public ByteBufferOpGenerator(CG.Expr buf) {
        this.buf = buf;
    }

    /**
     * Get a fixed length primitive value at the specified byte (off)set.
     * Off is specified in bytes.
     */
    @Override
    public CG.Expr getPrimitive(CG.Type type, CG.Expr off) {
        // Uses the index-taking ByteBuffer accessors, so the buffer's position is neither read nor
        // moved.
        return buf.call(
                "get" + getTypeName(type),
                off);
    }

    /**
     * ByteBuffer's single-byte accessors are get(int) and put(int, byte), so BYTE gets an empty
     * suffix. Other types are capitalized, e.g. "int" gives getInt.
     */
    private String getTypeName(CG.Type type) {
        if(type.equals(CG.Type.BYTE)) {
            return "";
        } else {
            String name = type.getName();
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
    }

    /**
     * Retrieve a variable length byte array from the buffer.
     */
    @Override
    public void getArray(CG.StmtContainer block, CG.Expr off, CG.Expr out) {
        // The bulk get(byte[]) is relative: it reads from the current position and advances it.
        // The position must be set first, and it is left at off + out.length.
        block.add(buf.call("position", off));
        block.add(buf.call("get", out));
    }
    
    

    /**
     * Write fixed length primitive types.
     * Off is specified in bytes.
     */
    @Override
    public void putPrimitive(CG.Type type, CG.StmtContainer block, CG.Expr off, CG.Expr value) {
        block.add(buf.call(
                "put" + getTypeName(type),
                off,
                value));
    }

    /**
     * Write a varlen byte array into the buffer.
     */
    @Override
    public void putArray(CG.StmtContainer block, CG.Expr off, CG.Expr value, CG.Expr valueOff, CG.Expr valueLen) {
        // The bulk put is relative too, so the position is set first. It is left at off +
        // valueLen.
        block.add(buf.call("position", off));
        block.add(buf.call("put", value, valueOff, valueLen));
    }
    
    /**
     * Get the array for this Buffer
     */
    @Override
    public CG.Expr getArray() {
        // array() throws if the buffer has no accessible backing array, e.g. a direct or read-only
        // buffer.
        return buf.call("array");
    }
    
    /**
     * Get the offset for this Buffer
     */
    @Override
    public CG.Expr getArrayOffset() {
        // This is the index in the backing array where buffer index 0 sits. Callers add it when
        // indexing the result of getArray().
        return buf.call("arrayOffset");
    }
}
