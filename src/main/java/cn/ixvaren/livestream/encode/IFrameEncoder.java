package cn.ixvaren.livestream.encode;

/**
 * 帧编码器接口<br>
 */
public interface IFrameEncoder {

    /**
     * 初始化编码器连接或文件<br>
     */
    void open();

    /**
     * 断开编码器连接和文件<br>
     */
    void close();

    /**
     * 暂停编码<br>
     */
    void pause();

    /**
     * 恢复编码<br>
     */
    void resume();

    /**
     * 是否打开<br>
     * @return 打开返回true, 否则返回false
     */
    boolean isOpen();

    /**
     * 是否暂停<br>
     * @return 暂停返回true, 否则返回false
     */
    boolean isPause();

}
