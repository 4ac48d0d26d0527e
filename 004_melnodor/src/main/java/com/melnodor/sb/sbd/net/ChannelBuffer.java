package com.melnodor.sb.sbd.net;

import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.ByteBufferUtils;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.StringManipulator;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;

/**
 * This class wraps a pair of ByteBuffers over the same storage.  Data read from a channel
 * is written through the write buffer, and consumed through the read buffer, whose limit
 * follows the bytes written.  Consumed bytes are reclaimed by compacting, and the storage
 * grows when more room is needed.
 */
public class ChannelBuffer {
    /**
     * Both buffers share one storage. The methods here keep writeBuffer's position equal to
     * readBuffer's limit, so the readable bytes are those written but not yet consumed.
     */
    private ByteBuffer writeBuffer;
    private ByteBuffer readBuffer;
    private final boolean useDirect;
    private int maxGrowWarning = 0;  // Used to limit warning to once per channelbuffer

    public ChannelBuffer(int capacity, boolean useDirect) {
        this.useDirect = useDirect;
        allocate(capacity);
        clear();
    }

    public ChannelBuffer(int capacity) {
        this(capacity, InternalProperties.System.DIRECT_BYTEBUFFERS);
    }

    public ChannelBuffer(boolean useDirect) {
        this(CompilerProperties.getInstance().CHANNELBUFFER.INITIAL_READ_BUFFER_SIZE, useDirect);
    }

    public ChannelBuffer() {
        this(InternalProperties.System.DIRECT_BYTEBUFFERS);
    }

    private void allocate(int capacity) {
        writeBuffer = useDirect ?
            ByteBuffer.allocateDirect(capacity) :
            ByteBuffer.allocate(capacity);
        writeBuffer.order(ByteOrder.nativeOrder());
        readBuffer = writeBuffer.duplicate();
        // duplicate() resets byte order to big-endian, so native order is applied again.
        readBuffer.order(writeBuffer.order());
    }

    public int capacity() {
        return readBuffer.capacity();
    }

    // Clear everything out.
    public ChannelBuffer clear() {
        writeBuffer.clear();
        // Position drops to zero along with the limit, leaving nothing to read.
        readBuffer.limit(0);
        return this;
    }

    // grow the front end and fixup the read buffer.  No return because we know we always have a writeable
    // buffer
    public void grow(int newCapacity) {
    	writeBuffer = ByteBufferUtils.grow(writeBuffer, newCapacity);

        // The read buffer is a duplicate of the new write buffer, keeping its old position and limit.
        int readPos = readBuffer.position();
        int readLimit = readBuffer.limit();
        // Carrying the old position and limit over keeps unread bytes readable, provided the grown
        // storage keeps them at the same offsets.
        readBuffer = writeBuffer.duplicate();
        // duplicate() resets byte order, so it is copied back.
        readBuffer.order(writeBuffer.order());
        readBuffer.position(readPos);
        readBuffer.limit(readLimit);
        if (Msg.debug2()) {
        	Msg.debug2("Grow new: {0}, {1}", newCapacity, this);
        }
    }
 
    /**
     * Get rid of what's been read.  Need to fixup the write buffer to accommodate the compacted
     * read buffer.
     */
    public ChannelBuffer compact() {
        if (Msg.debug2()) {
            Msg.debug2("before compact: {0}", this);
        }
        // This moves the unread bytes to the start. For example, capacity 100, read position 30
        // and limit 80 put 50 bytes at 0..49.
        readBuffer.compact();
        // The read window becomes exactly those bytes: position 0, limit 50.
        readBuffer.limit(readBuffer.position());
        readBuffer.position(0);
        // The next channel read appends right after them, keeping write position equal to read
        // limit.
        writeBuffer.position(readBuffer.limit());
        writeBuffer.limit(writeBuffer.capacity());
        if (Msg.debug2()) {
            Msg.debug2("After compact: {0}", this);
        }
        return this;
    }

    /** Creates a smaller buffer holding the unread bytes if possible, otherwise compacts. */
    public ChannelBuffer shrink() {
        if (Msg.debug2()) {
            Msg.debug2("before shrink: {0}", this);
        }
        int remainingReadBytes = readBuffer.remaining();
        // The new size is never below the initial size, and never below the bytes still unread.
        int newSize = Math.max(CompilerProperties.getInstance().CHANNELBUFFER.INITIAL_READ_BUFFER_SIZE, remainingReadBytes);
        if (newSize < readBuffer.capacity()) {
            ByteBuffer newBuffer = useDirect ?
                ByteBuffer.allocateDirect(newSize) :
                ByteBuffer.allocate(newSize);
            newBuffer.order(readBuffer.order());
            // This consumes the old read buffer, which is dropped just after.
            newBuffer.put(readBuffer); // sets position to limit.
            readBuffer = newBuffer;
            // The read window now covers exactly the copied bytes, from 0 to remainingReadBytes.
            readBuffer.flip();
            writeBuffer = readBuffer.duplicate();
            writeBuffer.order(readBuffer.order());
            writeBuffer.position(remainingReadBytes);
            writeBuffer.limit(writeBuffer.capacity());
        } else {
            // When a new buffer would not be smaller, reclaiming the consumed bytes is all that is
            // left to do.
            compact();
        }
        if (Msg.debug2()) {
            Msg.debug2("After shrink: {0}", this);
        }
        return this;
    }

    /**
     * Make sure we can handle neededSize.  We'll compact or grow to get that much space available.
     */
    public void compactExpand(int neededSize) {
        if (neededSize > remainingWriteSpace()) {
            if (Msg.debug2()) {
                Msg.debug2("compactExpand: needed: {0} buf: {1}", neededSize, this);
            }
            compact();
            if (neededSize > remainingWriteSpace()) {
                // The buffer grows by exactly the shortfall. For example, capacity 100 with 60
                // free after compacting and 90 needed gives 130.
                grow(neededSize - remainingWriteSpace() + capacity());
            }
        }
    }

    /**
     * Inserts bytes from the channel into the write buffer.
     */
    public int readFrom(ReadableByteChannel channel) throws IOException {
        // Room is made only when the write buffer is full. Compacting is chosen when the consumed
        // share passes the threshold; for example, position 300 of capacity 1000 is 30%. The
        // capacity check avoids dividing by zero.
        if (!writeBuffer.hasRemaining()) {
            // We need more room.
            if (readBuffer.capacity() > 0 && readBuffer.position() * 100 / readBuffer.capacity() >
                CompilerProperties.getInstance().CHANNELBUFFER.RECLAIMED_PERCENTAGE_MINIMUM) {
                // we can keep our current size if when we compact, we can get back the minimum percentage of space recovered specified by the compact threshold
                compact();
            } else {
                // We need more memory, so we need to grow.
                grow(calcNewSize());
            }
        }
        int bytesRead = channel.read(writeBuffer);
        // -1 means the peer closed the stream. A non-blocking read of 0 bytes leaves both buffers
        // unchanged.
        if (bytesRead == -1) {
            throw new EOFException(Msg.format("End of file from: {0}", channel));
        }
        // Extend the readBuffer's limit.  Remain positioned at start of read.
        readBuffer.limit(readBuffer.limit() + bytesRead);
        if (Msg.debug2()) {
            Msg.debug2("BytesRead: {0}: writeBuf: {1}, readBuf: {2}", bytesRead, ByteBufferUtils.dump(writeBuffer), ByteBufferUtils.dump(readBuffer));
        }
        return bytesRead;
    }

    private int calcNewSize() {
        if (capacity() > CompilerProperties.getInstance().CHANNELBUFFER.LARGE_BUFFER) {
            // The cast truncates, and a product above Integer.MAX_VALUE becomes Integer.MAX_VALUE,
            // so at that cap the size stops changing.
            int newSize = (int) (capacity() * CompilerProperties.getInstance().CHANNELBUFFER.LARGE_BUFFER_GROWTH_FACTOR);
            // An unchanged size means growth has stalled. The flag logs the error once per buffer.
            if (newSize == writeBuffer.capacity()) {
                if (maxGrowWarning++ == 0) {
                    Msg.error("readFrom: write buffer is at max size {0}", this);
                }
            }
            return newSize;
        } else { 
            if (capacity() == 0) {
                // A zero capacity cannot double, so growth restarts from the initial size.
                return CompilerProperties.getInstance().CHANNELBUFFER.INITIAL_READ_BUFFER_SIZE;
            } else {
                return capacity() * 2;
            }
        }
    }
    
    @Override
    public String toString() {
        return Msg.format("write: {0}, read: {1}", ByteBufferUtils.dump(writeBuffer), ByteBufferUtils.dump(readBuffer));
    }

    /* Dual buffer read behaviors */
    public int remaining()                  { return readBuffer.remaining();              }
    public int limit()                      { return readBuffer.limit();                  }
    public int position()                   { return readBuffer.position();               }
    public ChannelBuffer position(int newPosition) { 
        readBuffer.position(newPosition); 
        return this; 
    }

    /* Dual buffer write behaviors */

    public int remainingReadSpace()         { return readBuffer.capacity() - readBuffer.position(); }
    public int remainingWriteSpace()        { return writeBuffer.capacity() - writeBuffer.position(); }
    public boolean hasRemaining()           { return readBuffer.hasRemaining();           }
    public ByteOrder order()                { return readBuffer.order();                  }
    public ChannelBuffer get(byte buf[])    { readBuffer.get(buf);        return this;   }

    public ChannelBuffer get(byte[] dst, int offset, int length)     { readBuffer.get(dst, offset, length); return this;   }
    public byte     get()                   { return readBuffer.get();                    }
    public byte     get(int pos)            { return readBuffer.get(pos);                 }
    public char     getChar()               { return readBuffer.getChar();                }
    public char     getChar(int index)      { return readBuffer.getChar(index);           }
    public double   getDouble()             { return readBuffer.getDouble();              }
    public double   getDouble(int index)    { return readBuffer.getDouble(index);         }
    public float    getFloat()              { return readBuffer.getFloat();               }
    public float    getFloat(int index)     { return readBuffer.getFloat(index);          }
    public int      getInt()                { return readBuffer.getInt();                 }
    public int      getInt(int index)       { return readBuffer.getInt(index);            }
    public long     getLong()               { return readBuffer.getLong();                }
    public long     getLong(int index)      { return readBuffer.getLong(index);           }
    public short    getShort()              { return readBuffer.getShort();               }
    public short    getShort(int index)     { return readBuffer.getShort(index);          }

    public boolean hasArray()               { return readBuffer.hasArray();               }
    public byte [] array()                  { return readBuffer.array();                  }
    public int     arrayOffset()            { return readBuffer.arrayOffset();            }
    
    public String asString() {
        StringManipulator sms = StringManipulator.getManipulator();
        // This requires heap storage: array() throws UnsupportedOperationException on a direct
        // buffer, so check hasArray first.
        return sms.bytesToString(array(), arrayOffset() + position(), remaining());
    }
    
    public InputStream asInputStream() {
        // The stream reads from readBuffer itself, so reading through it advances this buffer's
        // position.
        InputStream in = new InputStream() {

            @Override
            public int available() throws IOException {
                return readBuffer.remaining();
            }

            @Override
            public void reset() throws IOException {
                // This rewinds to position 0 rather than to a mark, so bytes already consumed
                // become readable again.
                readBuffer.rewind();
            }

            @Override
            public long skip(long n) throws IOException {
                long skipped = 0;
                while (n-- > 0 && readBuffer.remaining() > 0) {
                    readBuffer.get();
                    ++skipped;
                }
                return skipped;
            }

            @Override
            public int read() throws IOException {
                if (!readBuffer.hasRemaining()) {
                    return -1;
                }
                // Masking keeps bytes 0x80 to 0xFF positive so they are not mistaken for -1, end
                // of stream.
                return readBuffer.get() & 0xFF;
            }

            @Override
            public int read(byte[] bytes, int off, int len)
                    throws IOException {
                if (!readBuffer.hasRemaining()) {
                    return -1;
                }
                // Short reads are normal: at most the remaining bytes are copied.
                len = Math.min(len, readBuffer.remaining());
                readBuffer.get(bytes, off, len);
                return len;
            }
        };
        return in;
    }
}
