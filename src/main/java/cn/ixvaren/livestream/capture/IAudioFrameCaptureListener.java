/*
 * Receives each chunk of raw audio bytes as it is captured.
 */
package cn.ixvaren.livestream.capture;

public interface IAudioFrameCaptureListener {
    void onFrameCaptured(byte[] frame);
}
