package jp.quatenex.common.android.image;

/**
 * The owner of an image load, which may give it up.
 */
public interface CancelledAware {
}
