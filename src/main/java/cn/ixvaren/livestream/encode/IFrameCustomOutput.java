package cn.ixvaren.livestream.encode;

/**
 * 负责将帧数据写入自订义输出中<br>
 */
public interface IFrameCustomOutput {

    /**
     * 负责输出帧数据
     * @param frame 帧数据
     */
    void output(byte[] frame,int offset,int len);

    /**
     * 负责初始化想过资源
     */
    void open();

    /**
     * 负责释放相关资源
     */
    void close();

}
