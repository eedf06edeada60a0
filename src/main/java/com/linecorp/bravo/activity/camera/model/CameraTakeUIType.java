/*
 * Picks one of two camera layouts from the screen size and gives each layer's height in pixels.
 * Each layout assumes a preview as tall as four thirds of the screen width. detect() compares the
 * space left under that preview with 100 dp.
 */
package com.linecorp.bravo.activity.camera.model;

import com.linecorp.bravo.utils.ScreenSizeHelper;
import com.linecorp.bravo.utils.graphic.GraphicUtils;

public enum CameraTakeUIType {

	NORMAL_HEIGHT {
		@Override
		public int getBottomButtonsLayerHeight(boolean hasHeadShot) {
			// Integer arithmetic, e.g. width 1080 gives a preview height of 1440.
			int cameraPreviewHeight = ScreenSizeHelper.getScreenWidth() * 4 / 3;
			int headShotShapeLayerHeight = getHeadShotShapeLayerHeight();

			int bottomButtonsLayerHeight;
			
			if (hasHeadShot) {
				// The space left after the preview and the head-shot strip, but never less than 80
				// dp. Example: 1920 - 1440 leaves 480 px, minus the 90 dp strip.
				bottomButtonsLayerHeight = ScreenSizeHelper.getScreenHeight() - cameraPreviewHeight - headShotShapeLayerHeight;
				bottomButtonsLayerHeight = Math.max(GraphicUtils.dipsToPixels(80), bottomButtonsLayerHeight);
				
			} else {
				bottomButtonsLayerHeight = ScreenSizeHelper.getScreenHeight() - cameraPreviewHeight;
				
				// Without the head-shot strip, the floor rises to 170 dp.
				bottomButtonsLayerHeight = Math.max(GraphicUtils.dipsToPixels(170), bottomButtonsLayerHeight);
			}

			return bottomButtonsLayerHeight;
		}

		@Override
		public int getHeadShotShapeLayerHeight() {
			return GraphicUtils.dipsToPixels(90);
		}

		@Override
		public int getFaceMaskViewHeight() { 
			return ScreenSizeHelper.getScreenWidth() * 4 / 3;
		}
	},
	
	SHORT_HEIGHT {
		@Override
		public int getBottomButtonsLayerHeight(boolean hasHeadShot) {
			// A fixed height, whatever hasHeadShot is.
			return GraphicUtils.dipsToPixels(76);
		}

		@Override
		public int getHeadShotShapeLayerHeight() {
			return GraphicUtils.dipsToPixels(120);
		}

		@Override
		public int getFaceMaskViewHeight() {
			return ScreenSizeHelper.getScreenWidth() * 4 / 3;
		}
	};

	public static CameraTakeUIType detect() {
		int cameraPreviewWidth = ScreenSizeHelper.getScreenWidth();
		int cameraPreviewHeight = cameraPreviewWidth * 4 / 3;

		// Example: 1080 x 1920 leaves 1920 - 1440 = 480 px, which is then compared with 100 dp in
		// pixels.
		int topHeight = ScreenSizeHelper.getScreenHeight() - cameraPreviewHeight;

		return topHeight > GraphicUtils.dipsToPixels(100) ? NORMAL_HEIGHT : SHORT_HEIGHT;
	}

	public abstract int getBottomButtonsLayerHeight(boolean hasHeadShot);

	public abstract int getHeadShotShapeLayerHeight();
	
	public abstract int getFaceMaskViewHeight();
}
