/*
 * Publishes an encoded frame; the flag marks it as a key frame.
 */
package cn.ixvaren.livestream.capture;

public interface ICapturer {
    void publishFrame(byte[] frameData, boolean isSpsPpsFrame);
}
