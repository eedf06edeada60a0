/*
 * Defines the event kinds posted on the EventBus: two string constants and five payload classes,
 * each of which is immutable once built.
 */
package com.linecorp.bravo.infra;

import android.graphics.Bitmap;

/**
 * Events sent over EventBus: plain strings for the database notices, one class for each other event.
 */
public class EventBusType {

    public static final String EVENT_DATABASE_UPDATED = "event-database-updated";
    public static final String EVENT_DATABASE_DELETED_FROM_DETAIL = "event-database-deleted-from-detail";

    /**
     * These events carry no data; the receiver acts on the class alone.
     */
    public static class NotEnoughStorageEvent {
    }

    public static class CancelTakeEvent {
    }

    public static class CameraDataSavedEvent {
        public final boolean result;

        public CameraDataSavedEvent(boolean result) {
            this.result = result;
        }
    }

    public static class StickerThumbMadeEvent {
        /**
         * Only the reference is held, so each receiver gets the same Bitmap object.
         */
        public final Bitmap previewBitmap;

        public StickerThumbMadeEvent(Bitmap previewBitmap) {
            this.previewBitmap = previewBitmap;
        }
    }

    public static class DeleteHistoryItemEvent {
        public final String historyPath;

        public DeleteHistoryItemEvent(String historyPath) {
            this.historyPath = historyPath;
        }
    }
}
