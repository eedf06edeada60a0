package com.linecorp.bravo.gl.gpuimage;

/**
 * Image rotation in quarter turns, clockwise from NORMAL.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
