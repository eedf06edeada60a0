/*
 * Decodes background images off the main thread and delivers them to BitmapHolders on the main
 * thread. Each load method creates a holder, queues a decoder on one shared single-thread executor
 * and returns the holder at once. Decoded bitmaps and the final close are posted to the main
 * looper. A global job counter makes each new request supersede all earlier ones, so stale work is
 * skipped, cut short or dropped. Two 640x640 cache bitmaps are handed out in turn, so one cache
 * slot is reused on every second cache use.
 */
package com.linecorp.bravo.activity.merge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;

import com.linecorp.bravo.BravoApplication;
import com.linecorp.bravo.activity.merge.gif.GifDecoder;
import com.linecorp.bravo.utils.graphic.BitmapUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MergeBackgroundLoader {
    /**
     * A single worker thread runs jobs one after another, so a new job waits until the current
     * decoder returns.
     */
    private static Executor imageLoaderThread = Executors.newSingleThreadExecutor();
    private static volatile int jobId = 0;
    /**
     * Reused output bitmaps picked by cacheId, alternating so that two consecutive cache uses get
     * different bitmaps.
     */
    private static Bitmap[] backgroundCaches = new Bitmap[]{
            Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888),
            Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888),
    };
    /**
     * Read and advanced only inside decoders, which run on the worker thread.
     */
    private static int cacheId = 0;

    /**
     * onDecode returns false once the job is superseded, so a decoder that checks the result can
     * stop producing frames.
     */
    private interface DecoderCallbackInterface {
        boolean onDecode(Bitmap bitmap);
        void onClose();
    }

    private interface DecoderInterface {
        void decodeBitmap(DecoderCallbackInterface decoderCallbackInterface);
    }

    /**
     * The job id is checked before decoding starts, on each decoded bitmap, and again inside each
     * posted main-thread runnable. A request made between decoding and delivery therefore still
     * drops the old result: if request A got id 5 and request B then took id 6, A's posted
     * runnables see 6 and do nothing. A superseded holder is never closed.
     */
    private static void enqueueJob(final BitmapHolder bitmapHolder, final DecoderInterface decoder) {
        jobId++;
        final int finalJobId = jobId;
        // Bound to the main looper, so every holder callback runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        imageLoaderThread.execute(new Runnable() {
            @Override
            public void run() {
                if (finalJobId == jobId) {
                    decoder.decodeBitmap(new DecoderCallbackInterface() {
                        @Override
                        public boolean onDecode(final Bitmap bitmap) {
                            if (finalJobId != jobId) {
                                return false;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalJobId == jobId) {
                                        bitmapHolder.onBitmap(bitmap);
                                    }
                                }
                            });
                            // True means the bitmap was posted, although the main thread can still
                            // drop it if a newer job starts first.
                            return true;
                        }

                        @Override
                        public void onClose() {
                            if (finalJobId == jobId) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalJobId == jobId) {
                                            bitmapHolder.onClose();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }
    @UiThread
    public static BitmapHolder loadResImage(final int resId) {
        BitmapHolder result = new BitmapHolder();
        enqueueJob(result, new DecoderInterface() {
            @Override
            public void decodeBitmap(DecoderCallbackInterface decoderCallbackInterface) {
                Bitmap bitmap = BitmapFactory.decodeResource(BravoApplication.getContext().getResources(),
                        resId);
                decoderCallbackInterface.onDecode(bitmap);
                decoderCallbackInterface.onClose();
            }
        });
        return result;
    }

    @UiThread
    public static BitmapHolder loadBitmapWithRotation(final String filePath) {
        BitmapHolder result = new BitmapHolder();
        enqueueJob(result, new DecoderInterface() {
            @Override
            public void decodeBitmap(DecoderCallbackInterface decoderCallbackInterface) {
                // Passes the next cache slot and a 640x640 size to the helper; cacheId then
                // advances so the next cache use gets the other slot.
                Bitmap bitmap = BitmapUtils.loadBitmapWithRotationWithCrop(filePath,
                        backgroundCaches[cacheId % backgroundCaches.length],
                            640, 640);
                cacheId += 1;
                // A photo that cannot be decoded gives no frame, only the close.
                if (bitmap != null) {
                    decoderCallbackInterface.onDecode(bitmap);
                }
                decoderCallbackInterface.onClose();
            }
        });
        return result;
    }

    @UiThread
    /**
     * isFromAsset가 false이면 파일에서 읽어옴.
     */
    public static BitmapHolder loadGifImages(final boolean isFromAsset, final String path, final int fps) {
        BitmapHolder result = new BitmapHolder();
        enqueueJob(result, new DecoderInterface() {
            // Running totals of GIF time elapsed and frames emitted; a new decoder object is made
            // for each call, so they start at zero for every job.
            private int gifTime = 0;
            private int frameNum = 0;

            @Override
            public void decodeBitmap(final DecoderCallbackInterface decoderCallbackInterface) {
                try {
                    InputStream in = isFromAsset ? BravoApplication.getContext().getAssets().open(path)
                            : new FileInputStream(path);
                    try {
                        GifDecoder decoder = new GifDecoder();
                        decoder.setOnLoadFrameCallback(new GifDecoder.OnLoadFrame() {
                            @Override
                            public boolean onLoadFrame(Bitmap bitmap, int delay) {
                                // A zero or negative frame delay falls back to one output frame
                                // period, 1000 / fps milliseconds.
                                delay = delay <= 0 ? 1000 / fps : delay;
                                gifTime += delay;
                                // Resamples to the target fps by emitting the same frame until
                                // output time catches up. At fps 10, a first frame with delay 250
                                // sets gifTime to 250 and is emitted for frameNum 0, 1 and 2 (0,
                                // 100 and 200 ms are all at most 250). The loop stops at frameNum
                                // 3 because 300 > 250.
                                while (gifTime >= frameNum * 1000 / fps) {
                                    boolean isContinue = decoderCallbackInterface.onDecode(bitmap);
                                    if (!isContinue) {
                                        // Passes the stale-job signal back to GifDecoder.
                                        return false;
                                    }
                                    frameNum++;
                                }
                                return true;
                            }
                        });
                        decoder.read(in);
                        // Reached only after a full read. If opening or decoding throws, the
                        // exception is printed and the holder is closed with the frames so far.
                        decoderCallbackInterface.onClose();
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    decoderCallbackInterface.onClose();
                }
            }
        });
        return result;
    }

    @UiThread
    public static BitmapHolder loadSingleImageFromGif(final boolean isFromAsset, final String path) {
        BitmapHolder result = new BitmapHolder();
        enqueueJob(result, new DecoderInterface() {
            @Override
            public void decodeBitmap(final DecoderCallbackInterface decoderCallbackInterface) {
                try {
                    InputStream in = isFromAsset ? BravoApplication.getContext().getAssets().open(path)
                            : new FileInputStream(path);
                    try {
                        GifDecoder decoder = new GifDecoder();
                        decoder.setOnLoadFrameCallback(new GifDecoder.OnLoadFrame() {
                            @Override
                            public boolean onLoadFrame(Bitmap bitmap, int delay) {
                                // Each decoded frame is fitted onto the next cache slot, and that
                                // slot is what gets delivered.
                                Bitmap canvasBitmap = backgroundCaches[cacheId % backgroundCaches.length];
                                cacheId += 1;
                                Canvas c = new Canvas(canvasBitmap);
                                BitmapUtils.fitCanvas(c, canvasBitmap.getWidth(), canvasBitmap.getHeight(),
                                        bitmap.getWidth(), bitmap.getHeight());
                                c.drawBitmap(bitmap, 0, 0, new Paint());

                                // 원본 프레임은 더 이상 쓰지 않으므로 recycle 후 바로 gc를 동작시켜 메모리를 해제한다.
                                bitmap.recycle();
                                System.gc();

                                decoderCallbackInterface.onDecode(canvasBitmap);
                                // Returns false after the first frame, the same signal the
                                // animated loader returns for a stale job, so only one frame is
                                // wanted.
                                return false;
                            }
                        });
                        System.gc();
                        decoder.read(in);
                        decoderCallbackInterface.onClose();
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    decoderCallbackInterface.onClose();
                }
            }
        });
        return result;
    }
}
