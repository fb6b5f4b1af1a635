/*
 * Splits a video tag byte into its two nibbles.
 */
package com.quanoria.uv.core.media;

/**
 * Fields of the first byte of an FLV video tag: frame type in the high nibble (1 key frame,
 * 2 inter frame, 5 info/command frame), codec id in the low nibble (7 AVC).
 */
public final class VideoTag {

    private VideoTag() {
    }

    public static int getCodec(final int tag) {
        return tag & 0x0F;
    }

    public static int getFrameType(final int tag) {
        // E.g. tag 0x17 gives frame type 1 and codec 7.
        return (tag >> 4) & 0x0F;
    }
}
