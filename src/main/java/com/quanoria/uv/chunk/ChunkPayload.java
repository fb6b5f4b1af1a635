/*
 * A mutable holder with public fields and no logic; its byte arrays stay null and its numbers zero
 * until something sets them.
 */
package com.quanoria.uv.chunk;

/**
 * <p>
 * What the handshake exchanged: the version bytes and handshake blocks sent and received
 * (first = C0/C1, second = S0/S1, third = S2), the ciphers of an encrypted session, the time the
 * handshake finished and the data for a verification reply.
 * </p>
 */
public final class ChunkPayload {

    public int firstId;
    public byte[] firstData;
    public int secondId;
    public byte[] secondData;
    public int thirdId;
    public byte[] thirdData;

    public byte[] inputCipher;
    public byte[] outputCipher;
    public long startTime;
    public byte[] verificationData;
}
