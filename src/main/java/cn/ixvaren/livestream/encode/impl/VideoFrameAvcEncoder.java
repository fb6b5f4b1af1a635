/*
 * Wraps an Android MediaCodec H.264 encoder that takes NV21 camera frames and returns encoded
 * bytes. open() sizes two scratch arrays to width*height*3/2 and configures and starts the codec.
 * encode() rotates each frame and converts it to the codec's colour layout, queues it, then drains
 * every ready output buffer. Each output is sorted by the NAL type after its start code: SPS
 * output is cached in mInfo, IDR output is written into mTargetFrame after mInfo, and other output
 * is appended at a running index. Subclasses can take over delivery through the on*Encoded hooks,
 * where returning true means the data was consumed. encode() must follow open(), and close() drops
 * the scratch arrays.
 */
package cn.ixvaren.livestream.encode.impl;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import cn.ixvaren.livestream.LiveStreamConfig;
import cn.ixvaren.livestream.encode.IFrameCustomOutput;
import cn.ixvaren.livestream.encode.IVideoFrameEncoder;
import cn.ixvaren.livestream.util.DumpUtil;
import cn.ixvaren.livestream.util.MediaCodecUtil;
import cn.ixvaren.livestream.util.VideoYUVUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H264编码器
 */
public class VideoFrameAvcEncoder implements IVideoFrameEncoder {

  //默认使用的编码质量i帧间隔
  private static final int IFRAME_INTERVAL = 10;
  /**
   * Microseconds to wait on each dequeueOutputBuffer call, so the drain loop ends almost at once
   * when no output is ready.
   */
  private static final int TIMEOUT_USEC = 50;
  protected String tag = getClass().getSimpleName();
  public static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
  protected int mVideoWidth;
  protected int mVideoHeight;
  protected int mFrameRate;
  private int mBitRate;
  private MediaCodec mMediaCodec;
  private int mColorFormat;
  /**
   * Both scratch arrays hold width*height*3/2 bytes; mTempFrame carries the converted input, and
   * mTargetFrame is reused first as the conversion target and then as the encoded packet
   * accumulator.
   */
  private byte[] mTempFrame = null;
  private boolean mOpen;
  /**
   * Copy of the last config output; processIFrame needs it to be non-null before any key frame
   * arrives.
   */
  protected byte[] mInfo;
  protected byte[] mTargetFrame;
  /**
   * Count of queued input frames, used only for timestamps; close() does not reset it.
   */
  private long mFrameIndex;
  private boolean mRotateEncoder;
  private boolean mPause;
  private IFrameCustomOutput mRawH264Output;

  @Override
  public VideoFrameAvcEncoder setVideoSize(int width, int height) {
    mVideoWidth = width;
    mVideoHeight = height;
    return this;
  }

  public VideoFrameAvcEncoder setFrameRate(int frameRate) {
    mFrameRate = frameRate;
    return this;
  }

  public VideoFrameAvcEncoder setBitRate(int bitRate) {
    mBitRate = bitRate;
    return this;
  }

  public VideoFrameAvcEncoder setRotateEncoder(boolean rotate) {
    mRotateEncoder = rotate;
    return this;
  }

  public void setRawH264Output(IFrameCustomOutput rawVideoOutput) {
    this.mRawH264Output = rawVideoOutput;
  }

  @Override
  public byte[] encode(byte[] originalData, int rotate) {
    if (!this.isOpen()) {
      return null;
    } else if (mPause) {
      return null;
    } else {
      // Returns null when closed or paused, or when nothing was gathered or a hook consumed it.
      return doH264Encode(doPreConvert(originalData, rotate), rotate);
    }
  }

  private byte[] doPreConvert(byte[] src, int rotation) {
    // When rotateYUV420 returns true, the rotated frame is read from mTempFrame instead of the
    // caller's array.
    if (VideoYUVUtil.rotateYUV420(src, mTempFrame, mTargetFrame, mVideoWidth, mVideoHeight,
        rotation)) {
      src = mTempFrame;
    }
    if (LiveStreamConfig.VIDEO_ENCODE_DEBUG_ON) {
      Log.v(tag, "NV21ToNV12");
    }
    // Semi-planar codec formats get interleaved NV12 chroma; every other format gets planar I420.
    if (MediaCodecUtil.isColorFormatSemiPlanar(mColorFormat)) {
      VideoYUVUtil.NV21ToNV12(src, mTargetFrame, mVideoWidth, mVideoHeight);
    } else {
      VideoYUVUtil.NV21ToI420(src, mTargetFrame, mVideoWidth, mVideoHeight);
    }
    // Copying back frees mTargetFrame for encoded output; the returned array is mTempFrame, which
    // the next call overwrites.
    System.arraycopy(mTargetFrame, 0, mTempFrame, 0, mTempFrame.length);
    return mTempFrame;
  }

  private byte[] doH264Encode(byte[] data, int rotation) {
    ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
    ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
    //先获得inputBuffer
    int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
    if (inputBufferIndex >= 0) {
      // With 25 fps and frame index 50, pts = 132 + 50*1000000/25 = 2000132 µs; a zero frame rate
      // throws ArithmeticException.
      long ptsUsec = computePresentationTime(mFrameIndex);
      ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
      inputBuffer.clear();
      //将数据填充进来
      inputBuffer.put(data);
      mMediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, ptsUsec, 0);
      mFrameIndex++;
    }
    //接着获得输出buffer
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
    int index = 0;
    // One input can yield zero, one or several outputs, and all of them are handled in this call.
    while (outputBufferIndex >= 0) {
      ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
      byte[] outData = new byte[bufferInfo.size];
      //原始数据
      outputBuffer.get(outData);
      if (LiveStreamConfig.VIDEO_ENCODE_DEBUG_ON) {
        Log.v(tag, "flags " + bufferInfo.flags);
        DumpUtil.echoHex(tag, "outData", outData);
      }
      // Only the first NAL header in the buffer is checked, so a buffer holding SPS followed by
      // PPS counts as config.
      if (isConfigFrame(outData)) {
        if (LiveStreamConfig.VIDEO_ENCODE_DEBUG_ON) {
          Log.v(tag, "processConfigFrame");
        }
        if (mRawH264Output != null) {
          mRawH264Output.output(outData, 0, outData.length);
        }
        // Config output sets index back to 0, dropping anything gathered earlier in this call.
        index = processConfigFrame(outData, index);
      } else if (isKeyFrame(outData)) {
        if (LiveStreamConfig.VIDEO_ENCODE_DEBUG_ON) {
          Log.v(tag, "processIFrame");
        }
        if (mRawH264Output != null) {
          mRawH264Output.output(outData, 0, outData.length);
        }
        index = processIFrame(outData, index);
      } else {
        if (LiveStreamConfig.VIDEO_ENCODE_DEBUG_ON) {
          Log.v(tag, "processPFrame");
        }
        if (mRawH264Output != null) {
          mRawH264Output.output(outData, 0, outData.length);
        }
        index = processPFrame(outData, index);
      }
      mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
      outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
    }
    if (index > 0) {
      // A true result means a subclass delivered the data itself, so nothing is returned.
      if (onFrameEncoded(mTargetFrame, index)) {
        return null;
      }
      byte[] realBytes = new byte[index];
      System.arraycopy(mTargetFrame, 0, realBytes, 0, index);
      if (LiveStreamConfig.VIDEO_ENCODE_DEBUG_ON) {
        DumpUtil.echoHex(tag, "H264Result", realBytes);
      }
      return realBytes;
    } else {
      return null;
    }
  }

  /**
   * Stores the whole config buffer, including any PPS after the SPS; the hook's result is ignored
   * and the index is always reset.
   */
  protected int processConfigFrame(byte[] outData, int index) {
    mInfo = new byte[outData.length];
    System.arraycopy(outData, 0, mInfo, 0, outData.length);
    onConfigEncoded(mInfo, outData.length);
    return 0;
  }

  /**
   * Example: with a 20-byte mInfo, a 3000-byte frame and index 0, mInfo fills 0..19, the frame
   * fills 20..3019, and 3020 is returned; the total must fit within width*height*3/2.
   */
  protected int processIFrame(byte[] outData, int index) {
    int i = index;
    System.arraycopy(mInfo, 0, mTargetFrame, i, mInfo.length);
    i += mInfo.length;
    System.arraycopy(outData, 0, mTargetFrame, i, outData.length);
    i += outData.length;
    if (onIFrameEncoded(mTargetFrame, i)) {
      return 0;
    } else {
      return i;
    }
  }

  /**
   * P-frame bytes go after whatever this call has already gathered.
   */
  protected int processPFrame(byte[] outData, int index) {
    System.arraycopy(outData, 0, mTargetFrame, index, outData.length);
    index += outData.length;
    if (onPFrameEncoded(mTargetFrame, index)) {
      return 0;
    } else {
      return index;
    }
  }

  /**
   * Each default hook returns false, meaning not consumed, so the base class keeps accumulating
   * and returns the bytes.
   */
  protected boolean onConfigEncoded(byte[] data, int lenght) {
    return false;
  }

  protected boolean onIFrameEncoded(byte[] data, int lenght) {
    return false;
  }

  protected boolean onPFrameEncoded(byte[] data, int lenght) {
    return false;
  }

  protected boolean onFrameEncoded(byte[] data, int lenght) {
    return false;
  }

  private long computePresentationTime(long frameIndex) {
    return 132 + frameIndex * 1000000 / mFrameRate;
  }

  /***
   * 起始码长度：00 00 00 01 为4，否则为3
   */
  protected static int getSeparatorLength(byte[] data) {
    // Assumes data begins with a start code: a zero third byte means the four-byte form.
    return data[2] == 0 ? 4 : 3;
  }

  protected static int getNalType(byte[] data) {
    // The low five bits of the NAL header byte give nal_unit_type.
    return data[getSeparatorLength(data)] & 31;
  }

  protected static boolean isConfigFrame(byte[] data) {
    // Type 7 is a sequence parameter set, and type 5 is an IDR slice.
    return getNalType(data) == 7;
  }

  protected static boolean isKeyFrame(byte[] data) {
    return getNalType(data) == 5;
  }

  @Override
  @SuppressLint("InlinedApi")
  public void open() {
    // A second open() call while open does nothing.
    if (mOpen) {
      return;
    }
    int height = mVideoHeight;
    int width = mVideoWidth;
    // Example: 1280x720 gives 1382400 bytes for each scratch array.
    int capacity = height * width * 3 / 2;
    // Existing arrays are kept when their size already matches, so reopening at the same size
    // allocates nothing.
    if (mTempFrame == null || mTempFrame.length != capacity) {
      mTempFrame = new byte[capacity];
    }
    if (mTargetFrame == null || mTargetFrame.length != capacity) {
      mTargetFrame = new byte[capacity];
    }
    try {
      mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // The chosen colour format decides the NV12 or I420 path in doPreConvert.
    mColorFormat = MediaCodecUtil.determineColorFormat(mMediaCodec, MIME_TYPE);
    MediaFormat mediaFormat;
    // With mRotateEncoder set, the codec gets width and height swapped; the buffer size is the
    // same either way.
    if (mRotateEncoder) {
      mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, height, width);
    } else {
      mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
    }
    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
    //设置视频质量
    mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,
        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
    mediaFormat.setInteger(MediaFormat.KEY_LEVEL, 512);
    //以固定间隔插入I帧，每10秒一个。
    mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
    // No output surface and no crypto: frames go in as byte buffers, and start() must come before
    // any encode.
    mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    mMediaCodec.start();
    // The raw sink opens and closes together with the codec, and it receives every output buffer
    // unmodified.
    if (mRawH264Output != null) {
      mRawH264Output.open();
    }
    mOpen = true;
  }

  @Override
  public void close() {
    if (mOpen) {
      try {
        // Exceptions from stop or release are swallowed so that state is still cleared, and the
        // next open() reallocates the buffers.
        mMediaCodec.stop();
        mMediaCodec.release();
      } catch (Exception e) {
        //忽略stop与release时的异常
      }
      mTempFrame = null;
      mInfo = null;
      mTargetFrame = null;
      if (mRawH264Output != null) {
        mRawH264Output.close();
      }
    }
    mOpen = false;
  }

  @Override
  public void pause() {
    // Only makes encode drop frames; the codec keeps running, and the frame index does not advance
    // while paused.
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
