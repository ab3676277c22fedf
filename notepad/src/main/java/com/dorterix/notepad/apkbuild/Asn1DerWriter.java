/*
 * Builds DER-encoded ASN.1 values as byte arrays. Each helper returns one complete
 * tag-length-value element. The constructed helpers (SEQUENCE, SET, context [0]) take children
 * that are already encoded, concatenate them and wrap the result. No state is kept, so nested
 * structures are built by passing inner results into outer helpers.
 */
package com.dorterix.notepad.apkbuild;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.StringTokenizer;

/**
 * Minimal DER encoder for ASN.1 structures.
 *
 * These are stateless helpers over byte arrays.
 */
public class Asn1DerWriter {

    // Universal tags
    public static final int TAG_INTEGER       = 0x02;
    public static final int TAG_OCTET_STRING  = 0x04;
    public static final int TAG_NULL          = 0x05;
    public static final int TAG_OID           = 0x06;
    public static final int TAG_SEQUENCE      = 0x30; // constructed
    public static final int TAG_SET           = 0x31; // constructed

    // Context-specific, constructed, [0]
    public static final int TAG_CONTEXT_0     = 0xA0;

    /**
     * Lengths below 128 use the one-byte short form. Longer lengths use the long form: 0x80 ORed
     * with the number of length bytes, then the length big-endian. For example, 300 gives
     * BigInteger bytes 01 2C and is written as 82 01 2C; 200 gives 00 C8, the sign byte is
     * stripped, and it is written as 81 C8.
     */
    private static void writeLength(ByteArrayOutputStream out, int len) {
        if (len < 0x80) {
            out.write(len);
        } else {
            byte[] big = BigInteger.valueOf(len).toByteArray();
            // BigInteger may prepend a 0x00 sign byte; strip it.
            int start = (big.length > 1 && big[0] == 0) ? 1 : 0;
            int n = big.length - start;
            out.write(0x80 | n);
            out.write(big, start, n);
        }
    }

    /** Wraps a body with tag + DER length. */
    public static byte[] wrap(int tag, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        writeLength(out, body.length);
        try {
            out.write(body);
        } catch (IOException ignored) {
            // ByteArrayOutputStream never throws
        }
        return out.toByteArray();
    }

    /** Concatenates BER/DER fragments. */
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    public static byte[] sequence(byte[]... elements) {
        return wrap(TAG_SEQUENCE, concat(elements));
    }

    public static byte[] set(byte[]... elements) {
        return wrap(TAG_SET, concat(elements));
    }

    public static byte[] contextConstructed0(byte[] body) {
        return wrap(TAG_CONTEXT_0, body);
    }

    public static byte[] nullValue() {
        // NULL has no content, so its length byte is zero.
        return new byte[] { (byte) TAG_NULL, 0x00 };
    }

    public static byte[] octetString(byte[] bytes) {
        return wrap(TAG_OCTET_STRING, bytes);
    }

    public static byte[] integer(BigInteger value) {
        // toByteArray yields the minimal two's-complement form that DER INTEGER needs, so 128
        // becomes 00 80 and is not read as negative.
        return wrap(TAG_INTEGER, value.toByteArray());
    }

    public static byte[] integer(int value) {
        return integer(BigInteger.valueOf(value));
    }

    /** Encodes a dotted OID such as "1.2.840.113549.1.1.5". */
    public static byte[] oid(String dotted) {
        StringTokenizer st = new StringTokenizer(dotted, ".");
        int first = Integer.parseInt(st.nextToken());
        int second = Integer.parseInt(st.nextToken());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The first two arcs share one byte as first*40+second, so "1.2" becomes 42 (0x2A).
        body.write(first * 40 + second);
        while (st.hasMoreTokens()) {
            long val = Long.parseLong(st.nextToken());
            // Base-128, big-endian, continuation bit on all but last byte.
            byte[] tmp = new byte[10];
            int i = tmp.length - 1;
            tmp[i] = (byte) (val & 0x7F);
            val >>= 7;
            // Digits are filled from the end of tmp so they come out most significant first. For
            // example, 840 yields 86 48: 840 & 0x7F is 0x48, and 840 >> 7 is 6, written as 0x86.
            // An arc of 0 still emits a single 00.
            while (val > 0) {
                tmp[--i] = (byte) ((val & 0x7F) | 0x80);
                val >>= 7;
            }
            body.write(tmp, i, tmp.length - i);
        }
        return wrap(TAG_OID, body.toByteArray());
    }
}
