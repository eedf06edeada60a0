/*
 * Runs a 3x3 convolution on the GPU. The base class's vertex shader supplies the eight neighbour
 * coordinates, and this fragment shader sums the nine samples' RGB, each times one kernel weight,
 * keeping the centre pixel's alpha. The kernel lives in Java and is uploaded as a mat3 uniform
 * before each draw, so a new kernel takes effect at the next draw.
 */
package com.linecorp.bravo.gl.gpuimage;

import android.opengl.GLES20;

/**
 * Weights each pixel's 3x3 neighbourhood by a kernel given row by row.
 */
public class GPUImage3x3ConvolutionFilter extends GPUImage3x3TextureSamplingFilter {
    /**
     * With transpose false, array element 3*i+j lands in convolutionMatrix[i][j]. The nine floats
     * therefore read as neighbour rows, top to bottom and left to right: elements 0 to 2 weight
     * top-left, top and top-right, and element 4 weights the centre.
     */
    public static final String THREE_X_THREE_CONVOLUTION_FRAGMENT_SHADER = ""
            + "precision highp float;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform mediump mat3 convolutionMatrix;\n"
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
            + "    mediump vec4 center = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    mediump vec3 sum = texture2D(inputImageTexture, topLeftTextureCoordinate).rgb * convolutionMatrix[0][0]\n"
            + "        + texture2D(inputImageTexture, topTextureCoordinate).rgb * convolutionMatrix[0][1]\n"
            + "        + texture2D(inputImageTexture, topRightTextureCoordinate).rgb * convolutionMatrix[0][2]\n"
            + "        + texture2D(inputImageTexture, leftTextureCoordinate).rgb * convolutionMatrix[1][0]\n"
            + "        + center.rgb * convolutionMatrix[1][1]\n"
            + "        + texture2D(inputImageTexture, rightTextureCoordinate).rgb * convolutionMatrix[1][2]\n"
            + "        + texture2D(inputImageTexture, bottomLeftTextureCoordinate).rgb * convolutionMatrix[2][0]\n"
            + "        + texture2D(inputImageTexture, bottomTextureCoordinate).rgb * convolutionMatrix[2][1]\n"
            + "        + texture2D(inputImageTexture, bottomRightTextureCoordinate).rgb * convolutionMatrix[2][2];\n"
            + "    gl_FragColor = vec4(sum, center.a);\n"
            + "}";

    /**
     * An identity kernel: only the centre has weight 1, so output equals input until a kernel is
     * set.
     */
    private float[] convolutionKernel = { 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f };
    private int uniformConvolutionMatrix;

    public GPUImage3x3ConvolutionFilter() {
        super(THREE_X_THREE_CONVOLUTION_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The lookup must follow super.onInit, which links the program that glProgId names.
        uniformConvolutionMatrix = GLES20.glGetUniformLocation(glProgId, "convolutionMatrix");
    }

    public void setConvolutionKernel(float[] convolutionKernel) {
        // The array is kept by reference, so later edits to it show at the next draw.
        // glUniformMatrix3fv reads nine floats from index 0.
        this.convolutionKernel = convolutionKernel;
    }

    @Override
    protected void onDrawArraysPre() {
        // The super call uploads the texel size first; without it the neighbour offsets would keep
        // stale values.
        super.onDrawArraysPre();
        GLES20.glUniformMatrix3fv(uniformConvolutionMatrix, 1, false, convolutionKernel, 0);
    }
}
