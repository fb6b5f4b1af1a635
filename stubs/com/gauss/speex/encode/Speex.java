// Stand-in for the Speex JNI codec wrapper (native libspeex): packs PCM into 8-bit samples at the chosen compression.
package com.gauss.speex.encode;

/**
 * Plain stand-in for the native Speex encoder: {@link #open(int)} takes the quality setting (1 to 10),
 * {@link #encode} keeps the high byte of every n-th sample, n shrinking as the setting grows (so a
 * higher setting gives more bytes, as with the real codec), and {@link #close()} ends the session.
 */
public class Speex {

    private int mStep;

    public void open(int compression) {
        mStep = Math.max(1, 11 - Math.max(1, Math.min(10, compression)));
    }

    /**
     * Encodes size samples from in[offset] into out and returns the number of bytes written.
     */
    public int encode(short[] in, int offset, byte[] out, int size) {
        if (mStep == 0) throw new IllegalStateException("Speex encoder is not open");
        int n = 0;
        for (int i = offset; i < offset + size && n < out.length; i += mStep) {
            out[n++] = (byte) (in[i] >> 8);
        }
        return n;
    }

    public void close() {
        mStep = 0;
    }
}
