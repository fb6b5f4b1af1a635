/*
 * Encodes 16-bit PCM to Speex through the Speex library and prefixes each result with one header
 * byte. open passes the chosen AudioCompression value to the library; encode converts the bytes to
 * samples and encodes them into a shared 1024-byte buffer; close releases the library and drops
 * the buffers. pause and resume do nothing, and both state queries return false.
 */
package cn.ixvaren.livestream.encode.impl;

import cn.ixvaren.livestream.encode.IAudioFrameEncoder;

import com.gauss.speex.encode.Speex;

/**
 * Speex编码器
 *
 */
public class AudioFrameSpeexEncoder implements IAudioFrameEncoder {

    private Speex mSpeex = new Speex();

    private AudioCompression mCompression;

    private byte []packageBuffer = new byte[1024];

    private byte[] SpeexRtmpHead = new byte[]{(byte) 0xB2};

    public AudioFrameSpeexEncoder(AudioCompression compression) {
        mCompression = compression;
    }


    @Override
    public byte[] encode(byte[] pcmFrame) {

        // Two bytes make one sample, so a 640-byte frame becomes 320 samples.
        short[]frameTemp = convertToShortArray(pcmFrame);

        // The return value is the number of encoded bytes written into packageBuffer.
        int size = mSpeex.encode(frameTemp,0,packageBuffer,frameTemp.length);

        // One extra byte leaves room for the header byte in front of the encoded data.
        byte []speexFrame = new byte[size+1];
        System.arraycopy(SpeexRtmpHead,0,speexFrame,0,1);
        System.arraycopy(packageBuffer,0,speexFrame,1,size);

        return speexFrame;

    }

    /**
     * Reads little-endian pairs: bytes 0x34, 0x12 give 0x1234; an odd trailing byte is ignored.
     */
    public static short[] convertToShortArray(byte[] data) {
        short[] shorts = new short[data.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((data[2 * i] & 0xFF) | ((data[2 * i + 1] & 0xFF) << 8));
        }
        return shorts;
    }

    @Override
    public void open() {
        mSpeex.open(mCompression.compression);
    }

    @Override
    public void close() {
        mSpeex.close();
        packageBuffer = null;
        SpeexRtmpHead = null;
    }

    @Override
    public void pause() {

    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public boolean isPause() {
        return false;
    }

    @Override
    public void resume() {

    }

    /**
     * Each constant's value is what open hands to the Speex library.
     */
    public enum AudioCompression {

        BAD_4Kbps(0x1),
        LOW_6Kbps(0x2),
        NORMAL_8Kbps(0x4),
        HIGH_11Kbps(0x6),
        GOOD_15Kbps(0x8);

        public final int compression;

        private AudioCompression(int compression) {
            this.compression = compression;
        }
    }
}
