/*
 * Serializable holder for one frame's points; the points list stays null until a caller assigns
 * it.
 */
package com.linecorp.bravo.core.model;

import java.io.Serializable;
import java.util.List;

public class StickerFramePointList implements Serializable {
    private static final long serialVersionUID = 1436508166189367L;

    public List<StickerFramePoint> points;
}
