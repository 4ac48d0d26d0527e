package com.melnodor.sb.client;

import com.melnodor.sb.Constants;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.nio.ByteOrder;
import java.util.Iterator;

/**
 * Internal wire-format representation of a {@link DequeueResult}. Clients should
 * never instantiate this class directly.
 */
public class InternalDequeueResult extends DequeueResult {
    /**
     * data holds tupleCount serialized tuples back to back, starting at offset.
     */
    private final int tupleCount;
    private final byte[] data;
    private final int offset;
    private boolean isLogicalControlStreamMessage;
    private final ByteOrder byteOrder;
    private final int status;

    /**
     * Walks the buffer in order, because a tuple's length is known only after it has been parsed.
     * Reaching tuple n therefore means parsing every tuple before it.
     */
    private final class ResultIterator implements Iterator<Tuple> {
        private final Schema schema;
        private int position;
        /**
         * Byte position in data where the next tuple starts.
         */
        private int tupleDataOffset;

        ResultIterator(Schema schema) {
            this.tupleDataOffset = offset;
            this.schema = schema;
        }

        @Override
        public boolean hasNext() {
            if (position  < tupleCount) return true;
            return false;
        }

        @Override
        public Tuple next() {
            position++;
            ReadOnlyTupleRep tuple = schema.createReadOnlyTuple(byteOrder);
            // setBuffer returns the number of bytes consumed, which moves the offset to the start
            // of the following tuple.
            tupleDataOffset += tuple.setBuffer(data, tupleDataOffset);
            return tuple;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public InternalDequeueResult(StreamProperties props, byte[] data, int offset, int tupleCount, ByteOrder byteOrder, StreamBaseURI server, Constants.LeadershipStatus leadershipStatus) {
        super(props, server, null, leadershipStatus);
        this.data = data;
        this.offset = offset;
        this.tupleCount = tupleCount;
        // The control-stream flag is derived only from the stream's qualified name.
        this.isLogicalControlStreamMessage = "system._internal_control".equals(props.getQualifiedName());
        this.status = 0;
        this.byteOrder = byteOrder;
    }

    /**
     * A status-only result: no props, no data, zero tuples and LEADER status. The byte order is
     * set only so the field is not null. The other constructors always use status 0.
     */
    public InternalDequeueResult (int status) {
        super(null, null, null, Constants.LeadershipStatus.LEADER);
        this.data = null;
        this.offset = 0;
        this.tupleCount = 0;
        this.isLogicalControlStreamMessage = false;
        this.status = status;
        this.byteOrder = ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * An error result with no tuples. The byte order is fixed only because no data will ever be
     * read.
     */
    public InternalDequeueResult(Throwable e, StreamBaseURI server, Constants.LeadershipStatus leadershipStatus) {
        super(null, server, e, leadershipStatus);
        this.data = null;
        this.offset = 0;
        this.tupleCount= 0;
        this.isLogicalControlStreamMessage = false;
        this.status = 0;
        this.byteOrder = ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Returns the number of tuples in this result.
     * @see #getTuple(int)
     */
    @Override
    public int getTupleCount() {
        return tupleCount;
    }

    /**
     * Returns the tuple at the specified index.
     *
     * For performance considerations, the iterator should be used instead to
     * iterate over all tuples. Iterator performance is amortized O(1) rather
     * than O(n^2) for a sequential iteration of this API.
     *
     * @param index the index of the tuple to return
     * @see #iterator
     */
    @Override
    public Tuple getTuple(int index) {
        // Checked here because the iterator itself never checks bounds.
        if (index < 0 || index >= tupleCount) throw new IndexOutOfBoundsException();
        Iterator<Tuple> iter = iterator();
        while (index-- > 0) iter.next();
        return iter.next();
    }

    /**
     * Returns an iterator over the tuples in this result.
     * @return a tuple iterator
     */
    @Override
    public Iterator<Tuple> iterator() {
        return new ResultIterator(getSchema());
    }

    boolean isLogicalControlStreamMessage() {
        return isLogicalControlStreamMessage;
    }

    @Override
    public int getStatus() {
        return status;
    }


}
