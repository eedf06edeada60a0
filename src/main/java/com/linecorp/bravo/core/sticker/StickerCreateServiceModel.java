/*
 * Process-wide record of which sticker IDs are being created right now. Code adds an ID when
 * creation begins, removes it when creation ends, and asks isCreating in between. One instance,
 * built the first time getInstance is called, is shared by all callers.
 */
package com.linecorp.bravo.core.sticker;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class StickerCreateServiceModel {
	/**
	 * A concurrent set, so threads can add, remove and check IDs without extra locking; it rejects
	 * null, so a null ID makes each method throw NullPointerException.
	 */
	private Set<String> creatingList = new ConcurrentSkipListSet<String>();
	
	/**
	 * The holder class is loaded on the first getInstance call, which creates the instance lazily,
	 * and the JVM makes that creation thread-safe.
	 */
	private static class SINGLETON_HOLDER {
		static StickerCreateServiceModel INSTANCE = new StickerCreateServiceModel();
	}
	
	public static StickerCreateServiceModel getInstance() {
		return SINGLETON_HOLDER.INSTANCE;
	}
	
	private StickerCreateServiceModel() {
		Log.e("", "StickerCreateServiceModel()");
	}

	public void addCreatingList(String stickerID) {
		creatingList.add(stickerID);
	}
	
	public void removeCreatingList(String stickerID) {
		creatingList.remove(stickerID);
	}
	
	public boolean isCreating(String stickerID) {
		return creatingList.contains(stickerID);
	}

}
