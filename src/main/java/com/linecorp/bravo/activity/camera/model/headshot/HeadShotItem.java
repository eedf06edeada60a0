/*
 * Serializable description of one head-shot item: a name, a size and the list of path commands
 * that outline it.
 */
package com.linecorp.bravo.activity.camera.model.headshot;

import java.io.Serializable;
import java.util.List;

public class HeadShotItem implements Serializable {

    private static final String RESOURCE_NAME_PREFIX = "selfiecon_selector_headshot_icon_";

    private static final long serialVersionUID = 5189334304324451261L;

    public String name;
    public int width;
    public int height;
    public boolean gabalHair = false;
    public List<PathItem> pathList;

    public HeadShotItem() {
    }

    public HeadShotItem(String name, int width, int height, List<PathItem> pathList) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.pathList = pathList;
    }

    /**
     * Builds the thumbnail resource name by appending name to a fixed prefix; a null name yields
     * the text "null" at the end.
     */
    public String getThumbImageName() {
        return RESOURCE_NAME_PREFIX + name;
    }
}
