/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters.
 * digest resets the chaining state and passes the bytes to update, which gathers them into 64-byte
 * blocks and runs transformBlock on each full block. padMessage then appends the 0x80 marker, zero
 * fill and the 64-bit length so the last block completes, and toHexString reads the final state.
 * Bytes are held one per char, and 32-bit words sit in the low bits of longs, masked after each
 * addition to keep unsigned arithmetic modulo 2^32. All progress lives in instance fields these
 * methods share, so one instance works on one message at a time.
 */
package com.jalvetra.util;

import java.nio.charset.StandardCharsets;

public class Md5Hasher {
    /**
     * Left-rotation amounts for the MD5 steps, four per round; each round cycles A, B, C, D
     * through its sixteen steps.
     */
    private static long round1ShiftA = 7;
    private static long round1ShiftB = 12;
    private static long round1ShiftC = 17;
    private static long round1ShiftD = 22;

    private static long round2ShiftA = 5;
    private static long round2ShiftB = 9;
    private static long round2ShiftC = 14;
    private static long round2ShiftD = 20;

    private static long round3ShiftA = 4;
    private static long round3ShiftB = 11;
    private static long round3ShiftC = 16;
    private static long round3ShiftD = 23;

    private static long round4ShiftA = 6;
    private static long round4ShiftB = 10;
    private static long round4ShiftC = 15;
    private static long round4ShiftD = 21;

    /**
     * Padding source: one 0x80 byte then zeros; padMessage takes between 1 and 64 of these.
     */
    private static char[] padding = {0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Holds bytes not yet hashed, fewer than 64 between calls, at positions given by byteCount mod
     * 64.
     */
    private char[] pendingBlock = new char[64];
    private long[] state = new long[4];
    /**
     * Total bytes fed to update, including padding once padMessage has run.
     */
    private long byteCount = 0;

    public Md5Hasher() {
        reset();
    }

    /**
     * Resetting first makes each call independent of earlier digests on the same instance.
     */
    public String digest(String string) {
        reset();
        // The text's UTF-8 bytes, one char (0-255) each, so every character hashes as its bytes.
        char[] chars = new String(string.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1).toCharArray();
        update(chars, chars.length);
        padMessage();
        return toHexString().toString();
    }

    /**
     * Packs 64 bytes into 16 little-endian words, for example bytes 0x01, 0x02, 0x03, 0x04 give
     * 0x04030201.
     */
    private static long[] toWords(char[] bytes) {
        long[] x = new long[16];
        int index = 0;
        for (int i = 0; i < bytes.length; i += 4) {
            x[index++] = bytes[i] + 256L * bytes[i + 1] + 65536L * bytes[i + 2] + 16777216L * bytes[i + 3];
        }

        return x;
    }

    /**
     * Runs the four rounds of sixteen steps over one 64-byte block; the working variables rotate
     * roles a, d, c, b so each step updates the next one.
     */
    private static void transformBlock(long[] state, char[] pendingBlock) {
        long a = state[0];
        long b = state[1];
        long c = state[2];
        long d = state[3];

        long[] x = toWords(pendingBlock);

        //round 1
        a = roundF(a, b, c, d, x[0], round1ShiftA, 3614090360L);
        d = roundF(d, a, b, c, x[1], round1ShiftB, 3905402710L);
        c = roundF(c, d, a, b, x[2], round1ShiftC, 606105819L);
        b = roundF(b, c, d, a, x[3], round1ShiftD, 3250441966L);

        a = roundF(a, b, c, d, x[4], round1ShiftA, 4118548399L);
        d = roundF(d, a, b, c, x[5], round1ShiftB, 1200080426L);
        c = roundF(c, d, a, b, x[6], round1ShiftC, 2821735955L);
        b = roundF(b, c, d, a, x[7], round1ShiftD, 4249261313L);

        a = roundF(a, b, c, d, x[8], round1ShiftA, 1770035416L);
        d = roundF(d, a, b, c, x[9], round1ShiftB, 2336552879L);
        c = roundF(c, d, a, b, x[10], round1ShiftC, 4294925233L);
        b = roundF(b, c, d, a, x[11], round1ShiftD, 2304563134L);

        a = roundF(a, b, c, d, x[12], round1ShiftA, 1804603682L);
        d = roundF(d, a, b, c, x[13], round1ShiftB, 4254626195L);
        c = roundF(c, d, a, b, x[14], round1ShiftC, 2792965006L);
        b = roundF(b, c, d, a, x[15], round1ShiftD, 1236535329L);

        //round 2
        a = roundG(a, b, c, d, x[1], round2ShiftA, 4129170786L);
        d = roundG(d, a, b, c, x[6], round2ShiftB, 3225465664L);
        c = roundG(c, d, a, b, x[11], round2ShiftC, 643717713L);
        b = roundG(b, c, d, a, x[0], round2ShiftD, 3921069994L);

        a = roundG(a, b, c, d, x[5], round2ShiftA, 3593408605L);
        d = roundG(d, a, b, c, x[10], round2ShiftB, 38016083L);
        c = roundG(c, d, a, b, x[15], round2ShiftC, 3634488961L);
        b = roundG(b, c, d, a, x[4], round2ShiftD, 3889429448L);

        a = roundG(a, b, c, d, x[9], round2ShiftA, 568446438L);
        d = roundG(d, a, b, c, x[14], round2ShiftB, 3275163606L);
        c = roundG(c, d, a, b, x[3], round2ShiftC, 4107603335L);
        b = roundG(b, c, d, a, x[8], round2ShiftD, 1163531501L);

        a = roundG(a, b, c, d, x[13], round2ShiftA, 2850285829L);
        d = roundG(d, a, b, c, x[2], round2ShiftB, 4243563512L);
        c = roundG(c, d, a, b, x[7], round2ShiftC, 1735328473L);
        b = roundG(b, c, d, a, x[12], round2ShiftD, 2368359562L);

        // round 3
        a = roundH(a, b, c, d, x[5], round3ShiftA, 4294588738L);
        d = roundH(d, a, b, c, x[8], round3ShiftB, 2272392833L);
        c = roundH(c, d, a, b, x[11], round3ShiftC, 1839030562L);
        b = roundH(b, c, d, a, x[14], round3ShiftD, 4259657740L);

        a = roundH(a, b, c, d, x[1], round3ShiftA, 2763975236L);
        d = roundH(d, a, b, c, x[4], round3ShiftB, 1272893353L);
        c = roundH(c, d, a, b, x[7], round3ShiftC, 4139469664L);
        b = roundH(b, c, d, a, x[10], round3ShiftD, 3200236656L);

        a = roundH(a, b, c, d, x[13], round3ShiftA, 681279174L);
        d = roundH(d, a, b, c, x[0], round3ShiftB, 3936430074L);
        c = roundH(c, d, a, b, x[3], round3ShiftC, 3572445317L);
        b = roundH(b, c, d, a, x[6], round3ShiftD, 76029189L);

        a = roundH(a, b, c, d, x[9], round3ShiftA, 3654602809L);
        d = roundH(d, a, b, c, x[12], round3ShiftB, 3873151461L);
        c = roundH(c, d, a, b, x[15], round3ShiftC, 530742520L);
        b = roundH(b, c, d, a, x[2], round3ShiftD, 3299628645L);

        //round 4
        a = roundI(a, b, c, d, x[0], round4ShiftA, 4096336452L);
        d = roundI(d, a, b, c, x[7], round4ShiftB, 1126891415L);
        c = roundI(c, d, a, b, x[14], round4ShiftC, 2878612391L);
        b = roundI(b, c, d, a, x[5], round4ShiftD, 4237533241L);

        a = roundI(a, b, c, d, x[12], round4ShiftA, 1700485571L);
        d = roundI(d, a, b, c, x[3], round4ShiftB, 2399980690L);
        c = roundI(c, d, a, b, x[10], round4ShiftC, 4293915773L);
        b = roundI(b, c, d, a, x[1], round4ShiftD, 2240044497L);

        a = roundI(a, b, c, d, x[8], round4ShiftA, 1873313359L);
        d = roundI(d, a, b, c, x[15], round4ShiftB, 4264355552L);
        c = roundI(c, d, a, b, x[6], round4ShiftC, 2734768916L);
        b = roundI(b, c, d, a, x[13], round4ShiftD, 1309151649L);

        a = roundI(a, b, c, d, x[4], round4ShiftA, 4149444226L);
        d = roundI(d, a, b, c, x[11], round4ShiftB, 3174756917L);
        c = roundI(c, d, a, b, x[2], round4ShiftC, 718787259L);
        b = roundI(b, c, d, a, x[9], round4ShiftD, 3951481745L);

        // Adding the block's result back into the previous state, modulo 2^32, chains this block
        // to all earlier ones.
        state[0] = (state[0] + a) & 0xFFFFFFFFL;
        state[1] = (state[1] + b) & 0xFFFFFFFFL;
        state[2] = (state[2] + c) & 0xFFFFFFFFL;
        state[3] = (state[3] + d) & 0xFFFFFFFFL;
    }

    private static long roundF(long a, long b, long c, long d, long x, long s, long t) {
        // ~b sets the upper 32 bits of the long, but only the low 32 bits of the sum matter and
        // the mask below removes the rest.
        long z = a + ((b & c) | (~b & d)) + x + t;
        z &= 0xFFFFFFFFL;
        // A 32-bit left rotation inside a long: for s = 7 the top seven bits of z move to the
        // bottom, and the mask clears the bits pushed above bit 31.
        long y = (z << s) | (z >>> (32 - s));
        y  &= 0xFFFFFFFFL;
        y += b;
        y &= 0xFFFFFFFFL;
        return y;
    }

    private static long roundG(long a, long b, long c, long d, long x, long s, long t) {
        long z = a + ((b & d) | (c & ~d)) + x + t;
        z &= 0xFFFFFFFFL;
        long y = (z << s) | (z >>> (32 - s));
        y  &= 0xFFFFFFFFL;
        y += b;
        y &= 0xFFFFFFFFL;
        return y;
    }

    private static long roundH(long a, long b, long c, long d, long x, long s, long t) {
        long z = a + (b ^ c ^ d) + x + t;
        z &= 0xFFFFFFFFL;
        long y = (z << s) | (z >>> (32 - s));
        y  &= 0xFFFFFFFFL;
        y += b;
        y &= 0xFFFFFFFFL;
        return y;
    }

    private static long roundI(long a, long b, long c, long d, long x, long s, long t) {
        // b | ~d carries set bits above bit 31, which the mask on z discards, so the sum is still
        // correct modulo 2^32.
        long z = a + (c ^ (b | ~d)) + x + t;
        z &= 0xFFFFFFFFL;
        long y = (z << s) | (z >>> (32 - s));
        y  &= 0xFFFFFFFFL;
        y += b;
        y &= 0xFFFFFFFFL;
        return y;
    }

    /**
     * Fills the pending block from its current offset, hashes it once full, hashes each further
     * whole 64-byte chunk straight from inbuf, and keeps the tail. For example, with byteCount 60
     * and 10 new bytes, 4 complete the block, the chunk loop is skipped since 4 + 63 is not below
     * 10, and 6 bytes land at positions 0 to 5.
     */
    private void update(char[] inbuf, long inputLen) {
        int i, index, partialLen;
        index = (int) ((byteCount) % 64);
        // byteCount grows before any hashing, so the offset for the next call already counts this
        // input.
        byteCount = byteCount + inputLen;
        partialLen = 64 - index;

        if (inputLen >= partialLen) {
            for (i = 0; i < partialLen; i++) {
                pendingBlock[(i + index)] = inbuf[i];
            }

            transformBlock(state, pendingBlock);

            for (i = partialLen; i + 63 < inputLen; i += 64) {
                for(int j = 0; j < 64; j++) {
                    pendingBlock[j] = inbuf[j + i];
                }

                transformBlock(state, pendingBlock);
            }
            index = 0;

        } else {
            // No block filled, so all input is copied starting at the existing offset.
            i = 0;
        }

        for (int k = 0; k < inputLen - i; k++) {
            pendingBlock[index + k] = inbuf[i + k];
        }
    }

    /**
     * The bit length is computed before the padding updates, which raise byteCount and would
     * otherwise change it.
     */
    public void padMessage() {
        long bitLength;
        int index, paddingLen;

        char[] bits = new char[8];
        bitLength = byteCount * 8;
        bits[0] = (char) (bitLength & 0xFF);
        bits[1] = (char) (bitLength >>> 8 & 0xFF);
        bits[2] = (char) (bitLength >>> 16 & 0xFF);
        bits[3] = (char) (bitLength >>> 24 & 0xFF);
        bits[4] = (char) (bitLength >>> 32 & 0xFF);
        bits[5] = (char) (bitLength >>> 40 & 0xFF);
        bits[6] = (char) (bitLength >>> 48 & 0xFF);
        bits[7] = (char) (bitLength >>> 56 & 0xFF);

        index = (int) byteCount % 64;

        // Padding ends 8 bytes short of a block boundary: 3 bytes so far take 53 padding bytes,
        // making 64 with the length; 60 bytes take 60, making 128, since fewer than 8 would be
        // left in the first block.
        if (index < 56) {
            paddingLen = 56 - index;
        } else {
            paddingLen = 120 - index;
        }

        update(padding, paddingLen);
        update(bits, 8);
    }

    /**
     * Writes each state word low byte first, two hex digits per byte, giving 32 characters.
     */
    private StringBuffer toHexString() {
        long a_byte;
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 32; j += 8) {
                a_byte = (state[i] >>> j) & 0xFF;
                // Long.toHexString drops leading zeros, so one-digit bytes get a "0" in front.
                if (a_byte < 16) {
                    sb.append("0" + Long.toHexString(a_byte));
                } else {
                    sb.append(Long.toHexString(a_byte));
                }
            }
        }

        return sb;
    }

    /**
     * Sets byteCount to zero and loads the MD5 initial chaining words; leftover bytes in
     * pendingBlock are ignored because the offset restarts at zero.
     */
    public void reset() {
        byteCount = 0;

        state[0] = 0x67452301L;
        state[1] = 0xEFCDAB89L;
        state[2] = 0x98BADCFEL;
        state[3] = 0x10325476L;
    }
}
