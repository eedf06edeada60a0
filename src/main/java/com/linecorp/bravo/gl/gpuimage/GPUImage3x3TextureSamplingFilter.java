/*
 * Supplies a vertex shader that computes each vertex's texture coordinate and its eight
 * neighbours, so fragment shaders can read a 3x3 neighbourhood without computing offsets per
 * pixel. The texel step is derived from the size stored by onOutputSizeChanged and uploaded as two
 * uniforms before each draw. Subclasses pass only their fragment shader.
 */
package com.linecorp.bravo.gl.gpuimage;

import android.opengl.GLES20;

/**
 * Hands the fragment shader the eight neighbours of each pixel (leftTextureCoordinate,
 * topRightTextureCoordinate, ...), one texel apart at the output size.
 */
public class GPUImage3x3TextureSamplingFilter extends GPUImageFilter {
    /**
     * Top subtracts texelHeight, so top means smaller texture y. With cross = (w, -h), topRight is
     * (+w, -h) and bottomLeft is (-w, +h).
     */
    public static final String THREE_X_THREE_TEXTURE_SAMPLING_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform highp float texelWidth;\n"
            + "uniform highp float texelHeight;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 leftTextureCoordinate;\n"
            + "varying vec2 rightTextureCoordinate;\n"
            + "varying vec2 topTextureCoordinate;\n"
            + "varying vec2 topLeftTextureCoordinate;\n"
            + "varying vec2 topRightTextureCoordinate;\n"
            + "varying vec2 bottomTextureCoordinate;\n"
            + "varying vec2 bottomLeftTextureCoordinate;\n"
            + "varying vec2 bottomRightTextureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    vec2 widthStep = vec2(texelWidth, 0.0);\n"
            + "    vec2 heightStep = vec2(0.0, texelHeight);\n"
            + "    vec2 both = vec2(texelWidth, texelHeight);\n"
            + "    vec2 cross = vec2(texelWidth, -texelHeight);\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    leftTextureCoordinate = textureCoordinate - widthStep;\n"
            + "    rightTextureCoordinate = textureCoordinate + widthStep;\n"
            + "    topTextureCoordinate = textureCoordinate - heightStep;\n"
            + "    topLeftTextureCoordinate = textureCoordinate - both;\n"
            + "    topRightTextureCoordinate = textureCoordinate + cross;\n"
            + "    bottomTextureCoordinate = textureCoordinate + heightStep;\n"
            + "    bottomLeftTextureCoordinate = textureCoordinate - cross;\n"
            + "    bottomRightTextureCoordinate = textureCoordinate + both;\n"
            + "}";

    private int uniformTexelWidth;
    private int uniformTexelHeight;

    public GPUImage3x3TextureSamplingFilter(String fragmentShader) {
        super(THREE_X_THREE_TEXTURE_SAMPLING_VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Both lookups run after super.onInit has linked the program.
        uniformTexelWidth = GLES20.glGetUniformLocation(glProgId, "texelWidth");
        uniformTexelHeight = GLES20.glGetUniformLocation(glProgId, "texelHeight");
    }

    @Override
    protected void onDrawArraysPre() {
        // Math.max keeps a zero size from dividing by zero: width 0 gives 1/1 = 1.0, and width 640
        // gives 0.0015625.
        GLES20.glUniform1f(uniformTexelWidth, 1.0f / Math.max(outputWidth, 1));
        GLES20.glUniform1f(uniformTexelHeight, 1.0f / Math.max(outputHeight, 1));
    }
}
