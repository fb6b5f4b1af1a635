/*
 * Audio capturer contract: control, frame publishing, and a raw-frame listener.
 */
package cn.ixvaren.livestream.capture;

public interface IAudioCapturer extends ICapturer, IAudioController {
    void setFrameCaptureListener(IAudioFrameCaptureListener fameCaptureListener);
}
