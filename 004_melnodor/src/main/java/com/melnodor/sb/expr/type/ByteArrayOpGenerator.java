package com.melnodor.sb.expr.type;

import com.melnodor.sb.codegen.CG;

/**
 * ByteOpGenerator which accesses members of a fixed length byte array.
 * This comes up often in code generation, where we have a to store a 
 * primitive, blob or string, but we also have a varlen record, whose fixed
 * data is added a byte[].
 * <p>
 * This class allows for generating the code which gets and puts to these buffers.
 */
public class ByteArrayOpGenerator implements ByteOpGenerator {
    private final CG.Expr byteArrayUtils;
    private final CG.Expr array;

    /**
     * Constructor
     * @param byteArrayUtils - a ByteArrayUtils class generator.
     * @param array - expression for the array to operate on.
     */
    public ByteArrayOpGenerator(
            CG.Expr byteArrayUtils,
            CG.Expr array) {
        this.byteArrayUtils = byteArrayUtils;
        this.array = array;
    }

    /**
     * Get a fixed length primitive value at the specified byte (off)set.
     * Off is specified in bytes.
     */
    @Override
    public CG.Expr getPrimitive(CG.Type type, CG.Expr off) {
        // A byte is read as a plain array element. Every other type calls the ByteArrayUtils
        // get<Type> method with (array, off), e.g. INT calls getInt.
        if (type.equals(CG.Type.BYTE)) {
            return new CG.Op.ArrayRef(array, off);
        } else {
            return byteArrayUtils.call(
                    "get" + getTypeName(type),
                    array, off);
        }
    }

    /**
     * Write fixed length primitive types.
     * Off is specified in bytes.
     */
    @Override
    public void putPrimitive(CG.Type type, CG.StmtContainer block, CG.Expr off, CG.Expr value) {
        if (type.equals(CG.Type.BYTE)) {
            block.add(new CG.Op.ArrayRef(array, off).assign(value));
        } else {
            block.add(byteArrayUtils.call(
                    "put" + getTypeName(type),
                    array, off, value));
        }
    }

    /**
     * Get the string "type" name for a type.  This will collapse cTypes into
     * the names used for calling methods in ByteArrayUtils
     */
    private String getTypeName(CG.Type type) {
        String name = type.getName();
        // Capitalizes the first letter of the type name, e.g. "long" becomes "Long", so the calls
        // become getLong and putLong. charAt(0) throws on an empty name.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Retrieve a variable length byte array from the buffer.
     */
    @Override
    public void getArray(CG.StmtContainer block, CG.Expr off, CG.Expr out) {
        // Copies exactly out.length bytes from off into out, starting at index 0. The caller sizes
        // out to the wanted length. arraycopy throws if the array holds fewer than off +
        // out.length bytes.
        block.add(new CG.StaticMethodCall(System.class, "arraycopy",
                                          array,
                                          off,
                                          out,
                                          CG.literal(0),
                                          new CG.Length(out)));
    }

    /**
     * Write a varlen byte array into the buffer.
     */
    @Override
    public void putArray(CG.StmtContainer block, CG.Expr off, CG.Expr value,
            CG.Expr valueOff, CG.Expr valueLen) {
        // Copies valueLen bytes of value, starting at valueOff, into this array at off.
        block.add(new CG.StaticMethodCall(System.class, "arraycopy",
                                          value,
                                          valueOff,
                                          array,
                                          off,
                                          valueLen));
    }

    /**
     * Get the array for this Buffer
     */
    @Override
    public CG.Expr getArray() {
        return array;
    }

    /**
     * Get the offset for this Buffer
     */
    @Override
    public CG.Expr getArrayOffset() {
        // A plain byte[] starts at index 0, so callers adding this offset change nothing.
        return CG.literal(0);
    }

    
    
}
