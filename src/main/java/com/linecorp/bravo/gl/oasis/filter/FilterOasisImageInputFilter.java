package com.linecorp.bravo.gl.oasis.filter;

import com.linecorp.bravo.gl.gpuimage.GPUImageFilter;

/**
 * Copies a still image's 2D texture into the group frame buffer, the first pass for images.
 */
public class FilterOasisImageInputFilter extends GPUImageFilter {
}
