/*
 * Gives every model-change event a do-nothing method, so a subclass overrides only the events it
 * handles and the rest stay silent.
 */
package com.linecorp.bravo.activity.main;

public class MainModelChangedListener {

	public void onInitialized() {
	};

	public void onSettingTabUpdated() {
	};

	public void onSelectModeChanged() {
	};

	public void onSelectedListChanged() {
	};

	public void onDatabaseModified(boolean deletion) {
	};

	public void onPagePositionChanged() {
	};

	public void onAllStickerLoaded() {
	};

	public void onStickerCreate(String stickerId) {
	};

	public void onStickerCreated(String stickerId) {
	};

}
