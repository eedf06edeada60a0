/*
 * Plain holder for a list of StickerCoreData under the field stickerList.
 */
package com.linecorp.bravo.core.model;

import java.util.List;

public class StickerListContainer {

    public List<StickerCoreData> stickerList;

}
