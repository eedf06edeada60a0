/*
 * Lays out a gallery screen as one vertical list of rows: an optional history title, a horizontal
 * history strip, a photo title, and grid rows of photos. Each photo row holds photoSubItemCount
 * cells. getItemType maps a row position to one of four row kinds, and getView sends each kind to
 * its own builder. Photo rows map each cell to a photo index, with cell 0 of the first photo row
 * serving as the "more" button. The cell count and size are fixed in the constructor from
 * dimension resources. History rows appear only while isShowHistory is set and the model holds at
 * least one history item, and this is re-checked on every call, so the caller must call
 * notifyDataSetChanged when that changes.
 */
package com.linecorp.bravo.activity.camera.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.bravo.activity.camera.model.GalleryModel;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.utils.ConstantGapCalculator;
import com.linecorp.bravo.utils.ResourceUtils;
import com.linecorp.bravo.utils.TouchHelper;
import com.linecorp.bravo.utils.graphic.GraphicUtils;
import com.linecorp.bravo.utils.imageloader.ImageLoaderType;
import com.linecorp.bravo.utils.imageloader.SelficonImageLoader;
import com.linecorp.bravo.widget.hlistview.HListView;

import jp.quatenex.android.commons.lang.LogObject;

public class GalleryAdapter extends BaseAdapter {

    private static final LogObject LOG = LogTag.LOG_CAMERA;

    /**
     * Lower bound on cells per photo row; the constructor uses the larger of this and the computed
     * count.
     */
    private static final int DEFAULT_SUB_ITEM_COUNT = 4;

    private View.OnClickListener onClickHistoryEditStartListener;
    private View.OnClickListener onClickHistoryEditStopListener;
	private View.OnClickListener onGalleryPhotoItemClickListener;

    /**
     * Set only when a history title row is inflated, so both stay null until that row first
     * appears; GalleryUILayer checks for null before animating them.
     */
    private TextView editStart;
    private TextView editStop;

    private Activity owner;
    private GalleryModel model;
    /**
     * Combined with a non-empty history list in historyDataExist to decide whether the two history
     * rows exist.
     */
    private boolean isShowHistory = true;
    private GalleryHistoryAdapter historyAdapter;

    /**
     * Cells per photo row, fixed after construction and used alike for the row count, the cell
     * arrays and the index math.
     */
    private final int photoSubItemCount;

    private int photoSubItemSize;
    private int photoSubItemHalfGap;

    public GalleryAdapter(Activity owner, GalleryModel model, GalleryHistoryAdapter historyAdapter, boolean isShowHistory) {
        this.owner = owner;
        this.model = model;
        this.isShowHistory = isShowHistory;

        // The count is the computed parallel item count but never below four; the half gap is
        // getGap's result halved with integer division, and the cell size comes from the final
        // count and half gap.
        int maxGap = (int) ResourceUtils.getDimension(R.dimen.take_gallery_photo_item_max_gap);
        int expectSubItemSize = (int) ResourceUtils.getDimension(R.dimen.take_gallery_photo_item_size);
        photoSubItemCount = Math.max(ConstantGapCalculator.getParallelItemCount(expectSubItemSize, maxGap), DEFAULT_SUB_ITEM_COUNT);
        photoSubItemHalfGap = ConstantGapCalculator.getGap(expectSubItemSize, photoSubItemCount) / 2;
        photoSubItemSize = ConstantGapCalculator.getParallelItemSize(photoSubItemCount, photoSubItemHalfGap);

        this.historyAdapter = historyAdapter;
    }

    public void setOnClickHistoryEditStartListener(View.OnClickListener onClickEditStartListner) {
        this.onClickHistoryEditStartListener = onClickEditStartListner;
    }

    public void setOnClickHistoryEditStopListener(View.OnClickListener onClickEditStopListner) {
        this.onClickHistoryEditStopListener = onClickEditStopListner;
    }

    public View getHistoryEditStartButton() {
        return editStart;
    }

    public View getHistoryEditStopButton() {
        return editStop;
    }

	public void setOnGalleryPhotoItemClickListener(View.OnClickListener onGalleryPhotoItemClickListener) {
		this.onGalleryPhotoItemClickListener = onGalleryPhotoItemClickListener;
	}

    @Override
    public int getCount() {
    	// Rows are two history rows when history shows, one photo title, and floor(photos / count
    	// + 1) photo rows, the extra cell being the "more" button. With history, 5 photos and 4
    	// cells this gives 2 + floor(1.25 + 1) + 1 = 5 rows, with photos at positions 3 and 4.
    	// With 0 photos, one photo row still appears for the button.
    	int historyCount = 0;
    	if (historyDataExist()) {
    		historyCount = 2;
    	}
        int photoCount = (int) Math.floor((model.getPhotoItems().size() / (double) photoSubItemCount) + 1D);
        int count = historyCount + photoCount + 1;
        return count;
    }

    private boolean historyDataExist() {
		return isShowHistory && model.getHistoryItems().size() > 0;
	}

	/**
	 * Stored as the row's tag at creation; photoSubItem is filled only for photo rows.
	 */
	public class ViewHolder {

        public View[] photoSubItem;
        int position;
        ItemType itemType;
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        ItemType item = getItemType(position);
        return item.ordinal();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        ItemType viewType = getItemType(position);
        return viewType.ordinal();
    }

    public ItemType getItemType(int position) {
    	// With history, position 0 is the history title, 1 the history strip, 2 the photo title,
    	// and 3 and up are photo rows; without history, 0 is the photo title and 1 and up are
    	// photo rows. Positions past getCount are not rejected and fall into PHOTO_LIST.
    	ItemType type = null;
    	if (historyDataExist()) {
    		type = position == 0 ? ItemType.HISTORY_TITLE : (position == 1 ? ItemType.HISTORY_LIST : (position == 2 ? ItemType.PHOTO_TITLE : ItemType.PHOTO_LIST));
    	} else {
    		type = position == 0 ? ItemType.PHOTO_TITLE : ItemType.PHOTO_LIST;
    	}
        return type;
    }

    enum ItemType {
        HISTORY_TITLE,
        HISTORY_LIST,
        PHOTO_TITLE,
        PHOTO_LIST;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // ListView hands back only views of the same view type, so each builder can cast
        // convertView's tag to its own holder.
        ItemType itemType = getItemType(position);
        if (itemType == ItemType.HISTORY_TITLE) {
            convertView = getHistoryTitleView(position, convertView, parent);
        } else if (itemType == ItemType.HISTORY_LIST) {
            convertView = getHistoryListView(position, convertView, parent);
        } else if (itemType == ItemType.PHOTO_TITLE) {
            convertView = getPhotoTitleView(position, convertView, parent);
        } else if (itemType == ItemType.PHOTO_LIST) {
            convertView = getPhotoListView(position, convertView, parent);
        }
        return convertView;
	}

    /**
     * Inflates the title with its edit and OK buttons. The listeners are attached only here, at
     * inflation, so setting them after the row exists does not reach the buttons. A recycled view
     * is returned unchanged.
     */
    private View getHistoryTitleView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            viewHolder.position = position;
            viewHolder.itemType = ItemType.HISTORY_TITLE;

            convertView = LayoutInflater.from(owner).inflate(R.layout.selfiecon_camera_gallery_history_title_item, parent, false);
            editStart = (TextView) convertView.findViewById(R.id.take_gallery_history_btn_edit);
            editStart.setOnClickListener(onClickHistoryEditStartListener);
            editStop = (TextView) convertView.findViewById(R.id.take_gallery_history_btn_ok);
            editStop.setOnClickListener(onClickHistoryEditStopListener);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    private View getHistoryListView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            viewHolder.position = position;
            viewHolder.itemType = ItemType.HISTORY_LIST;

            // One HListView per inflated strip, always backed by the shared historyAdapter; motion
            // event splitting is turned off so a multi-touch gesture is not split across its
            // children.
            HListView listView = new HListView(parent.getContext());
            listView.setMotionEventSplittingEnabled(false);
            listView.setAdapter(historyAdapter);
            convertView = listView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    private View getPhotoTitleView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            viewHolder.position = position;
            viewHolder.itemType = ItemType.PHOTO_TITLE;

            convertView = LayoutInflater.from(owner).inflate(R.layout.selfiecon_camera_gallery_photo_title_item, parent, false);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    /**
     * Builds a horizontal LinearLayout of photoSubItemCount inflated cells and keeps them in the
     * holder, so recycled rows are rebound without child lookups. Layout and content are rebound
     * on every call, since a reused row may now show other photos.
     */
    private View getPhotoListView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            viewHolder.position = position;
            viewHolder.itemType = ItemType.PHOTO_LIST;

            convertView = new LinearLayout(parent.getContext());
            viewHolder.photoSubItem = new View[photoSubItemCount];
            for (int i = 0; i < photoSubItemCount; i++) {
                View view = LayoutInflater.from(owner).inflate(R.layout.selfiecon_camera_gallery_photo_list_sub_item, parent, false);
                ((LinearLayout) convertView).addView(view);
                viewHolder.photoSubItem[i] = view;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (viewHolder.photoSubItem != null) {
            // Layout runs before content because setSubItemLayoutProperties clears each photo
            // cell's image and click listener, which setSubItemViewProperties then fills in.
            setSubItemLayoutProperties(viewHolder, position);
            setSubItemViewProperties(viewHolder, position);
        }
        return convertView;
    }

    private void setSubItemLayoutProperties(ViewHolder viewHolder, int position) {
        // Margins use 1 dp, in pixels, on each inner side, so adjacent cells and rows sit 2 dp
        // apart; this value also replaces the one set in the constructor.
        photoSubItemHalfGap = GraphicUtils.dipsToPixels(1f);
        // Position of the first photo row: after the two history rows and the photo title, or
        // after the title alone.
        int firstPosition = historyDataExist() ? 3 : 1;

        for (int subIndex = 0; subIndex < photoSubItemCount; subIndex++) {
            View subItem = viewHolder.photoSubItem[subIndex];
            ImageView photoView = (ImageView) subItem.findViewById(R.id.take_gallery_photo_item_image);
            View moreView = subItem.findViewById(R.id.take_gallery_photo_item_more_layout);

            // The cast relies on the cell having been added to the row's LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) subItem.getLayoutParams();
            lp.width = photoSubItemSize;
            lp.height = photoSubItemSize;
            lp.weight = 1.0f;
            // Outer edges get no margin: the top on the first photo row, the bottom on the last
            // list row, the left on the first column and the right on the last column.
            lp.topMargin = position == firstPosition ? 0 : photoSubItemHalfGap;
            lp.bottomMargin = position == getCount() - 1 ? 0 : photoSubItemHalfGap;
            lp.leftMargin = subIndex == 0 ? 0 : photoSubItemHalfGap;
            lp.rightMargin = subIndex == photoSubItemCount - 1 ? 0 : photoSubItemHalfGap;
            subItem.setLayoutParams(lp);
            subItem.setBackgroundColor(Color.WHITE);

            // Every cell is reset because a recycled row may have been the first row; only cell 0
            // of the first photo row hides its image and shows the more layout.
            if (!(position == firstPosition && subIndex == 0)) {
                photoView.setVisibility(View.VISIBLE);
                photoView.setBackgroundColor(Color.WHITE);
                photoView.setImageDrawable(null);
                photoView.setOnClickListener(null);
                moreView.setVisibility(View.GONE);
            } else {
                photoView.setVisibility(View.GONE);
                moreView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setSubItemViewProperties(ViewHolder viewHolder, int position) {
        int firstPosition = historyDataExist() ? 3 : 1;
        for (int subIndex = 0; subIndex < photoSubItemCount; subIndex++) {
            // Cell 0 is the "more" button, so photo items start at cell 1
            int childPosition = ((position - firstPosition) * photoSubItemCount) + subIndex;
            ImageView imageView = (ImageView) viewHolder.photoSubItem[subIndex].findViewById(R.id.take_gallery_photo_item_image);
            // Both the cell and its image carry childPosition as their tag; GalleryUILayer's photo
            // listener reads it, treating 0 as the more button and any other value as the photo
            // index plus one.
            viewHolder.photoSubItem[subIndex].setTag(childPosition);
            imageView.setTag(childPosition);

            // The more cell takes the click on the whole cell, not on its hidden image.
            if (position == firstPosition && childPosition == 0) {
            	viewHolder.photoSubItem[subIndex].setBackgroundColor(ResourceUtils.getColor(R.color.take_gallery_more_btn_color));
                viewHolder.photoSubItem[subIndex].setOnClickListener(onGalleryPhotoItemClickListener);
                viewHolder.photoSubItem[subIndex].setClickable(true);
            } else {
                viewHolder.photoSubItem[subIndex].setBackgroundColor(Color.WHITE);
                // Cells past the last photo become INVISIBLE rather than GONE, so they keep their
                // width and the row keeps its grid; they still get listeners.
                if ((childPosition - 1) < model.getPhotoItems().size()) {
                    viewHolder.photoSubItem[subIndex].setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    GalleryModel.PhotoItem galleryPhotoItem = model.getPhotoItems().get(childPosition - 1);
                    SelficonImageLoader.displayImage(ImageLoaderType.GALLERY_RESOURCE, galleryPhotoItem.uriString, imageView);
                } else {
                    viewHolder.photoSubItem[subIndex].setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                }
                imageView.setOnTouchListener(TouchHelper.dimTouchListener);
            	imageView.setOnClickListener(onGalleryPhotoItemClickListener);
                imageView.setClickable(true);
            }
        }
    }
}
