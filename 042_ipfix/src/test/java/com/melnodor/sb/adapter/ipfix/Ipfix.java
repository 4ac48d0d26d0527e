package com.melnodor.sb.adapter.ipfix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Builds IPFIX messages (RFC 7011) for the tests: a message is its 16-byte header and sets; a set is its id, its
 * length and its records, written big-endian.
 */
final class Ipfix {
    static final int TEMPLATE_SET = 2;
    static final int OPTIONS_TEMPLATE_SET = 3;
    static final int VARIABLE = 65535;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Ipfix u8(int v) {
        out.write(v);
        return this;
    }

    Ipfix u16(int v) {
        return u8(v >> 8).u8(v & 0xFF);
    }

    Ipfix u32(long v) {
        return u16((int) (v >>> 16) & 0xFFFF).u16((int) v & 0xFFFF);
    }

    Ipfix u64(long v) {
        return u32(v >>> 32).u32(v & 0xFFFFFFFFL);
    }

    Ipfix f64(double v) {
        return u64(Double.doubleToLongBits(v));
    }

    Ipfix bytes(int... values) {
        for (int v : values) {
            u8(v);
        }
        return this;
    }

    /** a value of a variable-length field: its one-byte length, then the bytes */
    Ipfix varString(String s) {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        u8(b.length);
        out.write(b, 0, b.length);
        return this;
    }

    /** a field specifier of the IANA enterprise */
    Ipfix field(int id, int length) {
        return u16(id).u16(length);
    }

    /** a field specifier of a private enterprise */
    Ipfix field(int id, int length, long enterprise) {
        return u16(0x8000 | id).u16(length).u32(enterprise);
    }

    byte[] toBytes() {
        return out.toByteArray();
    }

    static byte[] set(int id, Ipfix records) {
        byte[] body = records.toBytes();
        return ByteBuffer.allocate(4 + body.length).putShort((short) id).putShort((short) (4 + body.length)).put(body).array();
    }

    static byte[] message(long sequence, byte[]... sets) {
        int length = 16;
        for (byte[] s : sets) {
            length += s.length;
        }
        ByteBuffer b = ByteBuffer.allocate(length).putShort((short) 10).putShort((short) length)
                .putInt(1700000000).putInt((int) sequence).putInt(1);
        for (byte[] s : sets) {
            b.put(s);
        }
        return b.array();
    }
}
