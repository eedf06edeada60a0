/*
 * Queries MediaStore for external images, newest taken first, inside a HandyAsyncTaskEx. It
 * collects at most GalleryModel.MAX_PREVIEW_IMAGE_COUNT rows as PhotoItems, then replaces the
 * model's photo list and calls the listener. The model is set even when the query fails, so a
 * failed load shows an empty or partial list.
 */
package com.linecorp.bravo.activity.camera.controller;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.linecorp.bravo.activity.camera.model.GalleryModel;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Reads the device's newest photos from MediaStore into the gallery model.
 */
public class GalleryPhotoController {
    private static final LogObject LOG = LogTag.LOG_CAMERA;

    public interface onLoadGalleryListListener {
        void onLoadCompleted();
    }

    private final Activity owner;
    private final GalleryModel model;

    public GalleryPhotoController(Activity owner, GalleryModel model) {
        this.owner = owner;
        this.model = model;
    }

    /**
     * Loads up to MAX_PREVIEW_IMAGE_COUNT photos, newest first, off the UI thread; the model
     * changes and the listener runs on the UI thread.
     */
    public void loadGalleryPhotoList(final onLoadGalleryListListener listener) {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            final ArrayList<GalleryModel.PhotoItem> photos = new ArrayList<GalleryModel.PhotoItem>();

            @Override
            public boolean executeExceptionSafely() throws Exception {
                String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.ORIENTATION };
                // When two rows have the same DATE_TAKEN, the one with the higher _ID comes first.
                Cursor cursor = owner.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC, "
                                + MediaStore.Images.Media._ID + " DESC");
                // A null cursor ends the task with false, and onResult then sets the still-empty
                // list.
                if (cursor == null) {
                    return false;
                }
                try {
                    // The loop stops once the limit is reached. Columns 0, 1 and 2 follow the
                    // projection order: _ID, DATA, ORIENTATION.
                    while (cursor.moveToNext() && photos.size() < GalleryModel.MAX_PREVIEW_IMAGE_COUNT) {
                        // The item key is the content URI of the row id; for example, _ID 42 gives
                        // the images media URI ending in /42.
                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                        photos.add(new GalleryModel.PhotoItem(uri.toString(), cursor.getString(1), cursor.getInt(2)));
                    }
                } finally {
                    cursor.close();
                }
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // Errors are only logged; any photos read before the failure are still passed to
                // the model.
                if (exception != null) {
                    LOG.error(exception);
                }
                model.setPhotoItems(photos);
                listener.onLoadCompleted();
            }
        }).execute();
    }
}
