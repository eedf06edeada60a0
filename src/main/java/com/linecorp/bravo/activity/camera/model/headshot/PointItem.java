/*
 * Serializable pair of float coordinates that PathType.buildPath reads as one point on a path.
 */
package com.linecorp.bravo.activity.camera.model.headshot;

import java.io.Serializable;

public class PointItem implements Serializable {
    private static final long serialVersionUID = 5820176479239804829L;

    public float xPos;
    public float yPos;

    public PointItem(float xPos, float yPos) {
        this.xPos = xPos;
        this.yPos = yPos;
    }

    public PointItem() {
    }

}
