/*
 * Camera strategy that delays each capture by 300 ms, and asks for the camera to be released on
 * the UI thread and for the surface view to be released.
 */
package com.linecorp.bravo.activity.camera.strategy;

import android.os.Handler;

import com.linecorp.bravo.activity.camera.controller.CameraController;

public class GalaxyNexusDependentStrategyImpl implements
		DeviceDependentStrategy {
	private static final int FOCUS_DELAY = 300;

	@Override
	public void takePicture(final CameraController controller) {
		// 갤럭시 넥서스 전용: 일정 시간 지연 후 촬영
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				controller.takePictureOnly();
			}
		}, FOCUS_DELAY);
	}

	@Override
	public boolean needToReleaseCameraInUIThread() {
		return true;
	}

	@Override
	public boolean needToReleaseSurfaceView() {
		return true;
	}
}
