/*
 * Renders a live camera preview through a chain of GL filters (camera input, a lookup-table color
 * filter, then a screen display pass) and also runs still bitmaps through the same color filter,
 * reading the result back as a Bitmap. Callers hand GL work to the GL thread by queuing Runnables
 * that onDrawFrame drains before drawing. A second queue runs only after a frame has been drawn,
 * which is how takePicture reads back the frame it just resized. Filter frame buffers are sized
 * only once both the screen size and the camera input size are known. Still-image filtering
 * temporarily resizes the shared default group frame buffer and then restores the preview size.
 */
package com.linecorp.bravo.activity.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.linecorp.bravo.BravoApplication;
import com.linecorp.bravo.activity.camera.controller.CameraController;
import com.linecorp.bravo.activity.camera.controller.CameraEventController;
import com.linecorp.bravo.activity.camera.model.HardwareCameraParameters;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.gl.Size;
import com.linecorp.bravo.gl.gpuimage.GPUImageFilter;
import com.linecorp.bravo.gl.gpuimage.Rotation;
import com.linecorp.bravo.gl.gpuimage.util.TextureRotationUtil;
import com.linecorp.bravo.gl.oasis.FilterOasisParam;
import com.linecorp.bravo.gl.oasis.GroupFrameBuffer;
import com.linecorp.bravo.gl.oasis.filter.FilterOasisCameraInputFilter;
import com.linecorp.bravo.gl.oasis.filter.FilterOasisExposureFilter;
import com.linecorp.bravo.gl.oasis.filter.FilterOasisImageInputFilter;
import com.linecorp.bravo.gl.oasis.filter.FilterOasisScreenDisplayFilter;
import com.linecorp.bravo.gl.oasis.filter.b612.FilterOasisLUT;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
    /**
     * Asks the owning view to schedule a frame; runOnDraw relies on it so queued work runs even
     * when no camera frame arrives.
     */
    interface ScreenUpdater {
        void requestRender();
    }

    public interface OnAppliedFilter {
        void onAppliedFilter(Bitmap filteredBitmap);
    }

    public interface OnTakePicture {
        void onTakePicture(Bitmap originImage);
    }

    /*
     * GLIMAGE
     */

    private GLImageTextureHolder glImageTextureHolder = new GLImageTextureHolder();

    /*
     * GLCAMERA
     */
    private GLCameraTextureHolder glCameraTextureHolder;

    /**
     * Receives the surface-ready flag and the camera-open callback, and is told after a filter
     * swap; it can be replaced through setController, so the swap notification checks it for null.
     */
    private CameraController controller;


    private ScreenUpdater screenUpdater = null;

    /*
     * GL SIZE
     */

    private int lastFrameBufferWidth = 0;
    /**
     * Size last pushed to the filters; reallocFiltersFrameBufferSize resizes only when the new
     * size differs, so resetting these to 0 forces a resize.
     */
    private int lastFrameBufferHeight = 0;

    /**
     * Both sizes stay -1 until reported; the two update flags below gate both drawing and frame
     * buffer sizing.
     */
    private int screenDisplaySizeWidth = -1;
    private int screenDisplaySizeHeight = -1;
    private int cameraInputSizeWidth = -1;
    private int cameraInputSizeHeight = -1;
    private boolean cameraInputSizeUpdate = false;
    private boolean screenDisplaySizeUpdate = false;

    /*
     * FILTERS
     */
    public static final int[] FILTERS = new int[]{
            0,
            R.drawable.ycon_thurs,
            R.drawable.ycon_helthy,
            R.drawable.ycon_pink,
            R.drawable.ycon_sunny,
    };

    /*
     * EXPOSURE FILTER
     */
    private static final float EXPOSURE_RATIO = 0.4f;
    /**
     * Set by setBrightness within -0.4 to 0.4 and read only when filtering a still image; 0 skips
     * the exposure pass.
     */
    private float exposure = 0.0f;

    /*
     * VIEWPORT
     */
    private Rect viewportRect = new Rect(0, 0, 0, 0);

    /*
     * OPENGL VERTEXES
     */
    public static final float CUBE[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Full-screen quad as a four-vertex strip, shared by every filter pass.
     */
    private final FloatBuffer mGLCubeBuffer;
    private final FloatBuffer mGLTextureBuffer;
    /**
     * Vertically flipped texture coordinates, used for the final on-screen pass of the live
     * preview.
     */
    private final FloatBuffer mGLTextureFlipBuffer;

    /**
     * Written only on the GL thread through queued Runnables; read by the camera texture callback
     * to suppress render requests.
     */
    private boolean isPaused = false;
    /*
     * FILTER LIST
     */
    private GPUImageFilter mBaseFilter;
    /**
     * These filters are created on the GL thread during the first draw after a surface is created,
     * so they are null before that; drawing is guarded by the mBaseFilter null check.
     */
    private FilterOasisCameraInputFilter mCameraInput;
    private FilterOasisScreenDisplayFilter mScreenDisplay;
    private FilterOasisExposureFilter mExposureFilter;


    /**
     * FIFO queues: mRunOnDraw runs before every frame, mRunAfterDraw only after a frame has
     * actually been drawn.
     */
    private final BlockingQueue<Runnable> mRunOnDraw = new LinkedBlockingQueue<>();
    private final BlockingQueue<Runnable> mRunAfterDraw = new LinkedBlockingQueue<>();

    /**
     * Posts callbacks to the main thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept so a recreated GL context rebuilds the same lookup-table filter; 0 matches the first
     * FILTERS entry.
     */
    private int lastFilterResId = 0;


    /**
     * Vertex data goes into direct native-order buffers so GL can read them; each put is followed
     * by position(0) so reads start at the first float. CUBE has 8 floats, so 8 * 32 / 8 = 32
     * bytes are allocated.
     */
    public GLRenderer(final CameraController controller, final ScreenUpdater screenUpdater, GLCameraTextureHolder glCameraTextureHolder) {
        this.controller = controller;
        this.screenUpdater = screenUpdater;
        this.glCameraTextureHolder = glCameraTextureHolder;
        mGLCubeBuffer = ByteBuffer
                .allocateDirect(CUBE.length * Float.SIZE / Byte.SIZE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLCubeBuffer.put(CUBE).position(0);
        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length
                * Float.SIZE / Byte.SIZE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
        float[] flipTexture = TextureRotationUtil.getRotation(Rotation.NORMAL, false, true);
        mGLTextureFlipBuffer = ByteBuffer.allocateDirect(flipTexture.length * Float.SIZE / Byte.SIZE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLTextureFlipBuffer.put(flipTexture).position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context discards old textures and programs, so everything below is rebuilt for it.
        controller.setSurfaceReady(true);
        // A new context gets new filters, which must be sized again.
        lastFrameBufferWidth = 0;
        lastFrameBufferHeight = 0;
        init();
        
        // Init camera texture
        glCameraTextureHolder.init(new ScreenUpdater() {
            @Override
            public void requestRender() {
                if (!isPaused) {
                    screenUpdater.requestRender();
                }
            }
        });

        // Set up the surface texture once the camera has opened.
        controller.setCameraOpenSucceedCallback(new CameraController.OnCameraOpenSucceed() {
            @Override
            public void onCameraOpenSucceed(HardwareCameraParameters hardwareCameraParameters) {
                glCameraTextureHolder.setUpSurfaceTexture(controller, hardwareCameraParameters);
            }
        });
        // Init filters
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mCameraInput = new FilterOasisCameraInputFilter();
                mCameraInput.init();
                mScreenDisplay = new FilterOasisScreenDisplayFilter();
                mScreenDisplay.init();
                mBaseFilter = new FilterOasisLUT(BravoApplication.getContext(), lastFilterResId);
                mBaseFilter.init();
                mExposureFilter = new FilterOasisExposureFilter();
                mExposureFilter.init();
            }
        });
    }

    /**
     * Fixed state for drawing flat full-screen quads: no depth, stencil, scissor or culling, and
     * opaque black as the clear color.
     */
    private void init() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DITHER);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    public void setController(CameraController controller) {
        this.controller = controller;
    }

    /**
     * Does nothing until both screen and camera sizes are known. With a null size the buffer is
     * the camera size scaled to the screen width: camera 1280x720 on a 720-wide screen gives a
     * factor of about 1.778 and a 720x405 buffer. A given size is used as is with factor 1. Only
     * the input, LUT and exposure filters and the default group frame buffer are resized here;
     * RuntimeExceptions are printed and not rethrown.
     */
    public void reallocFiltersFrameBufferSize(Size size) {
        if (screenDisplaySizeUpdate && cameraInputSizeUpdate) {
            try {

                int bufferWidth;
                int bufferHeight;
                float previewScaleFactor;

                if (size != null) {
                    bufferWidth = size.width;
                    bufferHeight = size.height;
                    previewScaleFactor = 1;
                    FilterOasisParam.setBlurPreviewScaleFactor(1);
                } else {
                    bufferWidth = cameraInputSizeWidth;
                    bufferHeight = cameraInputSizeHeight;
                    // The blur factor gets the raw ratio, while the preview factor is clamped to
                    // at least 1, so the buffer is never larger than the camera input.
                    previewScaleFactor = (float) bufferWidth / screenDisplaySizeWidth;
                    FilterOasisParam.setBlurPreviewScaleFactor(previewScaleFactor);
                    if (previewScaleFactor < 1) {
                        previewScaleFactor = 1;
                    }
                }

                FilterOasisParam.setPreviewScaleFactor(previewScaleFactor);

                bufferWidth = Math.round(bufferWidth / previewScaleFactor);
                bufferHeight = Math.round(bufferHeight / previewScaleFactor);

                if (lastFrameBufferWidth != bufferWidth ||
                        lastFrameBufferHeight != bufferHeight) {
                    lastFrameBufferWidth = bufferWidth;
                    lastFrameBufferHeight = bufferHeight;
                    GroupFrameBuffer.getDefaultGroupFrameBuffer().onOutputSizeChanged(bufferWidth, bufferHeight);
                    mCameraInput.onOutputSizeChanged(bufferWidth, bufferHeight);
                    mBaseFilter.onOutputSizeChanged(bufferWidth, bufferHeight);
                    mExposureFilter.onOutputSizeChanged(bufferWidth, bufferHeight);
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The sizes are stored at once; the rest is queued so it runs after the filters exist.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, final int width, final int height) {
        screenDisplaySizeWidth = width;
        screenDisplaySizeHeight = height;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                viewportRect.set(0, 0, screenDisplaySizeWidth, screenDisplaySizeHeight);
                FilterOasisParam.setScreenDisplaySize(screenDisplaySizeWidth, screenDisplaySizeHeight);
                screenDisplaySizeUpdate = true;
                reallocFiltersFrameBufferSize(null);
            }
        });
    }

    /**
     * Requesting a render makes the queued work run soon, even while paused.
     */
    private void runOnDraw(final Runnable runnable) {
        mRunOnDraw.add(runnable);
        screenUpdater.requestRender();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Queued, not run directly, and repeated each frame until the camera reports a nonzero
        // size; the drain below runs it in this same frame.
        if (!cameraInputSizeUpdate) {
            updateCameraInputSize();
        }

        // Also runs Runnables added while draining, since the queue is checked again after each
        // one.
        while (!mRunOnDraw.isEmpty()) {
            mRunOnDraw.poll().run();
        }

        // for exception prevention
        if (cameraInputSizeUpdate && screenDisplaySizeUpdate && mBaseFilter != null) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            int textureId;

            // While paused, the last camera image is drawn again without pulling a new frame.
            if (!isPaused) {
                glCameraTextureHolder.updateCameraTexture();
            }
            // The transform comes from the camera texture so the input filter samples it with the
            // correct orientation.
            mCameraInput.setTextureTransformMatrix(glCameraTextureHolder.getCameraTextureTransform());
            textureId = mCameraInput.onDraw(glCameraTextureHolder.getCameraTexture(),
                    mGLCubeBuffer, mGLTextureBuffer);

            textureId = mBaseFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);

            mScreenDisplay.setScreenDisplayRect(viewportRect);
            // The flipped coordinates are used only for this final pass to the screen.
            mScreenDisplay.onDraw(textureId, mGLCubeBuffer, mGLTextureFlipBuffer);

            // Runs only when the guard above passed, so after-draw work waits until both sizes are
            // known.
            while (!mRunAfterDraw.isEmpty()) {
                mRunAfterDraw.poll().run();
            }
        }
    }

    /**
     * Loads the texture on the GL thread; getFilteredBitmap later filters whatever was loaded
     * last.
     */
    public void asyncLoadBitmap(final Bitmap bitmap) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                glImageTextureHolder.load(bitmap);
            }
        });
    }

    /**
     * Filtering happens on the GL thread, while the callback is posted to the main thread.
     */
    public void getFilteredBitmap(final OnAppliedFilter onAppliedFilter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                final Bitmap returnedBitmap = applyFilterOnImage();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAppliedFilter.onAppliedFilter(returnedBitmap);
                    }
                });
            }
        });
    }

    /**
     * Set the bitmap and call callback when applied filtered.
     *
     * @param bitmap
     * @param onAppliedFilter
     */
    public void applyFilter(final Bitmap bitmap, final OnAppliedFilter onAppliedFilter) {
        // Unlike getFilteredBitmap, the callback runs on the GL thread, and a null bitmap means it
        // is never called.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    glImageTextureHolder.load(bitmap);
                    final Bitmap returnedBitmap = applyFilterOnImage();
                    onAppliedFilter.onAppliedFilter(returnedBitmap);
                }
            }
        });
    }


    /**
     * Runs the loaded image through image input, optional exposure, and the LUT at the image's own
     * size, reads the pixels back, then puts the preview sizes back. A fresh input filter is made
     * and destroyed on each call.
     */
    private Bitmap applyFilterOnImage() {
        FilterOasisImageInputFilter mImageInput = new FilterOasisImageInputFilter();
        mImageInput.init();
        int bitmapWidth = glImageTextureHolder.getWidth();
        int bitmapHeight = glImageTextureHolder.getHeight();
        mImageInput.onOutputSizeChanged(bitmapWidth, bitmapHeight);
        // Backup current camera state
        GroupFrameBuffer defaultGroupFrameBuffer = GroupFrameBuffer.getDefaultGroupFrameBuffer();
        // Saved so the preview frame buffer size can be restored after the image pass.
        int oldWidth = defaultGroupFrameBuffer.getFrameBufferWidth();
        int oldHeight = defaultGroupFrameBuffer.getFrameBufferHeight();


        // Set image size
        defaultGroupFrameBuffer.onOutputSizeChanged(bitmapWidth, bitmapHeight);
        mImageInput.onOutputSizeChanged(bitmapWidth, bitmapHeight);
        mBaseFilter.onOutputSizeChanged(bitmapWidth, bitmapHeight);
        mExposureFilter.onOutputSizeChanged(bitmapWidth, bitmapHeight);
        mScreenDisplay.onOutputSizeChanged(bitmapWidth, bitmapHeight);


        // From here each pass returns the texture that the next pass reads.
        int textureId = mImageInput.onDraw(glImageTextureHolder.getTextureId(), mGLCubeBuffer, mGLTextureBuffer);

        if (0.0f != exposure) {
            mExposureFilter.setExposure(exposure);
            textureId = mExposureFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
        }
        textureId = mBaseFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);

        // The display pass must draw into the bound group frame buffer so glReadPixels reads the
        // filtered image at bitmap size.
        defaultGroupFrameBuffer.bind();


        mScreenDisplay.setScreenDisplayRect(new Rect(0, 0, bitmapWidth, bitmapHeight));
        mScreenDisplay.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);

        // No row flip for this path, unlike the captured preview frame.
        Bitmap bitmapFromGL = getBitmapFromGL(bitmapWidth, bitmapHeight, false);

        // Restore backedup camera state
        defaultGroupFrameBuffer.unbind();
        // The LUT and exposure filters, the buffer and the display filter are resized back to the
        // saved preview size.
        defaultGroupFrameBuffer.onOutputSizeChanged(oldWidth, oldHeight);
        mImageInput.onOutputSizeChanged(oldWidth, oldHeight);
        mBaseFilter.onOutputSizeChanged(oldWidth, oldHeight);
        mExposureFilter.onOutputSizeChanged(oldWidth, oldHeight);
        mScreenDisplay.onOutputSizeChanged(oldWidth, oldHeight);
        mImageInput.destroy();
        return bitmapFromGL;
    }

    /**
     * A zero width or height means the camera texture has no size yet; the flag stays false, so
     * onDrawFrame tries again next frame. Once the flag is set it is not cleared, so later calls
     * only redo the preview sizing.
     */
    private void updateCameraInputSize() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                cameraInputSizeWidth = glCameraTextureHolder.getCameraInputWidth();
                cameraInputSizeHeight = glCameraTextureHolder.getCameraInputHeight();
                if (cameraInputSizeWidth != 0 && cameraInputSizeHeight != 0) {
                    FilterOasisParam.setCameraInputSize(cameraInputSizeWidth, cameraInputSizeHeight);
                    cameraInputSizeUpdate = true;
                    reallocFiltersFrameBufferSize(null);
                }
            }
        });
    }

    /**
     * Take a picture of the next drawn frame and pass it to the callback.
     */
    public void takePicture(final OnTakePicture onTakePicture) {

        // Read on the caller's thread, at the time of the call.
        final int width = viewportRect.width();
        final int height = viewportRect.height();

        // The next frame is drawn at full viewport resolution with scale factor 1.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                reallocFiltersFrameBufferSize(new Size(width, height));
            }
        });

        // After that frame is drawn, its pixels are read and flipped, then updateCameraInputSize
        // queues a resize back to the preview size; the callback runs on the GL thread.
        mRunAfterDraw.add(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = getBitmapFromGL(width, height, true);
                updateCameraInputSize();
                onTakePicture.onTakePicture(bitmap);
            }
        });
    }

    /**
     * Replaces the LUT filter on the GL thread and sizes it to the current default group frame
     * buffer, then notifies the event controller on the main thread.
     */
    public void setFilter(final Context context, final int filterResId) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Stored first, so a recreated context uses this filter even if the swap below is
                // deferred.
                lastFilterResId = filterResId;
                if (!cameraInputSizeUpdate) {
                    // Deferred until a frame has been drawn, which needs both sizes; the retry
                    // queues itself again through setFilter.
                    mRunAfterDraw.add(new Runnable() {
                        @Override
                        public void run() {
                            setFilter(context, filterResId);
                        }
                    });
                } else {
                    mBaseFilter.destroy();
                    mBaseFilter = new FilterOasisLUT(context, filterResId);
                    mBaseFilter.init();
                    GroupFrameBuffer defaultGroupFrameBuffer = GroupFrameBuffer.getDefaultGroupFrameBuffer();
                    mBaseFilter.onOutputSizeChanged(defaultGroupFrameBuffer.getFrameBufferWidth(), defaultGroupFrameBuffer.getFrameBufferHeight());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (controller != null) {
                                CameraEventController eventController = controller.getEventController();
                                eventController.notifyFilterChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Only can be called from GLSurfaceView or Camera Preview callback thread
     *
     * @return bitmap from OpenGL after draw frame
     */
    private Bitmap getBitmapFromGL(int width, int height, boolean canBeSavedToAlbum) {
        Bitmap bitmap;

        // GL rows start at the bottom, so the flag flips them: with height 4, read row 0 becomes
        // bitmap row 3.
        if (canBeSavedToAlbum) {
            // Flip the rows vertically

            IntBuffer ib = IntBuffer.allocate(width * height);
            IntBuffer ibt = IntBuffer.allocate(width * height);

            // RGBA bytes match the byte layout that copyPixelsFromBuffer expects for ARGB_8888.
            GLES20.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    ibt.put((height - i - 1) * width + j, ib.get(i * width + j));
                }
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ibt);

        } else {
            IntBuffer ib = IntBuffer.allocate(width * height);
            GLES20.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ib);
        }


        return bitmap;

    }

    /**
     * The value is negated, clamped to -1..1 and scaled by 0.4: 0.5 gives -0.2, and 2.0 clamps to
     * -1, giving -0.4.
     */
    public void setBrightness(float brightness) {
        brightness = -brightness;
        brightness = Math.max(-1.0f, Math.min(1.0f, brightness));
        exposure = brightness * EXPOSURE_RATIO;
    }

    /**
     * Queued so the flag changes on the GL thread, in order with other draw work.
     */
    public void pausePreview() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                isPaused = true;
            }
        });
    }

    public void resumePreview() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                isPaused = false;
            }
        });
    }
}
