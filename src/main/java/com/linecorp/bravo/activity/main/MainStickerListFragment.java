/*
 * Shows one page's stickers as a list and launches the camera or the sticker merging screen from
 * it. Loading reads every stored sticker item on a background task, pairs each one with the page's
 * sticker core data by stickerId, and hands the result to the adapter when the task succeeds.
 * updateList only reruns this load. The shoot button and sticker taps each use a flag, so one tap
 * opens at most one activity until the flag is set again.
 */
package com.linecorp.bravo.activity.main;

import android.view.View;

import com.linecorp.bravo.activity.camera.CameraActivity;
import com.linecorp.bravo.activity.merge.AnimationStickerMergingActivity;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.model.LaunchParam;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.model.StickerItemData;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.infra.line.NStatHelper;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.dao.StickerDao450;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.main_sticker_fragment)
public class MainStickerListFragment extends MainStickerFragment {

	/**
	 * Cleared on the first shoot tap and set again only in onResume, so repeated taps before the
	 * camera opens start it once.
	 */
	private boolean shootBtnClickable = true;

	@Override
	public void onResume() {
		super.onResume();
		shootBtnClickable = true;
	}

	@Override
	protected void initListView() {
		// The adapter tags each row with its ViewHolder, and this listener reads it back; a row
		// whose holder has no sticker model ignores the tap.
		stickerAdapter = new MainStickerListAdapter(getActivity(), pagePosition, mainModel, new View.OnClickListener() {
			public void onClick(View view) {
				MainStickerListAdapter.ViewHolder tag = (MainStickerListAdapter.ViewHolder) view.getTag();
				if(tag.stickerModel != null)
					onClickSticker(view, tag.stickerModel);
			}
		}, new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				MainStickerListAdapter.ViewHolder tag = (MainStickerListAdapter.ViewHolder) view.getTag();
				onLongClickSticker(tag.stickerModel);
				// Returning false leaves the long press unconsumed, so the framework may still
				// deliver a click to the row afterwards.
				return false;
			}
		});
		listView.setAdapter(stickerAdapter);
	}

	@Override
	protected void loadStickerModelList() {
		// The page's core data is read on the calling thread and captured as final for the
		// background matching below.
		final List<StickerCoreData> stickerList = mainModel.getStickerList(pagePosition);

		new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			// Filled on the background thread and read only in onSuccess, after the work has
			// finished.
			List<StickerModel> stickerModelList = new ArrayList<StickerModel>();

			@Override
			public boolean executeExceptionSafely() throws Exception, Error {
				LOG.debug("loadStickerModelList(): " + pagePosition);
				// try-with-resources closes the DAO even when the query throws. Integer.MAX_VALUE
				// is passed as the item limit.
				try(StickerDao450 dao = new StickerDao450(new DBContainer())) {
					List<StickerItemData> stickerItemDataList = dao.getItemList(Integer.MAX_VALUE);
					// The result keeps the DAO's order, and items with no matching page sticker
					// are dropped. Example: stored items A, B, C against page stickers A and C
					// give models A and C. The search is nested, so its cost is items times page
					// stickers.
					for(StickerItemData stickerItemData : stickerItemDataList) {
						StickerCoreData foundStickerCoreData = null;
						for(StickerCoreData stickerCoreData : stickerList) {
							if(stickerCoreData.stickerId.equals(stickerItemData.stickerId)) {
								foundStickerCoreData = stickerCoreData;
								break;
							}
						}
						if(foundStickerCoreData != null)
							stickerModelList.add(new StickerModel(foundStickerCoreData, stickerItemData));
					}
				}
				return true;
			}

			public void onSuccess() {
				LOG.debug("-loadStickerModelList(): " + pagePosition);
				MainStickerListAdapter adapter = (MainStickerListAdapter) stickerAdapter;
				// Replaces the adapter's whole list with the freshly matched models.
				adapter.setStickerList(stickerModelList);
			}

			public void onFailure() {
			}

			public void onException(Exception exception) {
				// Exceptions are only logged, and the adapter keeps whatever list it showed
				// before.
				LOG.error(exception.getMessage(), exception);
			}
		}).execute();
	}

	public void changeStickerSetBackground() {
	}

	@Override
	public void updateList() {
		loadStickerModelList();
	}

	@Click(R.id.main_shoot_button)
	void onClickShoot() {
		// Only the first tap while the flag is true logs the event and starts the camera.
		if(shootBtnClickable) {
			shootBtnClickable = false;
			NStatHelper.sendEvent("Home", "home", "camerabutton");

			CameraActivity.startActivityFromMain(null, getActivity(), pagePosition);
		}
	}

	private void onClickSticker(View argView, StickerModel stickerModel) {
		// isClickEnabled is cleared before launching, so a second tap cannot start another merging
		// activity until something sets it true again.
		if (isClickEnabled == true) {
			isClickEnabled = false;
			// The launch parameter comes from the host activity's intent under "paramLaunchParam"
			// and is passed through unchanged.
			LaunchParam launchParam = getActivity().getIntent().getParcelableExtra(
					"paramLaunchParam");
			AnimationStickerMergingActivity.startActivity(launchParam, getActivity(), stickerModel.stickerId, stickerModel, false);
		}
	}

	private void onLongClickSticker(StickerModel stickerModel) {

	}
}
