/*
 * Picks and names YUV 4:2:0 input color formats for MediaCodec encoders. determineColorFormat and
 * getColorFormatString scan the codec's advertised formats in order and stop at the first of the
 * same five known layouts, so both agree on which one wins. isColorFormatSemiPlanar then sorts a
 * chosen format into interleaved or separate chroma planes. Unknown formats throw RuntimeException
 * in determineColorFormat and isColorFormatSemiPlanar; getColorFormatString returns null instead.
 */
package cn.ixvaren.livestream.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.util.Log;

import cn.ixvaren.livestream.LiveStreamConfig;

import java.io.IOException;

/**
 * codec helper class
 */
public class MediaCodecUtil {

	private final static String tag = MediaCodecUtil.class.getSimpleName();

	/**
	 * retrieve supported color format
	 */
	public static int determineColorFormat(MediaCodec mc, String mimeType) {
		MediaCodecInfo mci = mc.getCodecInfo();
		CodecCapabilities cc = mci.getCapabilitiesForType(mimeType);
		// Zero means nothing has been found yet, and the loop stops once a known format is stored.
		int colorFormat = 0;
		for (int i = 0; i < cc.colorFormats.length && colorFormat == 0; i++) {
			int format = cc.colorFormats[i];
			switch (format) {
			case CodecCapabilities.COLOR_FormatYUV420Planar: // fall through
			case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
			case CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // fall
																	// through
			case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar: // fall
																		// through
			case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				// The first accepted layout in the codec's list wins. For example, a list of an
				// unknown format, then SemiPlanar, then Planar gives SemiPlanar.
				colorFormat = format;
				break;
			default: // ignore unknown
				break;
			}
		}
		if (colorFormat == 0) {
			throw new RuntimeException(
					"Unknown color format");
		}
		if (LiveStreamConfig.VIDEO_ENCODE_DEBUG_ON) {
			Log.i(tag, "selected color format " + colorFormat);
		}
		return colorFormat;
	}

	/**
	 * get color format name
	 */
	public static String getColorFormatString(String mimeType) {
		// retrieve color format
		MediaCodec mc;
		try {
			// Creates a temporary encoder only to read its capabilities; it is released before the
			// list is scanned.
			mc = MediaCodec.createEncoderByType(mimeType);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		MediaCodecInfo mci = mc.getCodecInfo();
		CodecCapabilities cc = mci.getCapabilitiesForType(mimeType);
		mc.release();
		String colorFormatName = null;
		for (int i = 0; i < cc.colorFormats.length && colorFormatName == null; i++) {
			int format = cc.colorFormats[i];
			switch (format) {
			case CodecCapabilities.COLOR_FormatYUV420Planar:
				colorFormatName = "YUV420Planar";
				break;
			case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
				colorFormatName = "YUV420PackedPlanar";
				break;
			case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				colorFormatName = "YUV420SemiPlanar";
				break;
			case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
				colorFormatName = "YUV420PackedSemiPlanar";
				break;
			case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				colorFormatName = "TI_YUV420PackedSemiPlanar";
				break;
			default: // ignore unknown
				break;
			}
			// The name carries the numeric constant in parentheses for logging, and a non-null
			// name also ends the loop.
			if (colorFormatName != null) {
				colorFormatName += "(" + format + ")";
			}
		}
		return colorFormatName;
	}

	/**
	 * check if YUV plane is semi plane
	 */
	public static boolean isColorFormatSemiPlanar(int colorFormat) {
		boolean isSemiPlanar;
		// Semi-planar layouts store U and V interleaved after Y, while planar ones store them as
		// two separate planes.
		switch (colorFormat) {
		// semi planar
		case CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // fall through
		case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar: // fall
																	// through
		case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar: // fall
			isSemiPlanar = true;
			break;
		// planar
		case CodecCapabilities.COLOR_FormatYUV420Planar: // fall through
		case CodecCapabilities.COLOR_FormatYUV420PackedPlanar: // fall
			isSemiPlanar = false;
			break;
		default: // unknown color format
			throw new RuntimeException("Unknown color format " + colorFormat);
		}
		return isSemiPlanar;
	}

}
