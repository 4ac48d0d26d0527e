/*
 * Pairs a schema with a TupleHandle in a TupleItem whose two fields are set once, using either a
 * handle the caller supplies or a new handle built from a debug label.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;

public class TupleItemFactory {
    private static class TupleItemImpl implements TupleItem {
        private final TupleHandle handle;
        private final Schema schema;
        public TupleItemImpl(TupleHandle h, Schema s) {
            handle = h;
            schema = s;
        }
        @Override
        public Schema getSchema() {
            return schema;
        }

        @Override
        public TupleHandle getTupleHandle() {
            return handle;
        }        
    }
    
    /**
     * Each call makes a new handle, so two items built from the same label have distinct
     * identities.
     */
    public static TupleItem create(Schema s, String tupleHandleDebug) {
        return create(new TupleHandle(tupleHandleDebug), s);
    }
    
    public static TupleItem create(TupleHandle h, Schema s) {
        return new TupleItemImpl(h, s);
    }
}
