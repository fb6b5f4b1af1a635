package cn.ixvaren.livestream.encode;

/**
 * 支持帧编码器接口<br>
 */
public interface IFrameEncoderCallbackable {

    /**
     * 设置帧编码回调<br>
     * @param encodeCallback
     */
    void setEncodeCallback(FrameEncodeCallback encodeCallback);


}
