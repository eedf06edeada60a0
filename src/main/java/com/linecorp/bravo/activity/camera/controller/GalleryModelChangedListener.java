package com.linecorp.bravo.activity.camera.controller;

/**
 * Base class with empty callbacks for gallery model changes, so subclasses override only what
 * they need.
 */
public class GalleryModelChangedListener {

    public void notifyHistoryItemsUpdated() {
    }

    public void notifyPhotoItemsUpdated() {
    }

    public void notifyEditModeChanged(boolean isEditMode) {
    }
}
