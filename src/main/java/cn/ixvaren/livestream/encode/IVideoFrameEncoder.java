package cn.ixvaren.livestream.encode;

/**
 * 视频编码器<br>
 */
public interface IVideoFrameEncoder extends IFrameEncoder {

    /**
     * 负责编码帧数据<br>
     * @param yuvNV12Frame NV12格式YUV视频帧数据
     * @return 编码后的数据
     */
    byte[] encode(byte[] yuvNV12Frame, int rotation);


    /**
     * 设置帧视频尺寸<br>
     * @param width 宽
     * @param height 高
     * @return 当前视频帧编码器
     */
    IVideoFrameEncoder setVideoSize(int width, int height);

}
