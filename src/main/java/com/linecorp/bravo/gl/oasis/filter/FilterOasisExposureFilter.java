/*
 * Applies an exposure value held in Java and uploaded as a uniform before each draw.
 */
package com.linecorp.bravo.gl.oasis.filter;

import android.opengl.GLES20;

import com.linecorp.bravo.gl.gpuimage.GPUImageFilter;

/**
 * Brightens or darkens by an exposure in stops: colour times 2^exposure.
 */
public class FilterOasisExposureFilter extends GPUImageFilter {
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float exposure;\n"
            + "void main() {\n"
            + "    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(color.rgb * pow(2.0, exposure), color.a);\n"
            + "}";

    /**
     * Starts at 0, where 2^0 = 1 leaves colours unchanged. Exposure 1.0 doubles each channel and
     * -1.0 halves it; values above 1.0 are clamped when written to the 8-bit RGBA textures.
     */
    private float exposure;
    private int uniformExposure;

    public FilterOasisExposureFilter() {
        // Reuses the pass-through vertex shader; only the fragment stage differs.
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        uniformExposure = GLES20.glGetUniformLocation(glProgId, "exposure");
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniform1f(uniformExposure, exposure);
    }
}
