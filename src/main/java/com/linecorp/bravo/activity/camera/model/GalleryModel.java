/*
 * Holds a gallery screen's photo list and history list, plus a click-lock flag and a history edit
 * flag. The setters store the given list objects as they are, and the getters return those same
 * objects, so callers share and can change the lists. New history entries go to the front.
 */
package com.linecorp.bravo.activity.camera.model;

import java.util.ArrayList;

public class GalleryModel {

	public static final int MAX_PREVIEW_IMAGE_COUNT = 99;

	/**
	 * A single photo: its URI string, file path and orientation value.
	 */
	public static class PhotoItem {
		public String uriString;
		public String path;
		public int orientation;

		public PhotoItem(String uriString, String path, int orientation) {
			this.uriString = uriString;
			this.path = path;
			this.orientation = orientation;
		}

		@Override
		public String toString() {
			// The identity hash tells apart items that hold equal values.
			return "[PhotoItem " + Integer.toHexString(System.identityHashCode(this)) + "]"
					+ " (uriString = " + uriString + ", path = " + path + ")"
					+ ", orientation = " + orientation;
		}
	}

	/**
	 * A history entry with its image path and thumbnail path, both fixed at construction.
	 */
	public static class HistoryItem {

		public final String historyPath;
		public final String historyThumbPath;

		public HistoryItem(String HistoryPath, String historyThumbPath) {
			this.historyPath = HistoryPath;
			this.historyThumbPath = historyThumbPath;
		}

		@Override
		public String toString() {
			return "[HistoryItem " + Integer.toHexString(System.identityHashCode(this)) + "]"
					+ " (historyPath = " + historyPath
					+ ", historyThumbPath = " + historyThumbPath + ")";
		}
	}

	private ArrayList<PhotoItem> photoList = new ArrayList<PhotoItem>();
	private ArrayList<HistoryItem> historyList = new ArrayList<HistoryItem>();
	private boolean lockClickEvent = false;
	private boolean historyEditMode = false;

	public void setPhotoItems(ArrayList<PhotoItem> newPhotos) {
		photoList = newPhotos;
	}

	public ArrayList<PhotoItem> getPhotoItems() {
		return photoList;
	}

	public void setHistoryItems(ArrayList<HistoryItem> newHistories) {
		historyList = newHistories;
	}

	public ArrayList<HistoryItem> getHistoryItems() {
		return historyList;
	}

	public void addHistoryItem(HistoryItem historyItem) { 
		// Inserts at index 0, so the list stays newest first.
		historyList.add(0, historyItem);
	}
	
	public boolean removeHistoryItem(HistoryItem historyItem) { 
		// HistoryItem does not override equals, so only the same object is removed. An
		// equal-valued copy returns false and leaves the list unchanged.
		return historyList.remove(historyItem);
	}

	public boolean isLockClickEvent() {
		return lockClickEvent;
	}

	public void setLockClickEvent(boolean lockClickEvent) {
		this.lockClickEvent = lockClickEvent;
	}

	public void setHistoryEditMode(boolean historyEditMode) {
		this.historyEditMode = historyEditMode;
	}

	public boolean getHistoryEditMode() { 
		return historyEditMode;
	}
	
	
}
