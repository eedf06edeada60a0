/*
 * Holds a sticker's frames as a serializable list of point lists; the list starts empty, not null.
 */
package com.linecorp.bravo.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StickerFrameJson implements Serializable {
    private static final long serialVersionUID = 1436507709822984L;

    public List<StickerFramePointList> frameList = new ArrayList<StickerFramePointList>();
}
