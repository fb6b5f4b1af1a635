/*
 * Encodes mono PCM audio to AAC with an Android MediaCodec and returns each call's encoded output
 * as one byte array. The codec is created in the constructor, configured from the sample rate and
 * bit rate in open, and stopped and released in close, so setSampleRate and setBitRate must be
 * called before open. encode feeds the whole PCM frame to the codec, then drains whatever output
 * is ready, keeping codec-config output as mSpecHeader and appending AAC output to mAacBuff. Three
 * protected hooks let subclasses take the header, each AAC output and the assembled result;
 * returning true from them changes what encode keeps and returns.
 */
package cn.ixvaren.livestream.encode.impl;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import cn.ixvaren.livestream.LiveStreamConfig;
import cn.ixvaren.livestream.encode.IAudioFrameEncoder;
import cn.ixvaren.livestream.util.DumpUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC声音帧编码器<br>
 */
public class AudioFrameAacEncoder implements IAudioFrameEncoder{


    protected String tag = getClass().getSimpleName();

    public static final String MIME_TYPE = "audio/mp4a-latm";

    private MediaCodec mMediaCodec;

    private int mSampleRate;

    private int mBitRate;

    private boolean mPause;

    private boolean mOpen;

    /**
     * Accumulation buffer of 1024 bytes, allocated in open and dropped in close; outputs drained
     * in one encode call are appended here.
     */
    private byte[] mAacBuff;

    private byte[] mSpecHeader;

    /**
     * Fails with a RuntimeException wrapping the IOException if no encoder exists for the AAC MIME
     * type.
     */
    public AudioFrameAacEncoder() {
        try {
            mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    public AudioFrameAacEncoder setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
        return this;
    }

    public AudioFrameAacEncoder setBitRate(int bitRate) {
        mBitRate = bitRate;
        return this;
    }


    @Override
    public byte[] encode(byte[] pcmFrame) {

        // While paused the PCM input is discarded and nothing is returned.
        if (mPause) return null;

        // These arrays are indexed by the buffer indices that dequeueInputBuffer and
        // dequeueOutputBuffer return.
        ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

        int aacLen = 0;
        int inputLen = 0;
        // Splits the PCM frame across input buffers: with 4096 bytes and 2048 bytes free per
        // buffer, two buffers of 2048 are queued.
        while (inputLen < pcmFrame.length) {

            // A timeout of -1 blocks until the codec frees an input buffer.
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                int putLen = pcmFrame.length - inputLen;
                if (putLen > inputBuffer.remaining()) {
                    putLen = inputBuffer.remaining();
                }
                inputBuffer.put(pcmFrame, inputLen, putLen);
                inputLen += putLen;
                // Each buffer is queued with presentation time 0 and no flags.
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, putLen, 0, 0);
            }

        }

        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        // A timeout of 0 collects only output that is already ready, so output for this call's
        // input can come back on a later call.
        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
        while (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            // Position and limit restrict the copy to the valid region the codec reported.
            outputBuffer.position(mBufferInfo.offset);
            outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
            byte []outData = new byte[mBufferInfo.size];
            outputBuffer.get(outData);
            if (LiveStreamConfig.AUDIO_ENCODE_DEBUG_ON) {
                Log.v(tag,"flags " + mBufferInfo.flags);
                DumpUtil.echoHex(tag,"outData",outData);
            }

            //过滤掉头帧
            if (mBufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG){
                // Taken only when flags equal exactly the codec-config flag; the header is stored
                // and never added to aacLen.
                processSpecHeader(outData,aacLen);
            }else{
                // Outputs are appended in order: outputs of 200 and 180 bytes give aacLen 380.
                aacLen = processAacFrame(outData,aacLen);
            }

            // The buffer must go back to the codec or it runs out of output buffers.
            mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
        }
        if (aacLen > 0){
            // A true return means a subclass has taken the data, so encode returns null.
            if (onFrameEncoded(mAacBuff,aacLen)) return null;
            // Only the aacLen valid bytes are copied out of the reused buffer.
            byte []aacResult = new byte[aacLen];
            System.arraycopy(mAacBuff,0,aacResult,0,aacResult.length);
            if (LiveStreamConfig.AUDIO_ENCODE_DEBUG_ON) DumpUtil.echoHex(tag,"AACResult",aacResult);
            return aacResult;
        }else{
            return null;
        }
    }

    /**
     * Default hooks return false so the base class keeps and returns the data.
     */
    protected boolean onSpecHeaderEncoded(byte []frame,int len){
        return false;
    }

    protected boolean onFrameEncoded(byte []frame,int len){
        return false;
    }

    protected boolean onAacFrameEncoded(byte []frame,int len){
        return false;
    }

    /**
     * Replaces any earlier header with a fresh copy sized to the output and hands it to
     * onSpecHeaderEncoded.
     */
    protected int processSpecHeader(byte []data,int dstOffset){

        mSpecHeader = new byte[data.length];
        System.arraycopy(data,0,mSpecHeader,0,mSpecHeader.length);
        if (LiveStreamConfig.AUDIO_ENCODE_DEBUG_ON) DumpUtil.echoHex(tag,"mSpecHeader",mSpecHeader);
        onSpecHeaderEncoded(mSpecHeader,mSpecHeader.length);
        return 0;
    }

    protected int processAacFrame(byte[] data, int dstOffset){
        System.arraycopy(data,0,mAacBuff,dstOffset,data.length);
        dstOffset += data.length;
        // When the hook takes the data, the offset resets to 0 so the next output is written at
        // the start of mAacBuff.
        if (!onAacFrameEncoded(mAacBuff,dstOffset)) return dstOffset;
        else return 0;
    }

    @Override
    public void open() {

        // Repeated open calls are ignored once the codec has been started.
        if (mOpen) return;

        mAacBuff = new byte[1024];
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME,MIME_TYPE);
        // One channel and the AAC LC profile are fixed; only sample rate and bit rate come from
        // the setters.
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE,mBitRate);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mMediaCodec.configure(mediaFormat,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();

        mOpen = true;

    }

    @Override
    public void close() {
        // Stop and release errors are ignored, and the state is marked closed either way.
        if (mOpen) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
            }

            mAacBuff = null;
        }
        mOpen = false;
    }

    @Override
    public void pause() {
        mPause = true;
    }

    @Override
    public void resume() {
        mPause = false;
    }

    @Override
    public boolean isOpen() {
        return mOpen;
    }

    @Override
    public boolean isPause() {
        return mPause;
    }
}
