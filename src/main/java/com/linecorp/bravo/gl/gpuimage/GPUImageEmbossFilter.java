/*
 * Embossing 3x3 convolution filter whose strength scales the kernel's off-center weights.
 */
package com.linecorp.bravo.gl.gpuimage;

public class GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter {
    private float mIntensity;

    public GPUImageEmbossFilter() {
    	this(1.0f);
    }

    public GPUImageEmbossFilter(final float intensity) {
    	mIntensity = intensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        // The constructors only store the intensity, so the kernel is first set here, after the
        // parent has been initialized.
        setIntensity(mIntensity);
    }

    public void setIntensity(final float intensity) {
        mIntensity = intensity;
        // The weights add up to 1 for any intensity, so flat areas keep their value; intensity 1
        // gives -2, -1, 0, -1, 1, 1, 0, 1, 2.
        setConvolutionKernel(new float[] {
                -2.0f * intensity, -intensity, 0.0f,
                -intensity, 1.0f, intensity,
                0.0f, intensity, 2.0f * intensity
        });
    }

    public float getIntensity() {
        return mIntensity;
    }
}
