/*
 * Connects a gallery list inside a given root view to a GalleryController's model. A tap on the
 * leading album entry opens the system image picker through the owner activity. A tap on a photo
 * row hands the matching PhotoItem to the caller's GalleryListener. The constructor registers a
 * change listener on the controller, so edit-mode, history and photo updates from the model
 * refresh the two adapters this layer creates.
 */
package com.linecorp.bravo.activity.merge;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.linecorp.bravo.activity.camera.controller.GalleryController;
import com.linecorp.bravo.activity.camera.controller.GalleryModelChangedListener;
import com.linecorp.bravo.activity.camera.model.GalleryModel;
import com.linecorp.bravo.activity.camera.view.GalleryAdapter;
import com.linecorp.bravo.activity.camera.view.GalleryHistoryAdapter;
import com.linecorp.lineselfie.android.R;

import java.util.ArrayList;

public class BackgroundGalleryUILayer {
	/**
	 * 갤러리지정기능을 위한 리퀘스트코드
	 */
	public static final int PHOTO_PICK_REQUEST_CODE = 4097;

	/**
	 * initViews runs before the listener is registered because the listener's callbacks use
	 * historyAdapter and galleryAdapter, which only exist after initViews.
	 */
	public BackgroundGalleryUILayer(Activity owner, View rootView,
			GalleryController ctrl, GalleryListener onClickItem) {
		this.owner = owner;
		this.galleryController = ctrl;
		this.galleryListener = onClickItem;

		initViews(rootView);
		ctrl.registerModelChangedListener(listener);
	}

	private Activity owner;

	// 여기서 갤러리사진의 이미지 자료들을 가지고있는다
	private GalleryAdapter galleryAdapter;

	private ListView galleryListView;

	private GalleryHistoryAdapter historyAdapter;

	private View photoArearDimView;

	private final GalleryController galleryController;

	private final GalleryListener galleryListener;

	public interface GalleryListener {
		void onClickItem(GalleryModel.PhotoItem item);
	}

	/**
	 * setSelection jumps straight to the first row without a smooth scroll.
	 */
	public void scrollToTop() {
		galleryListView.setSelection(0);
	}

	private void initViews(View rootView) {
		galleryListView = (ListView) rootView
				.findViewById(R.id.take_gallery_listview);

		historyAdapter = new GalleryHistoryAdapter(owner, null);
		historyAdapter.setOnGalleryItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GalleryModel.HistoryItem historyItem = (GalleryModel.HistoryItem) v.getTag();
			}
		});
		galleryAdapter = new GalleryAdapter(owner,
				galleryController.getModel(), historyAdapter, false);
		galleryAdapter.setOnGalleryPhotoItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the row index with the album entry at 0, so photos are shifted by
				// one: tag 3 selects photoItems.get(2).
				int pos = (Integer) v.getTag();
				if (pos == 0) {// 앨범 선택하기
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					photoPickerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The picker is started from the owner, so the result comes back to that
					// activity rather than to this layer.
					owner.startActivityForResult(photoPickerIntent,
							PHOTO_PICK_REQUEST_CODE);
				} else {
					// The list is fetched from the controller's model at tap time rather than
					// cached in this layer.
					ArrayList<GalleryModel.PhotoItem> photoItems = galleryController
							.getModel().getPhotoItems();
					GalleryModel.PhotoItem galleryPhotoItem = photoItems.get(pos - 1);
					galleryListener.onClickItem(galleryPhotoItem);
				}
			}
		});
		galleryListView.setAdapter(galleryAdapter);
		galleryAdapter.setOnClickHistoryEditStartListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		galleryAdapter.setOnClickHistoryEditStopListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		photoArearDimView = rootView.findViewById(R.id.take_gallery_dim_photo);
		photoArearDimView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// touching 될때 다른 요소가 touching이될수 없도록 막아놓음.
				return true;
			}
		});
	}

	private boolean clicked;

	// Observer에서 전달받은 Notify에한 UI 업데이트 해야하는 항목들

	private final GalleryModelChangedListener listener = new GalleryModelChangedListener() {
		@Override
		public void notifyEditModeChanged(boolean isEditMode) {
			updateEditMode();
		}

		@Override
		public void notifyHistoryItemsUpdated() {
			updateHistoryItems();
		}

		@Override
		public void notifyPhotoItemsUpdated() {
			updatePhotoItems();
		}

	};

	private void updateEditMode() {
		historyAdapter.notifyDataSetChanged();

		galleryAdapter.getHistoryEditStartButton();
		galleryAdapter.getHistoryEditStopButton();
	}

	/**
	 * galleryAdapter was built around historyAdapter, so a history change notifies both of them.
	 */
	private void updateHistoryItems() {
		historyAdapter.notifyDataSetChanged();
		galleryAdapter.notifyDataSetChanged();
	}

	private void updatePhotoItems() {
		galleryAdapter.notifyDataSetChanged();
	}

}
