/*
 * A Java front end to native FFmpeg code that decodes, converts, draws and encodes video frames.
 * Native objects such as frames, packets, muxers, codecs, decoders and scaler contexts go back and
 * forth as long handles. The alloc and init methods return these handles, and later calls,
 * including the free and close methods, take them back. Bitmaps can be held in native memory with
 * addMemoryBitmap and released with clearMemoryBitmap.
 */
package com.linecorp.bravo.ffmpeg;

import android.graphics.Bitmap;

public class FFmpegHandler {
    /**
     * Pixel format codes passed as pix_fmt to allocFrame and allocFrameWithBuffer; they must match
     * the format numbers the native library expects.
     */
    public static class AVPixelFormat {
        public static final int AV_PIX_FMT_YUV420P = 0;
        public static final int AV_PIX_FMT_RGBA = 28;
    }

    static {
        // These libraries are loaded in this order when the class is first initialized; if one
        // cannot be loaded, class initialization fails with UnsatisfiedLinkError, so no native
        // method here can be called.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("ffmpegencoder");
        System.loadLibrary("ffmpeghandler");
    }

    /**
     * Takes command-line style arguments as a String array and runs the native main entry point
     * with them.
     */
    public native void ffmpegMain(String args[]);

    /**
     * Unlike allocFrame, this takes a buffer handle; the matching freeFrameWithoutBuffer takes
     * only the frame handle.
     */
    public native long allocFrameWithBuffer(int width, int height, int pix_fmt, int mark, long bufferPtr);
    public native long allocFrame(int width, int height, int pix_fmt, int mark);
    public native void freeFrameWithoutBuffer(long framePtr);
    public native void freeFrame(long framePtr);

    public native void updateFramePts(long framePtr, int pts);

    public native long getFramePts(long framePtr);

    public native void writeFrameIntoMuxer(long parGivePtr, long parGivePtr2);

    public native void closeAndFreeMuxer(long muxerPtr);

    public native void closeCodec(long codecPtr);

    public native long closeDecoder(long decoderPtr);

    public native void freePkt(long pktPtr);

    public native void freeSwsContext(long swsContextPtr);

    public native long allocPkt();

    public native long allocMuxer(String output_file, long parGivePtr, int mark);

    public native long writeCodec(long parGivePtr, long parGivePtr2, long parGivePtr3);

    public native long initDecoder(String movie);

    public native long readFromDecoder(long decoderPtr);

    /**
     * The returned context handle is later released through freeSwsContext.
     */
    public native long allocRGBAToYUV420PSwsContext(int imageWidth, int imageHeight);

    public native void convertRGBAToYUV420PSwsContext(long parGivePtr, long parGivePtr2, long parGivePtr3, int imageWidth, int imageHeight);

    public native long initEncoder(int frameWidth, int frameHeight, int fillerType, int fillerBitrate);

    public native void frameToArgb(long parGivePtr, long parGivePtr2, int imageWidth, int imageHeight);

    public native void addMemoryBitmap(Bitmap bitmap, int width, int height);

    public native void clearMemoryBitmap();

    public native void drawBitmap(long parGivePtr, int parInt, int parInt2, Bitmap bitmap);

    public native void copyFrame(long parGivePtr, long parGivePtr2, int parInt, int parInt2);

    public native void drawYAndMaybeDrawUV(long parGivePtr, int parInt, int parInt2, int yArgbWidth, int yArgbHeight, int uArgbWidth, int uArgbHeight);

    public native void drawFrameToFrame(long parGivePtr, long parGivePtr2, int yArgbWidth, int yArgbHeight, int uArgbWidth, int uArgbHeight
            , int rMaskWidth, int rMaskHeight);

    public native int writeToImage(long parGivePtr, long parGivePtr2, int uArgbWidth, int vArgbWidth, int width, int height);

    /**
     * Same parameters as writeToImage, except the source is a Java byte array together with its
     * imageSize.
     */
    public native int writeToImageFromArray(long parGivePtr, byte[] bytes, int uArgbWidth, int vArgbWidth, int width, int height, int imageSize);

}
