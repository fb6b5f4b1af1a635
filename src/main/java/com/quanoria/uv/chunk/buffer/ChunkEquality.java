package com.quanoria.uv.chunk.buffer;

import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.chunk.Chunk;
import com.quanoria.uv.chunk.ChunkPayload;

import java.util.Arrays;

/**
 * <p>
 * Chunk equality utilities.
 * </p>
 */
public final class ChunkEquality {

    private ChunkEquality() {
    }

    /**
     * <p>
     * Compares two protocol statistics to determine whether they have the same
     * values.
     * </p>
     * 
     * @param s1
     * @param s2
     * @return
     */
    public static boolean sameStatistics(final ProtocolLayerInfo s1,
            final ProtocolLayerInfo s2) {

        // Every counter must match. Comparing one snapshot with itself always gives true.
        if (s1.timestamp != s2.timestamp) {
            return false;
        }

        if (s1.readBytes != s2.readBytes) {
            return false;
        }

        if (s1.writtenBytes != s2.writtenBytes) {
            return false;
        }

        if (s1.readPackets != s2.readPackets) {
            return false;
        }

        if (s1.writtenPackets != s2.writtenPackets) {
            return false;
        }

        if (s1.communicationReadBytes != s2.communicationReadBytes) {
            return false;
        }

        if (s1.communicationWrittenBytes != s2.communicationWrittenBytes) {
            return false;
        }

        return true;
    }

    /**
     * <p>
     * Compares two chunk headers to determine whether they have the same
     * values.
     * </p>
     * <p>
     * It does not compare chunk types of headers being compared.
     * </p>
     * 
     * @param h1
     * @param h2
     * @return
     */
    public static boolean sameHeader(final Chunk.Header h1,
            final Chunk.Header h2) {

        // The header type and timestamp are left out, so a compressed header and a full header for
        // the same message compare as equal.
        if (h1.channelId != h2.channelId) {
            return false;
        }

        if (h1.messageType != h2.messageType) {
            return false;
        }

        if (h1.length != h2.length) {
            return false;
        }

        if (h1.streamId != h2.streamId) {
            return false;
        }

        return true;
    }

    /**
     * <p>
     * Compares two chunk payloads to determine whether they have the same
     * values.
     * </p>
     * 
     * @param p1
     * @param p2
     * @return
     */
    public static boolean samePayload(final ChunkPayload p1, final ChunkPayload p2) {

        if (p1.firstId != p2.firstId) {
            return false;
        }

        if (p1.secondId != p2.secondId) {
            return false;
        }

        if (p1.thirdId != p2.thirdId) {
            return false;
        }

        // Arrays.equals treats two null arrays as equal.
        if (!Arrays.equals(p1.firstData, p2.firstData)) {
            return false;
        }

        if (!Arrays.equals(p1.secondData, p2.secondData)) {
            return false;
        }

        if (!Arrays.equals(p1.thirdData, p2.thirdData)) {
            return false;
        }

        return true;
    }
}
