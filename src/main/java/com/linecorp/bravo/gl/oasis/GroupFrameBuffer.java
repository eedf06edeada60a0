package com.linecorp.bravo.gl.oasis;

import android.opengl.GLES20;

import com.linecorp.bravo.gl.gpuimage.GPUImageFilter;

/**
 * One frame buffer with two textures that the filter passes write in turn, so each pass reads
 * the texture the one before it wrote. GL thread only.
 */
public class GroupFrameBuffer {
    private static final GroupFrameBuffer DEFAULT = new GroupFrameBuffer();

    private int frameBuffer;
    private final int[] textures = new int[2];
    private int current;
    private int width;
    private int height;

    public static GroupFrameBuffer getDefaultGroupFrameBuffer() {
        return DEFAULT;
    }

    public void onOutputSizeChanged(int width, int height) {
        // A frame buffer the current context doesn't know was made in a lost context: its ids are
        // not deleted, since the new context may have given them to other objects.
        boolean alive = frameBuffer != 0 && GLES20.glIsFramebuffer(frameBuffer);
        if (this.width == width && this.height == height && alive) {
            return;
        }
        this.width = width;
        this.height = height;
        if (alive) {
            GLES20.glDeleteTextures(2, textures, 0);
        } else {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBuffer = ids[0];
        }
        for (int i = 0; i < textures.length; i++) {
            textures[i] = GPUImageFilter.createTexture(width, height);
        }
    }

    public int getFrameBufferWidth() {
        return width;
    }

    public int getFrameBufferHeight() {
        return height;
    }

    /**
     * Binds the frame buffer onto the texture not written last, sized to the buffer, and returns
     * that texture.
     */
    public int bind() {
        current = 1 - current;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                textures[current], 0);
        GLES20.glViewport(0, 0, width, height);
        return textures[current];
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
