/*
 * Extends the AAC encoder so that, once a callback is set, each codec header and each AAC output
 * is wrapped with a two-byte prefix and pushed straight to that callback instead of being returned
 * from encode. The header goes out with isHeaderFrame true and second prefix byte 0x00, each AAC
 * output with false and 0x01. Without a callback every hook falls back to the base behaviour and
 * encode returns raw AAC bytes.
 */
package cn.ixvaren.livestream.encode.impl;

import cn.ixvaren.livestream.LiveStreamConfig;
import cn.ixvaren.livestream.encode.FrameEncodeCallback;
import cn.ixvaren.livestream.encode.FrameType;
import cn.ixvaren.livestream.encode.IFrameEncoderCallbackable;
import cn.ixvaren.livestream.util.DumpUtil;

/**
 * Aac音频编码RTMP<br>
 */
public class AudioFrameAacRtmpEncoder extends AudioFrameAacEncoder implements IFrameEncoderCallbackable{

    private FrameEncodeCallback mEncodeCallback;

    @Override
    public void setEncodeCallback(FrameEncodeCallback encodeCallback) {
        mEncodeCallback = encodeCallback;
    }


    @Override
    protected boolean onSpecHeaderEncoded(byte[] frame, int len) {
        // Without a callback the header is only kept by the base class.
        if (mEncodeCallback == null) return false;
        sendSpecHeader(frame,len);
        return true;
    }

    private void sendSpecHeader(byte[] frame, int len){
        // Two prefix bytes plus the header: a 2-byte header yields a 4-byte frame.
        byte[] frameTemp = new byte[len + 2];
        frameTemp[0] = (byte) 0xAF;
        frameTemp[1] = (byte) 0x00;
        System.arraycopy(frame, 0, frameTemp, 2, frame.length);
        if (LiveStreamConfig.AUDIO_ENCODE_DEBUG_ON) DumpUtil.echoHex(tag,"SpecFrame",frameTemp);
        mEncodeCallback.onFrameEncoded(frameTemp,true,FrameType.Audio);
    }


    @Override
    protected boolean onAacFrameEncoded(byte[] frame, int len) {

        // Returning true makes the base class reset aacLen to 0, so each AAC output is sent alone
        // instead of being concatenated.
        if (mEncodeCallback != null){
            byte[] frameTemp = new byte[len + 2];

            frameTemp[0] = (byte) 0xAF;
            frameTemp[1] = (byte) 0x01;
            System.arraycopy(frame, 0, frameTemp, 2, len);
            if (LiveStreamConfig.AUDIO_ENCODE_DEBUG_ON) DumpUtil.echoHex(tag,"ACCFrame",frameTemp);
            mEncodeCallback.onFrameEncoded(frameTemp,false,FrameType.Audio);
            return true;
        }else{
            return super.onAacFrameEncoded(frame, len);
        }
    }

    @Override
    protected boolean onFrameEncoded(byte[] frame, int len) {
        // With a callback every output has already been sent, so true makes the base encode return
        // null and nothing is delivered twice.
        if (mEncodeCallback != null) return true;
        else return super.onFrameEncoded(frame, len);
    }


}
