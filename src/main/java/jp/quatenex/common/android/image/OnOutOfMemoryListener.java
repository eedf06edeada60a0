/*
 * A callback that is handed the OutOfMemoryError that was caught, so it can react to it.
 */
package jp.quatenex.common.android.image;

public interface OnOutOfMemoryListener {

    void onOutOfMemory(OutOfMemoryError e);
}
