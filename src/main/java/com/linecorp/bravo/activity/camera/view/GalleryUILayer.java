/*
 * Builds the gallery screen's list from GalleryAdapter and GalleryHistoryAdapter. Taps on edit,
 * delete and the more button go to the GalleryController, and taps that open an item go to the
 * CameraEventController. A model listener registered with the controller refreshes this layer's
 * adapters first, then forwards each event to the optional parent listener. The clicked flag lets
 * only one item open at a time until onItemLoadFailed clears it.
 */
package com.linecorp.bravo.activity.camera.view;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.linecorp.bravo.activity.camera.controller.CameraEventController;
import com.linecorp.bravo.activity.camera.controller.GalleryController;
import com.linecorp.bravo.activity.camera.controller.GalleryModelChangedListener;
import com.linecorp.bravo.activity.camera.model.GalleryModel;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.utils.anim.AlphaAnimationUtils;

public class GalleryUILayer {

	private Activity owner;
	private GalleryModel model;
    private GalleryController controller;
    private final CameraEventController eventController;

    /**
     * Set by the item being opened, and cleared if it fails to load. While it is true, taps on
     * history or photo items open nothing. Deleting in edit mode does not check it.
     */
    private boolean clicked;

    private View photoAreaDimView;
	private ListView galleryListView;
	private GalleryAdapter galleryAdapter;
	private GalleryHistoryAdapter historyAdapter;

	private GalleryModelChangedListener parentGalleryModelChangedListener;

	/**
	 * Each callback refreshes this layer's views before forwarding to the parent listener, if one
	 * was given.
	 */
	private final GalleryModelChangedListener listener = new GalleryModelChangedListener() {

		@Override
		public void notifyHistoryItemsUpdated() {
			updateHistoryItems();

			if (parentGalleryModelChangedListener != null) {
				parentGalleryModelChangedListener.notifyHistoryItemsUpdated();
			}
		}

		@Override
		public void notifyPhotoItemsUpdated() {
			updatePhotoItems();

			if (parentGalleryModelChangedListener != null) {
				parentGalleryModelChangedListener.notifyPhotoItemsUpdated();
			}
		}

		@Override
		public void notifyEditModeChanged(boolean isEditMode) {
			updateEditMode();

			if (parentGalleryModelChangedListener != null) {
				parentGalleryModelChangedListener.notifyEditModeChanged(isEditMode);
			}
		}
	};

	public GalleryUILayer(Activity owner, View rootView, GalleryModel model, GalleryController controller, CameraEventController eventController, GalleryModelChangedListener parentGalleryModelChangedListener) {
		this.owner = owner;

		this.model = model;
		this.controller = controller;
		this.eventController = eventController;
		this.parentGalleryModelChangedListener = parentGalleryModelChangedListener;

		// Views and adapters are built before the listener is registered, so any callback finds
		// them in place.
		initViews(rootView);

		controller.registerModelChangedListener(listener);
	}

	private void initViews(View rootView) {
		galleryListView = (ListView) rootView.findViewById(R.id.take_gallery_listview);

		historyAdapter = new GalleryHistoryAdapter(owner, model);
		historyAdapter.setOnGalleryItemClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is set by GalleryHistoryAdapter at bind time; in edit mode a tap deletes
				// the item, otherwise it opens it once.
				GalleryModel.HistoryItem historyItem = (GalleryModel.HistoryItem) v.getTag();
				if (historyItem != null) {
					if (model.getHistoryEditMode()) {
						controller.onClickDeleteHistoryItem(v, historyItem);
					}
					else if (!clicked) {
						clicked = true;
						eventController.onClickGalleryHistoryItem(historyItem);
					}
				}
			}
		});

		// true allows history rows, which still appear only when the model has history items.
		galleryAdapter = new GalleryAdapter(owner, model, historyAdapter, true);
		galleryAdapter.setOnGalleryPhotoItemClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag is the cell's childPosition from GalleryAdapter, so a photo tag of 5
				// opens photo item 4.
				int index = (Integer) v.getTag();
				if (index == 0) {
					// 갤러리 열기 버튼 클릭
					controller.onClickMoreButton();
				} else {
					if (!clicked) {
						clicked = true;
						
						GalleryModel.PhotoItem galleryPhotoItem = model.getPhotoItems().get(index - 1);
						eventController.onClickGalleryItem(galleryPhotoItem);
					}
				}
			}
		});
		galleryListView.setAdapter(galleryAdapter);
		
		// These listeners reach the buttons only when the history title row is inflated.
		galleryAdapter.setOnClickHistoryEditStartListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				controller.onClickGalleryEditBtn(v);
			}
		});
		galleryAdapter.setOnClickHistoryEditStopListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				controller.onClickGalleryOkBtn(v);
			}
		});

		photoAreaDimView = rootView.findViewById(R.id.take_gallery_dim_photo);
	}

	public void onItemLoadFailed() {
		clicked = false;
	}

	public void scrollToTop() {
		// Selecting the first row scrolls the list to its top.
		galleryListView.setSelection(0);
	}

	private void updateEditMode() {
		// Rebinding the strip animates the trash icons and dim overlays. The title buttons exist
		// only after the title row was inflated, so the button animations are skipped before that.
		historyAdapter.notifyDataSetChanged();

		View editBtn = galleryAdapter.getHistoryEditStartButton();
		View okBtn = galleryAdapter.getHistoryEditStopButton();
		if (editBtn != null && okBtn != null) {
			if (model.getHistoryEditMode()) {
				AlphaAnimationUtils.start(editBtn, View.GONE, true, 300);
				AlphaAnimationUtils.start(okBtn, View.VISIBLE, true, 300);
				AlphaAnimationUtils.start(photoAreaDimView, View.VISIBLE, true, 300);
			} else {
				AlphaAnimationUtils.start(editBtn, View.VISIBLE, true, 300);
				AlphaAnimationUtils.start(okBtn, View.GONE, true, 300);
				AlphaAnimationUtils.start(photoAreaDimView, View.GONE, true, 300);
			}
		}
	}

	private void updateHistoryItems() {
		historyAdapter.notifyDataSetChanged();
		int historyNum = model.getHistoryItems().size();
		// With no history the outer list loses its two history rows, so galleryAdapter is notified
		// to recount; the dim over the photo area is hidden too.
		if (historyNum == 0) {
			//히스토리가 한개도 없으면 PhotoList 아이템이 0번째 부터 나오도록
			photoAreaDimView.setVisibility(View.GONE);
			galleryAdapter.notifyDataSetChanged();
		}
	}

	private void updatePhotoItems() {
		// Recounts photo rows and rebinds every visible cell.
		galleryAdapter.notifyDataSetChanged();
	}
}
