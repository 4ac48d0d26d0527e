/*
 * Encodes and decodes the parts of the frame protocol used with the Python process: one-byte frame
 * types, length-prefixed UTF-8 strings and pickled values read and written through Pyrolite.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.adapter.python.builtin.Slice;
import com.melnodor.sb.adapter.python.numpy.DType;
import com.melnodor.sb.adapter.python.numpy.NDArray;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.razorvine.pickle.Pickler;
import net.razorvine.pickle.Unpickler;

public class PythonSerDe {
    static {
        // Runs once when the class loads, before any readPickle call, so pickles naming these
        // Python globals unpickle into Slice, DType and NDArray objects.
        Unpickler.registerConstructor("__builtin__", "slice", Slice::new);
        Unpickler.registerConstructor("numpy", "dtype", DType::create);
        Unpickler.registerConstructor("numpy", "ndarray", NDArray::create);
        Unpickler.registerConstructor("numpy.core.multiarray", "_reconstruct", NDArray::reconstruct);
        Unpickler.registerConstructor("numpy.core.multiarray", "scalar", NDArray::scalar);
    }

    public static void writeFrameType(DataOutputStream ostream, String type) throws IOException {
        // Only the low 8 bits of the first char are written, so a frame type is one byte; an empty
        // string throws StringIndexOutOfBoundsException.
        ostream.write(type.charAt(0));
    }

    public static String readFrameType(DataInputStream istream) throws IOException {
        // -1 means the peer closed the stream; the IOException it becomes makes the proxy
        // terminate.
        int b = istream.read();
        if (b < 0) {
            throw new IOException("Stream connection terminated");
        }
        return new String(new char[] { (char)b });
    }

    public static void writeString(DataOutputStream ostream, String value) throws IOException {
        byte[] bytes = value.getBytes("utf-8");
        // The prefix is a big-endian 4-byte count of UTF-8 bytes, not chars: "é" is sent as
        // 0x00000002 followed by two bytes.
        ostream.writeInt(bytes.length);
        ostream.write(bytes);
    }

    public static String readString(DataInputStream istream) throws IOException {
        int b = istream.readInt();
        // A negative count means the stream is out of step; readFully throws EOFException if fewer
        // bytes arrive than announced.
        if (b < 0) {
            throw new IOException("Unexpected negative number of octets");
        }
        byte[] bytes = new byte[b];
        istream.readFully(bytes);
        return new String(bytes, "utf-8");
    }

    public static void writePickle(DataOutputStream ostream, Object value) throws IOException {
        Pickler pickler = new Pickler(false);
        pickler.dump(value, ostream);
    }

    public static Object readPickle(DataInputStream istream) throws IOException {
        Unpickler unpickler = new Unpickler();
        return unpickler.load(istream);
    }
}
