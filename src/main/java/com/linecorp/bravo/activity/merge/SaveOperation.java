/*
 * Renders a sticker animation frame by frame into an in-memory stream and encodes it with FFmpeg
 * into a GIF or MP4 file. For non-temporary results, it then registers the file with the media
 * store and reports the path on the main thread. run queues the whole job on a single-thread pool,
 * so saves run one after another. The job picks the output path and reuses a per-thread frame
 * bitmap. It draws each frame through the StickersView plus an optional watermark, then runs the
 * encoder. cancel only sets a flag that the worker and the final callback read.
 */
package com.linecorp.bravo.activity.merge;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.linecorp.bravo.BravoApplication;
import com.linecorp.bravo.BravoConst;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.ffmpeg.FFmpegHandler;
import com.linecorp.bravo.utils.RunnableSafely;
import com.linecorp.bravo.utils.SaveUtils;
import com.linecorp.bravo.utils.graphic.BitmapUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.common.android.image.PlatformUtils;

public class SaveOperation  {
    /**
     * Top-left pixel position of the watermark inside each BIG_STICKER_SIZE square frame; it is
     * drawn unscaled because the resource is decoded with inScaled off.
     */
    private static final int WATERMARK_Y = 576;
    private static final int WATERMARK_X = 444;
    private static final String ACTION_NEW_VIDEO = "android.hardware.action.NEW_VIDEO";
    private static final String ACTION_NEW_PICTURE = "android.hardware.action.NEW_PICTURE";
    /**
     * Folder for share-only outputs under the app's external files directory; getOutPath creates
     * it on demand and deleteShareTempFiles removes its GIFs.
     */
    public static final String SHARE_TEMP_FOLDER_PATH = String.format("%s/temp", PlatformUtils.getExternalFilesDir());
    /**
     * One worker thread, so queued saves never overlap and finish in submission order.
     */
    private static final ExecutorService SAVE_OPERATION_POOL = Executors.newFixedThreadPool(1);
    /**
     * Frame buffer kept per worker thread and reused by every save after the first, which is why
     * each frame is cleared before drawing instead of allocating a new bitmap.
     */
    private static final ThreadLocal<Bitmap> threadLocalBitmap = new ThreadLocal<Bitmap>();

    /**
     * Number of frames rendered, indices 0 through maxFrameIndex - 1; zero or less produces no
     * frames.
     */
    private final int maxFrameIndex;

    private final String stickerId;
    private final FileType fileType;
    private final StickersView stickerAnimationView;
    private final boolean isTempFile;
    private final boolean addWaterMark;
    private final OnSaveDone onSaveDoneCallback;
    /**
     * Volatile because cancel writes it on the caller's thread while the worker and the
     * main-thread callback read it.
     */
    private volatile boolean isCanceled = false;

    public SaveOperation(int maxFrameIndex, String stickerId, FileType fileType,
            StickersView stickerAnimationView, boolean isTempFile, boolean addWaterMark, OnSaveDone onSaveDoneCallback) {
        this.onSaveDoneCallback = onSaveDoneCallback;
        this.maxFrameIndex = maxFrameIndex;
        this.stickerId = stickerId;
        this.fileType = fileType;
        this.stickerAnimationView = stickerAnimationView;
        this.isTempFile = isTempFile;
        this.addWaterMark = addWaterMark;
    }

    /**
     * Returns at once; rendering, encoding and media registration happen on the pool thread, and
     * onSaveDoneCallback is posted to the main looper afterwards.
     */
    public void run() {
        SAVE_OPERATION_POOL.submit(new Runnable(){
            @Override
            public void run() {
                FFmpegHandler ffmpegHandler = new FFmpegHandler();
                final String outPath = getOutPath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Keeps the watermark at its pixel size regardless of screen density, so the fixed
                // offsets line up with the frame.
                options.inScaled = false;
                final Bitmap watermarkImage = BitmapFactory.decodeResource(
                        BravoApplication.getContext().getResources(), R.drawable.save_image_watermark, options);
                // Without the watermark image the job ends here, before any file is written and
                // without calling back.
                if(watermarkImage == null) {
                    return;
                }

                // A permanent save first removes earlier share-only GIFs from the temp folder; a
                // temp save leaves them.
                if(isTempFile == false) {
                    deleteShareTempFiles();
                }

                // Holds the FFmpegHandler class lock from the first frame until the encoder has
                // run and its buffered frames are cleared, so other code locking the same class
                // object cannot interleave with this sequence.
                synchronized (FFmpegHandler.class) {
                    Matrix imageMat = new Matrix();

                    // Frames are drawn in order and appended to the handler's in-memory list;
                    // after cancel the remaining iterations draw nothing.
                    for (int i = 0; i < maxFrameIndex; ++i) {
                        Bitmap frameBitmap = threadLocalBitmap.get();
                        if(frameBitmap == null) {
                            frameBitmap = Bitmap.createBitmap(BravoConst.BIG_STICKER_SIZE, BravoConst.BIG_STICKER_SIZE, Bitmap.Config.ARGB_8888);
                            threadLocalBitmap.set(frameBitmap);
                        }

                        Paint paint = new Paint();
                        if( !isCanceled ) {
                            // The reused buffer still holds the previous frame, so it is cleared
                            // to keep frames from stacking on each other.
                            BitmapUtils.clearBitmap(frameBitmap);
                            Canvas canvas = new Canvas(frameBitmap);
                            canvas.save();
                            canvas.concat(imageMat);

                            Matrix stickerMat = new Matrix();
                            stickerAnimationView.drawStickers(canvas, i, stickerMat);

                            // Restoring before the watermark keeps it out of any transform applied
                            // through imageMat, so it lands at the fixed offsets.
                            canvas.restore();
                            if( addWaterMark ) {
                                // paint watermark
                                canvas.drawBitmap(watermarkImage, WATERMARK_X, WATERMARK_Y, paint);
                            }
                            // The buffer is handed over right after drawing; the next iteration
                            // clears and redraws the same bitmap.
                            ffmpegHandler.addMemoryBitmap(frameBitmap, frameBitmap.getWidth(), frameBitmap.getHeight());
                        }
                    }
                    // A cancel during the loop skips encoding entirely, so no output file is
                    // created and the media store step below is skipped too.
                    if( !isCanceled ) {
                        // The frames collected above are the input named "mem" in the argument
                        // list.
                        ffmpegHandler.ffmpegMain(getFFmpegArgs(outPath));
                        ffmpegHandler.clearMemoryBitmap();
                    }
                }

                // Temp files are for sharing only and are kept out of the gallery, as is a file a
                // cancel kept from being written.
                if(isTempFile == false && new File(outPath).exists()) {
                    updateMediaScanner(new File(outPath), fileType.mime, null, fileType.isImage);
                }

                // The callback runs on the main thread and is dropped if cancel arrived at any
                // point before it runs, even when the file was already written and registered.
                new Handler(Looper.getMainLooper()).post(new RunnableSafely() {
                    @Override
                    public void runSafely() throws Exception {
                        if(isCanceled) {
                            return;
                        }
                        onSaveDoneCallback.onSaveDone(outPath);
                    }
                });
            }
        });
    }

    /**
     * Does not interrupt the worker; it stops drawing of later frames, encoding if it has not
     * started, and the callback.
     */
    public void cancel() {
        this.isCanceled = true;
    }

    /**
     * Builds the encoder arguments: raw bgr32 frames of BIG_STICKER_SIZE squared at DEFAULT_FPS
     * read from memory, then a per-format output written to outPath, with -y overwriting any
     * existing file.
     */
    private String[] getFFmpegArgs(final String outPath) {
        final String[] ret;
        switch (fileType) {
            case GIF:
                // The GIF output scales the width to 640 with the height following the aspect
                // ratio (-1), dithers, and converts to an 8-bit palette.
                ret = new String[] {
                        "",
                        "-c:v", "rawvideo",
                        "-f", "rawvideo",
                        "-pix_fmt", "bgr32",
                        "-s", String.format("%dx%d", BravoConst.BIG_STICKER_SIZE, BravoConst.BIG_STICKER_SIZE),
                        "-r", String.valueOf(BravoConst.DEFAULT_FPS),
                        "-i", "mem",
                        "-vf", "scale=640:-1:sws_dither=a_dither",
                        "-r", String.valueOf(BravoConst.DEFAULT_FPS),
                        "-pix_fmt", "pal8",
                        "-y",
                        "-f", "gif",
                        outPath
                };
                break;
            case MP4:
                // The MP4 output adds a second input, one second of silent audio from the lavfi
                // anullsrc source, and encodes at a 5M bitrate, with -threads 0 leaving the thread
                // count to the encoder.
                ret = new String[] {
                        "",
                        "-c:v", "rawvideo",
                        "-f", "rawvideo",
                        "-pix_fmt", "bgr32",
                        "-s", String.format("%dx%d", BravoConst.BIG_STICKER_SIZE, BravoConst.BIG_STICKER_SIZE),
                        "-r", String.valueOf(BravoConst.DEFAULT_FPS),
                        "-i", "mem",
                        "-c:v", "mpeg4",
                        "-f", "lavfi",
                        "-t", "1",
                        "-i", "anullsrc",
                        "-strict", "experimental",
                        "-r", String.valueOf(BravoConst.DEFAULT_FPS),
                        "-y",
                        "-threads", "0",
                        "-b", "5M",
                        "-f", "mp4",
                        outPath
                };
                break;
            default: ret = new String[0];break;
        }
        return ret;
    }

    /**
     * Records the file in the media store, then broadcasts the new-picture or new-video action and
     * a media-scan request, all carrying the content URI returned by the insert rather than a file
     * URI.
     */
    public static void updateMediaScanner(File file, String mimeType, Location location, boolean isPicture) {
        Uri uri = registerToContentResolver(file, mimeType, location, isPicture);

        Context context = BravoApplication.getContext();
        if( isPicture ) {
            context.sendBroadcast(new Intent(ACTION_NEW_PICTURE, uri));
        } else {
            context.sendBroadcast(new Intent(ACTION_NEW_VIDEO, uri));
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                uri));
    }

    /**
     * Fills the media store row with the MIME type, the title, the file's location and a capture
     * time of now in milliseconds, adding latitude and longitude only when a location is given;
     * isPicture selects the images or the video collection.
     */
    private static Uri registerToContentResolver(File file, String mimeType, Location location, boolean isPicture) {

        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        v.put(MediaStore.MediaColumns.TITLE, file.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the media store refuses _data and places the row by folder and name:
            // the file's own, a top-level folder of the shared storage.
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, file.getParentFile().getName());
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        } else {
            v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, Long.valueOf(System.currentTimeMillis()));

        if(location != null) {
            v.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            v.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }

        Uri baseUri = isPicture ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        return BravoApplication.getContext().getContentResolver().insert(baseUri, v);
    }


    /**
     * Temp saves go into SHARE_TEMP_FOLDER_PATH, created first if absent; other saves go to
     * SaveUtils.getPath(). Both names combine stickerId, the current date string and the extension
     * with a leading dot, such as ".mp4".
     */
    private String getOutPath() {
        final String ret;
        if(isTempFile) {
            File f = new File(SHARE_TEMP_FOLDER_PATH);
            f.mkdirs();
            ret = SaveUtils.generateSaveFileName(SHARE_TEMP_FOLDER_PATH, stickerId,
                    SaveUtils.generateDate(), "." + fileType.ext);
        } else {
            ret = SaveUtils.generateSaveFileName(SaveUtils.getPath(), stickerId,
                    SaveUtils.generateDate(), "." + fileType.ext);
        }
        return ret;
    }

    private void deleteShareTempFiles() {
        File tempFolder = new File(SHARE_TEMP_FOLDER_PATH);
        // The pattern must match the whole name, so only names ending exactly in ".gif" are
        // deleted; "a.GIF" or ".mp4" temp files stay.
        File[] gifs = tempFolder.listFiles(new FilenameFilter(){
            @Override
            public boolean accept(File dir, String filename) {
                return filename.matches(".*\\.gif");
            }
        });
        // listFiles returns null when the folder is missing or unreadable, and then there is
        // nothing to delete.
        if(gifs != null) {
            for(File gif : gifs) {
                gif.delete();
            }
        }
    }

    /**
     * Receives the final output path on the main thread when the save was not canceled.
     */
    public static interface OnSaveDone {
        void onSaveDone(String outPath);
    }

    /**
     * Output formats: ext is the extension without its dot, mime goes into the media store, and
     * isImage picks the images or video collection and broadcast.
     */
    public static enum FileType {
        GIF("gif", "image/gif", true),
        MP4("mp4", "video/mp4", false);
        public final String ext;
        public final String mime;
        public final boolean isImage;
        private FileType(String ext, String mime, boolean isImage) {
            this.ext = ext;
            this.mime = mime;
            this.isImage = isImage;
        }
    }
}
