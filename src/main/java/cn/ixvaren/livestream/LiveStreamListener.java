package cn.ixvaren.livestream;

import cn.ixvaren.livestream.remote.RtmpStatus;

/**
 * Hears the state of a live stream: each connect or publish attempt, the start of streaming and
 * its end with the reason.
 */
public interface LiveStreamListener {

    void onLiveStreamConnecting(RtmpStatus status, int tries);

    void onLiveStreamStart();

    void onLiveStreamStop(RtmpStatus reason);
}
