package com.linecorp.bravo.core.model;

import java.io.Serializable;

/**
 * One point of a frame outline, read from the frames JSON as {"x":..,"y":..}.
 */
public class StickerFramePoint implements Serializable {

    public float x;

    public float y;
}
