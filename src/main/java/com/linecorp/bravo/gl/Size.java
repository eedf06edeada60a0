/*
 * A mutable integer width and height, set at construction.
 */
package com.linecorp.bravo.gl;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
