/*
 * Keeps the face history as JPEG files in a private folder under the app's files directory and
 * mirrors it into GalleryModel. A read lists the folder and orders the files by last-modified
 * time, newest first, so touching a file with updateFaceHistoryFile moves it up on the next read.
 * Adding a face writes a new file and puts its item in the model at once. Deleting removes the
 * file and the model item, then posts a DeleteHistoryItemEvent and notifies the gallery panel if
 * there is one.
 */
package com.linecorp.bravo.activity.camera.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.linecorp.bravo.activity.camera.model.FaceInfo;
import com.linecorp.bravo.activity.camera.model.GalleryModel;
import com.linecorp.bravo.infra.EventBusType;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * The face history: photos used for stickers, kept as JPEG files in the app's "faceHistory"
 * folder, newest (last used) first.
 */
public class GalleryHistoryController {
    private static final LogObject LOG = LogTag.LOG_CAMERA;
    private static final String HISTORY_DIR_NAME = "faceHistory";

    public interface onLoadHistoryListListener {
        void onLoadCompleted();
    }

    private final GalleryModel model;
    private final GalleryController galleryController;
    private final File historyDir;

    /**
     * galleryController may be null when no gallery panel is shown.
     */
    public GalleryHistoryController(Activity owner, GalleryModel model, GalleryController galleryController) {
        this.model = model;
        this.galleryController = galleryController;
        // The folder is created only when a face is added, so before that listFiles returns null
        // and the history reads as empty.
        this.historyDir = new File(owner.getFilesDir(), HISTORY_DIR_NAME);
    }

    public void loadHistoryList() {
        // Reads the folder on the calling thread; loadHistoryListAsync does the same read in a
        // background task.
        model.setHistoryItems(readHistoryItems());
    }

    public void loadHistoryListAsync(final onLoadHistoryListListener listener) {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            ArrayList<GalleryModel.HistoryItem> items;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                items = readHistoryItems();
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // items stays null only when readHistoryItems threw. A failed read therefore
                // leaves the model's previous list in place, but the listener is still told the
                // load completed.
                if (items != null) {
                    model.setHistoryItems(items);
                }
                listener.onLoadCompleted();
            }
        }).execute();
    }

    private ArrayList<GalleryModel.HistoryItem> readHistoryItems() {
        ArrayList<GalleryModel.HistoryItem> items = new ArrayList<GalleryModel.HistoryItem>();
        File[] files = historyDir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // The arguments are swapped to sort in descending order: a file modified at
                    // 2000 ms comes before one modified at 1000 ms.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                // Both item paths are the file's own path, the same as for the items added by
                // addNewFaceHistorySync.
                items.add(new GalleryModel.HistoryItem(file.getPath(), file.getPath()));
            }
        }
        return items;
    }

    /**
     * Keeps the photo as the newest history entry. The face was found on it already, so the
     * entry is the photo itself.
     */
    public void addNewFaceHistorySync(Bitmap bitmap, FaceInfo faceInfo) throws IOException {
        // Creates the folder on first use; each file is named by the current time in milliseconds.
        historyDir.mkdirs();
        File file = new File(historyDir, System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            // The finally closes the stream even if compress throws. In that case the model is
            // untouched, because the item is added only after the write.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            out.close();
        }
        model.addHistoryItem(new GalleryModel.HistoryItem(file.getPath(), file.getPath()));
    }

    /**
     * A history photo used again moves to the top.
     */
    public void updateFaceHistoryFile(String historyPath) {
        // Only the file's timestamp changes; the model's order follows on the next read of the
        // list.
        new File(historyPath).setLastModified(System.currentTimeMillis());
    }

    public void removeFaceHistoryFile(String historyPath) {
        // A failed delete is only logged, and the caller carries on.
        if (!new File(historyPath).delete()) {
            LOG.warn("history file not deleted: " + historyPath);
        }
    }

    public void onClickDeleteHistoryItem(View deleteBtnView, GalleryModel.HistoryItem item) {
        removeFaceHistoryFile(item.historyPath);
        model.removeHistoryItem(item);
        // The event carries the deleted file's path; it is posted after the model item is removed.
        EventBus.getDefault().post(new EventBusType.DeleteHistoryItemEvent(item.historyPath));
        if (galleryController != null) {
            galleryController.notifyHistoryItemsUpdated();
        }
    }
}
