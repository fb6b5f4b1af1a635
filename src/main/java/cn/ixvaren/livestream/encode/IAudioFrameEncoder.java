package cn.ixvaren.livestream.encode;

/**
 * 声音帧编码器<br>
 */
public interface IAudioFrameEncoder extends IFrameEncoder {

    /**
     * 负责PCM声音帧数据编码<br>
     * @param pcmFrame PCM音频帧数据
     * @return 编码后的数据
     */
    byte[] encode(byte[] pcmFrame);

}
