package com.linecorp.bravo.widget;

import android.widget.SeekBar;

/**
 * Passes seek bar changes on, snapping a user's drag that ends near the snapping point onto it.
 */
public class TolerantOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    private final SeekBar.OnSeekBarChangeListener delegate;
    private int snappingPoint = -1;
    private int tolerance;

    public TolerantOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener delegate) {
        this.delegate = delegate;
    }

    public void setSnapping(int snappingPoint, int tolerance) {
        this.snappingPoint = snappingPoint;
        this.tolerance = tolerance;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && snappingPoint >= 0 && progress != snappingPoint && Math.abs(progress - snappingPoint) <= tolerance) {
            // setProgress calls back here with the snapping point.
            seekBar.setProgress(snappingPoint);
            return;
        }
        delegate.onProgressChanged(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        delegate.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        delegate.onStopTrackingTouch(seekBar);
    }
}
