/*
 * A callback with no arguments, to be called when a memory capacity is exceeded.
 */
package jp.quatenex.common.android.image;

public interface OnMemoryCapacityOverListener {

    void onMemoryCapacityOver();
}
