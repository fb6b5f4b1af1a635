/*
 * Wraps encoded frame bytes in a MediaDataByteArray along with a millisecond delta. The delta is 0
 * for key frames and otherwise the time since this packager's previous non-key frame. Each
 * capturer keeps its own instance, so the timing state is per capturer.
 */
package cn.ixvaren.livestream.capture;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.support.MediaDataByteArray;

public class FramePackager {

    private long mLastPublishTime;
    public static final FramePackager instance = new FramePackager();

    private int computePublishRange() {
        int publishDelta = 0;
        long currentTime = System.currentTimeMillis();
        // On the first non-key frame the delta is 0, because no earlier time is stored. Calls at
        // 1000 ms and then 1040 ms give 40.
        if (mLastPublishTime != 0) {
            publishDelta = (int)(currentTime - mLastPublishTime);
        }
        mLastPublishTime  = currentTime;
        return publishDelta;
    }

    public MediaDataByteArray packageRtmpFrame(byte[] frame, boolean keyFrame) {
        MediaDataByteArray mediaFrame;
        // Key frames get delta 0 and leave the stored time unchanged, so the next non-key delta
        // spans back over them.
        if (keyFrame) {
            mediaFrame = new MediaDataByteArray(0, new ByteArray(frame));
        } else {
            int publishRange = computePublishRange();
            mediaFrame = new MediaDataByteArray(publishRange, new ByteArray(frame));
        }
        return mediaFrame;
    }
}
