package cn.ixvaren.livestream.encode;

/**
 * 帧类型<br>
 */
public enum FrameType {
    /**
     * 视频帧类型
     */
    Video,
    /**
     * 音频帧类型
     */
    Audio

}
