/*
 * Converts and rotates raw YUV 4:2:0 frames held in byte arrays. It turns NV21 (Y, then
 * interleaved chroma pairs) into NV12 or I420 and NV12 into planar form, and rotates by 90, 180 or
 * 270 degrees. Results go into caller-supplied arrays, which must hold width*height*3/2 bytes for
 * even dimensions. rotateYUV420 picks a rotation by angle, and the 270 case builds a 90-degree
 * turn in a scratch array and then turns that by 180.
 */
package cn.ixvaren.livestream.util;

import android.util.Log;

import cn.ixvaren.livestream.LiveStreamConfig;

import java.nio.ByteBuffer;

public class VideoYUVUtil {

    private final static String tag = VideoYUVUtil.class.getSimpleName();

    /**
     * NV21 to NV12
     * 
     * @param srcData NV21 data
     * @param dstData NV12 data
     */
    public static void NV21ToNV12(byte[] srcData, byte[] dstData, int srcWidth,
            int srcHeight) {
        int ySize = srcWidth * srcHeight;
        System.arraycopy(srcData, 0, dstData, 0, ySize);
        // Swaps the bytes of each chroma pair, filling odd offsets here and even ones in the next
        // loop. For 4x2, source V0 U0 V1 U1 becomes U0 V0 U1 V1.
        for (int j = 0, jMax = ySize / 2; j < jMax; j += 2) {
            dstData[ySize + j + 1] = srcData[ySize + j];
        }
        for (int i = 0, iMax = ySize / 2; i < iMax; i += 2) {
            dstData[ySize + i] = srcData[ySize + i + 1];
        }
    }

    /**
     * transform NV21 to I420
     * 
     * @param srcData NV21 data
     * @param dstData I420 data
     */
    public static void NV21ToI420(byte[] srcData, byte[] dstData, int srcWidth,
            int srcHeight) {
        int ySize = srcWidth * srcHeight;
        // Three windows over dstData: Y, then a quarter-size U plane, then V. Each put advances
        // only its own buffer's position.
        ByteBuffer yByteBuf = ByteBuffer.wrap(dstData, 0, ySize);
        ByteBuffer uByteBuf = ByteBuffer.wrap(dstData, ySize, ySize / 4);
        ByteBuffer vByteBuf = ByteBuffer.wrap(dstData, ySize + ySize / 4,
                ySize / 4);
        // Y
        yByteBuf.put(srcData, 0, ySize);
        // NV21
        for (int i = ySize; i < srcData.length; i += 2) {
            vByteBuf.put(srcData[i]);
            uByteBuf.put(srcData[i + 1]);
        }
    }

    // dst array length: width * height * 3 / 2
    public static void NV12ToYUV420P(byte[] src, byte[] dst, int width,
            int height) {
        // YYYYYYYYUVUV -> YYYYYYYYUUVV
        int ysize = width * height;
        int j = 0;
        System.arraycopy(src, 0, dst, 0, ysize);
        // i steps through chroma pairs and j counts them; U goes to the plane at ysize and V to
        // the one at ysize*5/4. For 4x2, pair 0 goes to dst[8] and dst[10], pair 1 to dst[9] and
        // dst[11].
        for (int i = 0; i < ysize / 2; i += 2, j++) {
            dst[j + ysize] = src[i + ysize];
            dst[j + ysize * 5 / 4] = src[i + 1 + ysize];
        }
        return;
    }

    /**
     * rotate YUV data by given degree
     * 
     * @param src nv21 data
     * @param dst output
     * @param srcWidth src width
     * @param srcHeight src height
     * @param deg degree
     */
    public static void rotateNV21(byte[] src, byte[] dst, int srcWidth,
            int srcHeight, int deg) {
        // Maps each output position back to a source position. For 90 and 270 the axes are swapped
        // and scaled by w/h and h/w, so the output keeps the source width as its stride.
        boolean swap = (deg == 90 || deg == 270);
        boolean xflip = (deg == 90 || deg == 180);
        boolean yflip = (deg == 270 || deg == 180);

        for (int x = 0; x < srcWidth; x++) {
            for (int y = 0; y < srcHeight; y++) {
                int xo = x, yo = y;

                int w = srcWidth, h = srcHeight;

                int xi = xo, yi = yo;

                if (swap) {
                    xi = w * yo / h;
                    yi = h * xo / w;
                }

                if (yflip) {
                    xi = w - xi - 1;
                }

                if (xflip) {
                    yi = h - yi - 1;
                }

                dst[w * yo + xo] = src[w * yi + xi];

                // One chroma pair covers a 2x2 block, so coordinates and width are halved and the
                // pair index doubled after the fs-byte Y plane. With w=4, pixel (3,1) maps to
                // offset fs+2.
                int fs = w * h;
                xi = (xi >> 1);
                yi = (yi >> 1);
                xo = (xo >> 1);
                yo = (yo >> 1);
                w = (w >> 1);

                // adjust for interleave here
                int ui = fs + (w * yi + xi) * 2;
                int uo = fs + (w * yo + xo) * 2;

                // and here
                int vi = ui + 1;
                int vo = uo + 1;

                dst[uo] = src[ui];
                dst[vo] = src[vi];
            }
        }
    }

    public static boolean rotateYUV420(byte[] src, byte[] dst, byte[] dstTmp,
            int width, int height, int rotation) {
        // Returns false without touching dst, so the caller can keep using src.
        if (rotation == 0) {
            return false;
        }
        if (LiveStreamConfig.VIDEO_ENCODE_DEBUG_ON) {
            Log.v(tag, "rotate NV21, rotation = " + rotation);
        }
        if (rotation == 90) {
            rotateYUV420Degree90(src, dst, width, height);
        } else if (rotation == 180) {
            rotateYUV420Degree180(src, dst, width, height);
        } else if (rotation == 270) {
            rotateYUV420Degree270(src, dst, dstTmp, width, height);
        }
        return true;
    }

    /**
     * rotate as 90
     */
    public static void rotateYUV420Degree90(byte[] src, byte[] dst, int width,
            int height) {
        // rotate Y
        int k = 0;
        // Reads each source column bottom row first, so column i becomes output row i; the output
        // is height pixels wide.
        for (int i = 0; i < width; i++) {
            for (int j = height - 1; j >= 0; j--) {
                dst[k] = src[j * width + i];
                k++;
            }
        }
        // rotate interleaved UV, filling from the end
        int wh = width * height;
        // Fills chroma backwards from the last byte, starting from the rightmost pair column,
        // while keeping each pair's byte order.
        k = wh * 3 / 2 - 1;
        for (int i = width - 1; i > 0; i -= 2) {
            for (int j = 0; j < height / 2; j++) {
                dst[k] = src[(wh + (j * width)) + i];
                k--;
                dst[k] = src[(wh + (j * width)) + (i - 1)];
                k--;
            }
        }
    }

    /**
     * rotate as 180
     */
    public static void rotateYUV420Degree180(byte[] src, byte[] dst, int width,
            int height) {
        int i;
        int n = 0;
        // Reversing the Y plane turns it 180 degrees. Chroma is reversed pair by pair, with the
        // bytes inside each pair kept in order.
        for (i = width * height - 1; i >= 0; i--) {
            dst[n++] = src[i];
        }
        for (i = width * height * 3 / 2 - 1; i >= width * height; i -= 2) {
            dst[n++] = src[i - 1];
            dst[n++] = src[i];
        }
    }

    /**
     * rotate as 270
     */
    public static void rotateYUV420Degree270(byte[] src, byte[] dst,
            byte[] dstTmp, int width, int height) {
        int nWidth = 0;
        int nHeight = 0;
        int wh = 0;
        int uvHeight = 0;

        // nWidth and nHeight start at zero, so this block sets wh and uvHeight for any nonzero
        // size.
        if (width != nWidth || height != nHeight) {
            nWidth = width;
            nHeight = height;
            wh = width * height;
            uvHeight = height >> 1; // uvHeight = height / 2
        }

        // rotate Y by 90; the 180 turn below completes the 270
        int k = 0;
        for (int i = 0; i < width; i++) {
            int nPos = (height - 1) * width;
            for (int j = 0; j < height; j++) {
                dstTmp[k] = src[nPos + i];
                k++;
                nPos -= width;
            }
        }
        // Chroma pairs are moved as whole units, going up each pair column.
        for (int i = 0; i < width; i += 2) {
            // Reads each pair column bottom row first, matching the Y turn, and copies both bytes
            // together to keep their order.
            int nPos = wh + (uvHeight - 1) * width;
            for (int j = 0; j < uvHeight; j++) {
                dstTmp[k] = src[nPos + i];
                dstTmp[k + 1] = src[nPos + i + 1];
                k += 2;
                nPos -= width;
            }
        }
        // The 180 turn uses only width*height, so passing the unswapped size still covers the
        // rotated scratch frame.
        rotateYUV420Degree180(dstTmp, dst, width, height);
    }

}
