/*
 * Samples the external texture through samplerExternalOES and draws it through the base class,
 * leaving an ordinary 2D texture that later passes sample with sampler2D. The vertex shader
 * multiplies each texture coordinate by a 4x4 transform, which is uploaded before each draw.
 */
package com.linecorp.bravo.gl.oasis.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.linecorp.bravo.gl.gpuimage.GPUImageFilter;

/**
 * Copies the camera's external (OES) texture into a 2D texture, applying the SurfaceTexture's
 * transform.
 */
public class FilterOasisCameraInputFilter extends GPUImageFilter {
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureTransform;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
            + "}";
    private static final String FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final float[] textureTransform = new float[16];
    private int uniformTextureTransform;

    public FilterOasisCameraInputFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        // Identity until a transform is set, so coordinates pass through unchanged.
        android.opengl.Matrix.setIdentityM(textureTransform, 0);
    }

    @Override
    public void onInit() {
        super.onInit();
        uniformTextureTransform = GLES20.glGetUniformLocation(glProgId, "textureTransform");
    }

    public void setTextureTransformMatrix(float[] matrix) {
        // Copies 16 floats instead of keeping the caller's array, so the caller may reuse it. A
        // shorter array throws.
        System.arraycopy(matrix, 0, textureTransform, 0, textureTransform.length);
    }

    @Override
    protected int getTextureTarget() {
        // The base draw binds the input texture to this target, as samplerExternalOES needs.
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    protected void onDrawArraysPre() {
        // No super call is needed, since the base onDrawArraysPre is empty.
        GLES20.glUniformMatrix4fv(uniformTextureTransform, 1, false, textureTransform, 0);
    }
}
