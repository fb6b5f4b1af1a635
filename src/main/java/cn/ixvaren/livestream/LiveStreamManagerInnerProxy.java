/*
 * Adapters that forward control calls to capture and encoding parts. LiveStreamControllerProxy
 * passes pause and resume requests to a video encoder and an audio encoder. Either encoder may be
 * null, and a missing one reports itself as paused. VideoControllerProxy forwards camera control
 * to a wrapped controller. When the camera switches or rotates, it also makes the
 * LiveStreamManager reset its video encoder in a fixed order. CapturerControllerProxy sends start
 * and stop to a video controller and then an audio controller, and either may be null.
 */
package cn.ixvaren.livestream;

import cn.ixvaren.livestream.capture.ICapturerController;
import cn.ixvaren.livestream.capture.IVideoCapturer;
import cn.ixvaren.livestream.capture.IVideoController;
import cn.ixvaren.livestream.encode.IAudioFrameEncoder;
import cn.ixvaren.livestream.encode.IVideoFrameEncoder;

public class LiveStreamManagerInnerProxy {

    /**
     * Each method acts on whichever encoders were supplied at construction and silently skips a
     * null one.
     */
    static class LiveStreamControllerProxy implements ILiveStreamController {
        private IVideoFrameEncoder mVideoFrameEncoder;
        private IAudioFrameEncoder mAudioFrameEncoder;

        public LiveStreamControllerProxy(IVideoFrameEncoder videoFrameEncoder,
                IAudioFrameEncoder audioFrameEncoder) {
            this.mVideoFrameEncoder = videoFrameEncoder;
            this.mAudioFrameEncoder = audioFrameEncoder;
        }

        @Override
        public void pauseStreaming() {
            // Video is always paused before audio, and resume below keeps the same
            // video-then-audio order.
            pauseVideoStreaming();
            pauseAudioStreaming();
        }

        @Override
        public void resumeStreaming() {
            resumeVideoStreaming();
            resumeAudioStreaming();
        }

        @Override
        public void pauseVideoStreaming() {
            if (mVideoFrameEncoder != null) {
                mVideoFrameEncoder.pause();
            }
        }

        @Override
        public void resumeVideoStreaming() {
            if (mVideoFrameEncoder != null) {
                mVideoFrameEncoder.resume();
            }
        }

        @Override
        public void pauseAudioStreaming() {
            if (mAudioFrameEncoder != null) {
                mAudioFrameEncoder.pause();
            }
        }

        @Override
        public void resumeAudioStreaming() {
            if (mAudioFrameEncoder != null) {
                mAudioFrameEncoder.resume();
            }
        }

        @Override
        public boolean isVideoStreamingPause() {
            if (mVideoFrameEncoder != null) {
                return mVideoFrameEncoder.isPause();
            }
            // With no video encoder, video streaming counts as paused, so callers never see a
            // missing encoder as live.
            return true;
        }

        @Override
        public boolean isAudioStreamingPause() {
            if (mAudioFrameEncoder != null) {
                return mAudioFrameEncoder.isPause();
            }
            // The same rule holds for audio: a null audio encoder reads as paused.
            return true;
        }
    }


    /**
     * The manager, capturer and controller are used without null checks everywhere except
     * stopCapture, so all three must be supplied.
     */
    static class VideoControllerProxy implements IVideoController {
        LiveStreamManager manager;
        IVideoCapturer capturer;
        IVideoController controller;

        VideoControllerProxy(LiveStreamManager manager, IVideoCapturer capturer, IVideoController controller) {
            this.manager = manager;
            this.capturer = capturer;
            this.controller = controller;
        }

        @Override
        public boolean hasMoreCamera() {
            return controller.hasMoreCamera();
        }

        @Override
        public boolean switchCamera(int cameraId) {
            // The cameraId argument is not used here; the capturer toggles its own stored id
            // instead.
            if (!hasMoreCamera()) {
                return false;
            }
            // Capture stops before the id changes, so restarting opens the newly selected camera.
            // The preview size is recomputed for that camera before the encoder reset and before
            // capture restarts.
            controller.stopCapture();
            capturer.switchCameraId();

            capturer.determinePreviewSize();

            manager.resetVideoEncoder();

            controller.startCapture();
            return true;
        }

        @Override
        public void rotateCamera(int rotation) {
            controller.rotateCamera(rotation);

            // Preview stays stopped while video streaming is paused, the encoder is reset and
            // streaming resumes; only then does preview start again.
            stopPreview();


            manager.getSteamController().pauseVideoStreaming();
            manager.resetVideoEncoder();
            manager.getSteamController().resumeVideoStreaming();

            startPreview();
        }

        @Override
        public void stopCapture() {
            if (controller != null) {
                controller.stopCapture();
            }
        }

        @Override
        public void startCapture() {
            controller.startCapture();
        }

        @Override
        public void stopPreview() {
            controller.stopPreview();
        }

        @Override
        public void startPreview() {
            controller.startPreview();
        }
    }

    /**
     * Every call fans out first to the video controller and then to the audio controller, skipping
     * any that is null.
     */
    static class CapturerControllerProxy implements ICapturerController {
        ICapturerController vidioController;
        ICapturerController audioController;

        CapturerControllerProxy(ICapturerController vidioController, ICapturerController audioController) {
            this.vidioController = vidioController;
            this.audioController = audioController;
        }

        @Override
        public void stopCapture() {
            if (vidioController != null) {
                vidioController.stopCapture();
            }
            if (audioController != null) {
                audioController.stopCapture();
            }
        }

        @Override
        public void startCapture() {
            if (vidioController != null) {
                vidioController.startCapture();
            }
            if (audioController != null) {
                audioController.startCapture();
            }
        }
    }

}
