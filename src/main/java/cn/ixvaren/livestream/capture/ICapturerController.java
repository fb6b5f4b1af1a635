/*
 * Start and stop control shared by both audio and video capture.
 */
package cn.ixvaren.livestream.capture;

public interface ICapturerController {
    void stopCapture();
    void startCapture();
}
