/*
 * Drives the camera screen's bottom row of gallery, shutter, OK and filter buttons. Clicks are
 * forwarded to the controller's event controller, and model-change notifications from it refresh
 * which buttons show, the layer height and the filter icon. setController must be called before
 * any click, because every click handler dereferences controller, and it is also what registers
 * the listener.
 */
package com.linecorp.bravo.activity.camera.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.linecorp.bravo.activity.camera.controller.CameraController;
import com.linecorp.bravo.activity.camera.controller.CameraModelChangedListener;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.CameraTakeUIType;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.widget.FilterIconView;

public class CameraBottomButtonsLayer {
	private final View rootView;
	private final Button galleryBtn;
	private final Button shutterBtn;
	private final Button okBtn;
	private final FilterIconView filterBtn;
	private CameraController controller;
	private final CameraModel model;
	/**
	 * Each notification reads the model again rather than caching state; only notifyInitialize
	 * also resets the layer height.
	 */
	private CameraModelChangedListener listener = new CameraModelChangedListener() {
		public void notifyGalleryImageLoaded() {
			updateLayoutVisibility();
			updateFilterBtn();
		}

		public void notifyInitialize() {
			updateLayoutVisibility();
			updateLayoutHeight();
			updateFilterBtn();
		}

		public void notifyTakeModeChanged() {
			updateLayoutVisibility();
			updateFilterBtn();
		}

		public void notifySelectedFilterChanged() {
			updateFilterBtn();
		}
	};

	public CameraBottomButtonsLayer(Activity owner, View rootView,
			CameraModel model) {
		this.model = model;
		this.rootView = rootView;
		// Raises the layer above its sibling views.
		rootView.bringToFront();

		galleryBtn = (Button) rootView.findViewById(R.id.take_btn_gallery);
		galleryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickGallery();
			}
		});

		shutterBtn = (Button) rootView.findViewById(R.id.take_btn_shoot);
		shutterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickShutter();
			}
		});

		okBtn = (Button) rootView.findViewById(R.id.take_btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickOk();
			}
		});

		filterBtn = (FilterIconView) rootView
				.findViewById(R.id.take_btn_filter);
		filterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickFilter();
			}
		});
		filterBtn.setMode(true);
	}

	public void setController(CameraController controller) {
		this.controller = controller;
		controller.getEventController().registerModelChangedListener(listener);
	}

	private void onClickGallery() {
		controller.getEventController().onClickGallery();
	}

	private void onClickShutter() {
		controller.getEventController().onClickShutter();
	}

	private void onClickOk() {
		controller.getEventController().onClickOk();
	}

	private void onClickFilter() {
		// Cycles to the next filter and wraps around: with five filters, filterId 4 becomes (4 +
		// 1) % 5 = 0.
		controller.getEventController().onFilterSelected(
				(model.getTakenData(model.handlingIndex).filterId + 1)
						% GLRenderer.FILTERS.length, true);
	}

	private void updateFilterBtn() {
		// Reads the filter of the taken data at handlingIndex, the same entry that onClickFilter
		// advances.
		filterBtn.setFilterNumber(model.getTakenData(model.handlingIndex).filterId);
	}

	private void updateLayoutVisibility() {
		// The confirm screen shows only OK, and other screens show gallery and shutter; buttons
		// are made clickable again after every visibility refresh.
		if (model.isConfirmScreen()) {
			galleryBtn.setVisibility(View.GONE);
			shutterBtn.setVisibility(View.GONE);
			okBtn.setVisibility(View.VISIBLE);
		} else {
			galleryBtn.setVisibility(View.VISIBLE);
			shutterBtn.setVisibility(View.VISIBLE);
			okBtn.setVisibility(View.GONE);
		}
		model.setButtonClickable(true);
	}

	private void updateLayoutHeight() {
		CameraTakeUIType takeUIType = model.takeUIType;
		// Always true, so the height always comes from the head-shot variant.
		boolean hasHeadShot = true;
		final int bottomButtonsLayerHeight = takeUIType
				.getBottomButtonsLayerHeight(hasHeadShot);
		// Writes straight into the existing layout params, so rootView must already have params
		// attached.
		rootView.getLayoutParams().height = bottomButtonsLayerHeight;
	}
}
