package cn.ixvaren.livestream;

/**
 * Debug switches of the live stream library: each turns on the verbose log of one part.
 */
public class LiveStreamConfig {

    /** Frame queue of the encode process. */
    public static boolean LIVE_STREAM_DEBUG_ON = false;

    /** Camera capture. */
    public static boolean VIDEO_CAPTURE_DEBUG_ON = false;

    /** H.264 encoding. */
    public static boolean VIDEO_ENCODE_DEBUG_ON = false;

    /** AAC encoding. */
    public static boolean AUDIO_ENCODE_DEBUG_ON = false;

    /** RTMP connection, publishing and remote calls. */
    public static boolean RTMP_REMOTE_DEBUG_ON = false;
}
