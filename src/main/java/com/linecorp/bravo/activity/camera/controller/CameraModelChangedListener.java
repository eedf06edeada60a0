/*
 * Base listener whose callbacks all do nothing, so a subclass overrides only the events it needs.
 * CameraEventController calls these on each registered instance after the shared model has
 * changed.
 */
package com.linecorp.bravo.activity.camera.controller;

/**
 * Because this is a class rather than an interface, a listener must extend it and so cannot extend
 * any other class.
 */
public class CameraModelChangedListener {
    
    public void notifyHairShapeSelected() {
    }

    public void notifyFaceShapeSelected() {
    }

    public void notifyBrightnessChanged() {
    }
    
    public void notifyBrightnessChangeFinished() {
    }

    public void notifyThumbStickerCreated() {
    }    
    
    public void notifyThumbStickerDownloaded() {
    }

    public void notifyGalleryImageLoaded() {
    }

    public void notifyGalleryDestroyed() {
    }

    public void notifyInitialize() {
    }
    
    public void notifyPictureTaken() {
    }
    
    public void notifyTakeModeChanged() {
    }
    
    public void notifySelectedFilterChanged() {
    }
    
    public void notifyFilterChanged() {
    }
    
    public void notifyTakenFinished() {
    }
    
    public void notifyHeadShotShapeVisibleChanged() {    	
    }

    public void notifyShowBrightnessSeekBar() {    	
    }
}
