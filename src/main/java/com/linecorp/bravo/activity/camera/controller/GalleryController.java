/*
 * Drives the gallery screen by owning one GalleryModel that it shares with a history controller
 * and a photo controller. It forwards button clicks to the model or to those controllers and
 * broadcasts model changes to registered listeners. load starts both loads, and each completion
 * callback fans out to the listeners; a listener registered after a load completes misses that
 * notification. Edit mode lives in the model and is switched off whenever a history update finds
 * the list empty.
 */
package com.linecorp.bravo.activity.camera.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.linecorp.bravo.BravoConst;
import com.linecorp.bravo.activity.camera.model.GalleryModel;

import java.util.ArrayList;
import java.util.List;

public class GalleryController {
    private Activity owner;
    private GalleryModel model;

    /**
     * Kept in registration order with duplicates allowed, so a listener added twice is notified
     * twice.
     */
    private List<GalleryModelChangedListener> galleryModelChangedListeners = new ArrayList<GalleryModelChangedListener>();

    private GalleryHistoryController historyController;
    private GalleryPhotoController photoController;

    public GalleryController(Activity activity) {
        this.owner = activity;
        this.model = new GalleryModel();

        // The history controller gets a reference back to this controller; the photo controller
        // does not.
        historyController = new GalleryHistoryController(this.owner, this.model, this);
        photoController = new GalleryPhotoController(this.owner, this.model);
    }

    public GalleryModel getModel() {
        return this.model;
    }

    public void load() {
        // Both loads are started back to back, and listeners cannot rely on which of the two
        // updates arrives first.
        historyController.loadHistoryListAsync(new GalleryHistoryController.onLoadHistoryListListener() {
            @Override
            public void onLoadCompleted() {
                notifyHistoryItemsUpdated();
            }
        });

        photoController.loadGalleryPhotoList(new GalleryPhotoController.onLoadGalleryListListener() {
            @Override
            public void onLoadCompleted() {
                notifyPhotoItemsUpdated();
            }
        });
    }

    public void registerModelChangedListener(GalleryModelChangedListener listener) {
        galleryModelChangedListeners.add(listener);
    }

    public void onClickGalleryEditBtn(View view) {
        // Entering edit mode is ignored while the model locks click events.
        if (!model.isLockClickEvent()) {
            model.setHistoryEditMode(true);
            notifyEditModeChanged(true);
        }
    }

    public void onClickGalleryOkBtn(View view) {
        // Leaving edit mode has no lock check, so it always takes effect.
        model.setHistoryEditMode(false);
        notifyEditModeChanged(false);
    }

    public void onClickDeleteHistoryItem(View deleteBtnView, GalleryModel.HistoryItem item) {
        historyController.onClickDeleteHistoryItem(deleteBtnView, item);
    }

    public void onClickMoreButton() {
        // The picked image comes back through the owner activity's onActivityResult under
        // REQUEST_CODE_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        owner.startActivityForResult(intent, BravoConst.REQUEST_CODE_GALLERY);
    }

    private void notifyEditModeChanged(boolean edit) {
        for (GalleryModelChangedListener listener : galleryModelChangedListeners) {
            listener.notifyEditModeChanged(edit);
        }
    }

    void notifyHistoryItemsUpdated() {
        // An empty history leaves nothing to edit, so edit mode is turned off and announced before
        // listeners hear about the new items.
        if (model.getHistoryItems().size() == 0) {
            model.setHistoryEditMode(false);
            notifyEditModeChanged(false);
        }

        for (GalleryModelChangedListener listener : galleryModelChangedListeners) {
            listener.notifyHistoryItemsUpdated();
        }
    }

    private void notifyPhotoItemsUpdated() {
        for (GalleryModelChangedListener listener : galleryModelChangedListeners) {
            listener.notifyPhotoItemsUpdated();
        }
    }
}
