package cn.ixvaren.livestream.encode;

/**
 * 帧编码结束回调接口<br>
 */
public interface FrameEncodeCallback {

    /**
     * 负责编码帧<br>
     * @param frame 编码后的帧数据
     * @param isHeaderFrame 是否是头帧
     * @param frameType 帧类型(音频，视频)
     */
    void onFrameEncoded(byte[] frame,boolean isHeaderFrame,FrameType frameType);

}
