package cn.ixvaren.livestream.encode.impl;

import cn.ixvaren.livestream.LiveStreamConfig;
import cn.ixvaren.livestream.encode.FrameEncodeCallback;
import cn.ixvaren.livestream.encode.FrameType;
import cn.ixvaren.livestream.encode.IFrameEncoderCallbackable;
import cn.ixvaren.livestream.util.DumpUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VideoFrameAvcRtmpEncoder extends VideoFrameAvcEncoder
    implements IFrameEncoderCallbackable {

  /**
   * Null means no callback, so every hook falls back to the base behaviour.
   */
  private FrameEncodeCallback mEncodeCallback;

  @Override
  public void setEncodeCallback(FrameEncodeCallback callback) {
    mEncodeCallback = callback;
  }

  @Override
  protected boolean onConfigEncoded(byte[] data, int lenght) {
    if (mEncodeCallback == null) {
      return false;
    } else {
      // The sequence header is sent straight away; processConfigFrame ignores this hook's return
      // value anyway.
      sendSpsPps(data, lenght);
      return true;
    }
  }


  /***
   * 针对RTMP的SPS/PPS包处理
   */
  private void sendSpsPps(byte[] data, int length) {
    // Skips the start code in front of the SPS, 00 00 00 01 or 00 00 01.
    int start = getSeparatorLength(data);
    // Example: for 00 00 00 01, a 10-byte SPS, 00 00 00 01 and a 4-byte PPS (22 bytes), the zeros
    // at 14 and 15 are found, separator is 4, and i ends at 18; the SPS is then 18-4-4 = 10 bytes
    // and the PPS is 22-18 = 4 bytes.
    int i = start;
    byte[] sps = null;
    byte[] pps = null;
    // 查找SPS之后的分隔符 00 00 00 01 或 00 00 01
    while (i < data.length) {
      if (data[i++] != 0) {
        continue;
      }
      if (data[i++] != 0) {
        continue;
      }
      // Tells the four-byte start code from the three-byte form by whether a third zero follows.
      int separator = data[i] == 0 ? 4 : 3;
      i += separator - 3;
      if (data[i++] == 1) {
        // i now points past the second start code; the SPS runs from the end of the first start
        // code up to the second one.
        sps = new byte[i - separator - start];//去除sps与pps分割
        pps = new byte[data.length - i];
        System.arraycopy(data, start, sps, 0, sps.length);
        System.arraycopy(data, i, pps, 0, pps.length);
        break;
      }
    }
    if (LiveStreamConfig.VIDEO_ENCODE_DEBUG_ON) {
      DumpUtil.echoHex(tag, "sps", sps);
      DumpUtil.echoHex(tag, "pps", pps);
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(baos);
    // FLV的这个tag第一部分
    try {
      // 1: keyframe, 7: AVC
      dataOutputStream.writeByte(0x17);
      // 0: AVC sequence header
      dataOutputStream.writeByte(0x00);
      // fill with 0x00 if no composition time
      dataOutputStream.writeByte(0x00);
      dataOutputStream.writeByte(0x00);
      dataOutputStream.writeByte(0x00);
      // 8bits, AVCDecoderConfigurationRecord.configurationVersion
      dataOutputStream.writeByte(0x01);
      // 8bits, AVCDecoderConfigurationRecord.AVCProfileIndication
      dataOutputStream.writeByte(sps[1]);
      // 8bits, profile_compatibility
      dataOutputStream.writeByte(sps[2]);
      // 8bits, AVCDecoderConfigurationRecord.AVCLevelIndication
      dataOutputStream.writeByte(sps[3]);
      // 6bits, reserved = 1;
      // 2bits, AVCDecoderConfigurationRecord.lengthSizeMinusOne = 3
      dataOutputStream.writeByte(0xFF);
      // 3bits, reserved = 7;
      // 5bits, AVCDecoderConfigurationRecord.numOfSequenceParameterSets
      //0xe1, numOfSequenceParameterSets = 1
      dataOutputStream.writeByte(0xE1);
      // 16bits, AVCDecoderConfigurationRecord. length of sequenceParameterSetNALUnit
      int spsLength = sps.length;
      // Big-endian 16-bit length, since writeByte keeps only the low 8 bits; a 10-byte SPS is
      // written as 00 0A.
      dataOutputStream.writeByte(spsLength >> 8);
      dataOutputStream.writeByte(spsLength);
      dataOutputStream.write(sps);
      // 8bits, AVCDecoderConfigurationRecord.numOfPictureParameterSets
      dataOutputStream.writeByte(0x01);
      // 16bits, AVCDecoderConfigurationRecord. length of pictureParameterSetNALUnit
      int ppsLength = pps.length;
      dataOutputStream.writeByte(ppsLength >> 8);
      dataOutputStream.writeByte(ppsLength);
      dataOutputStream.write(pps);
      byte[] frame = baos.toByteArray();
      if (LiveStreamConfig.VIDEO_ENCODE_DEBUG_ON) {
        DumpUtil.echoHex(tag, "SPS&PPS-Frame", frame);
      }
      // The sequence header is flagged as a key frame for the callback.
      mEncodeCallback.onFrameEncoded(frame, true, FrameType.Video);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }


  @Override
  protected int processIFrame(byte[] outData, int index) {
    // No mInfo prefix here, because the SPS and PPS already went out as the sequence header.
    System.arraycopy(outData, 0, mTargetFrame, index, outData.length);
    index += outData.length;
    if (onIFrameEncoded(mTargetFrame, index)) {
      return 0;
    } else {
      return index;
    }
  }

  @Override
  protected boolean onIFrameEncoded(byte[] data, int lenght) {
    return onIPFrameEncoded(data, true, lenght);
  }

  @Override
  protected boolean onPFrameEncoded(byte[] data, int lenght) {
    return onIPFrameEncoded(data, false, lenght);
  }


  private boolean onIPFrameEncoded(byte[] data, boolean isIFrame, int lenght) {
    if (mEncodeCallback != null) {
      int outPacketSize;
      // With a callback, index is 0 on entry, so data begins with this NAL's own start code.
      int offset = getSeparatorLength(data);
      outPacketSize = lenght - offset;
      // Example: 3004 bytes with a four-byte start code gives a 3000-byte payload in a 3009-byte
      // packet, and bytes 5..8 are 00 00 0B B8.
      byte[] rtmpPacket = new byte[9 + outPacketSize];
      //tag数据 vedio 1
      rtmpPacket[0] = (byte) 0x27;
      if (isIFrame) {
        rtmpPacket[0] = (byte) 0x17;
      }
      //avc nalu  1
      rtmpPacket[1] = (byte) 0x01;
      //组合视频时间戳 3
      rtmpPacket[2] = (byte) 0x00;
      rtmpPacket[3] = (byte) 0x00;
      rtmpPacket[4] = (byte) 0x00;
      //数据长度 4 int类型，占4个字节
      rtmpPacket[5] = (byte) (outPacketSize >> 24);
      rtmpPacket[6] = (byte) (outPacketSize >> 16);
      rtmpPacket[7] = (byte) (outPacketSize >> 8);
      rtmpPacket[8] = (byte) (outPacketSize);
      //去除分隔符  3|4
      System.arraycopy(data, offset, rtmpPacket, 9, outPacketSize);
      if (LiveStreamConfig.VIDEO_ENCODE_DEBUG_ON) {
        DumpUtil.echoHex(tag, "Avcframe", rtmpPacket);
      }
      mEncodeCallback.onFrameEncoded(rtmpPacket, isIFrame, FrameType.Video);
      // Returning true makes the caller reset index to 0, so each packet is sent on its own.
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected boolean onFrameEncoded(byte[] data, int lenght) {
    if (mEncodeCallback != null) {
      // True suppresses encode's return value, since output is delivered through the callback.
      return true;
    } else {
      return super.onFrameEncoded(data, lenght);
    }
  }
}
