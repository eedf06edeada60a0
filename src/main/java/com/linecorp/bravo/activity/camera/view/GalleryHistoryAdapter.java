/*
 * Feeds the horizontal history strip with one cell per model history item, each showing the item's
 * saved file through the image loader. Each bind sets the image's outer margins by position. It
 * also shows or hides the trash icon and dim overlay from the model's edit mode, so a
 * notifyDataSetChanged after edit mode flips updates every visible cell. The shared click listener
 * receives the image view, whose tag is the bound HistoryItem.
 */
package com.linecorp.bravo.activity.camera.view;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.linecorp.bravo.activity.camera.model.GalleryModel;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.utils.TouchHelper;
import com.linecorp.bravo.utils.anim.AlphaAnimationUtils;
import com.linecorp.bravo.utils.graphic.GraphicUtils;
import com.linecorp.bravo.utils.imageloader.ImageLoaderType;
import com.linecorp.bravo.utils.imageloader.SelficonImageLoader;

import java.io.File;
import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;

public class GalleryHistoryAdapter extends BaseAdapter {

    private static final LogObject LOG = LogTag.LOG_CAMERA;

    private View.OnClickListener onGalleryItemClickListener;

    private Activity owner;
    private GalleryModel model;

    public GalleryHistoryAdapter(Activity owner, GalleryModel model) {
        this.owner = owner;
        this.model = model;
    }

    public void setOnGalleryItemClickListener(View.OnClickListener onGalleryItemClickListener) {
        this.onGalleryItemClickListener = onGalleryItemClickListener;
    }

    @Override
    public int getCount() {
        // Reads the list live, so the strip size follows the model as soon as the adapter is
        // notified.
        return model.getHistoryItems().size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Child views are looked up once at inflation and cached in the holder for recycled cells.
        if (convertView == null) {
        	convertView = LayoutInflater.from(owner).inflate(R.layout.selfiecon_camera_gallery_history_list_item, parent, false);
        	
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.take_gallery_history_item_image);
            viewHolder.dimView = convertView.findViewById(R.id.take_gallery_history_item_dim_view);
            viewHolder.trash = (ImageView) convertView.findViewById(R.id.take_gallery_history_item_trash);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setItemLayoutProperties(viewHolder, position);
        setItemViewProperties(viewHolder, position);
        return convertView;
    }

    private void setItemLayoutProperties(ViewHolder viewHolder, int position) {
        // 1 dp on inner sides and none on the strip's outer edges; the cast requires the image's
        // parent in the item layout to be a FrameLayout.
        int subItemHalfGap = GraphicUtils.dipsToPixels(1f);
        ImageView imageView = viewHolder.imageView;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        lp.leftMargin = position == 0 ? 0 : subItemHalfGap;
        lp.rightMargin = position == model.getHistoryItems().size() - 1 ? 0 : subItemHalfGap;
        imageView.setLayoutParams(lp);
    }

    public class ViewHolder {

        public View dimView;
        public ImageView imageView;
        public int index;
        public ImageView trash;
    }

    private void setItemViewProperties(ViewHolder viewHolder, int position) {
        ArrayList<GalleryModel.HistoryItem> list = model.getHistoryItems();
        // Skips binding when the list has shrunk below this position before the strip refreshed,
        // leaving the recycled cell as it was.
        if (position < list.size()) {
            boolean editMode = model.getHistoryEditMode();

            // Runs on every bind, so both overlays follow the current edit mode; the two calls
            // differ only in their boolean flag.
            AlphaAnimationUtils.start(viewHolder.trash, editMode ? View.VISIBLE : View.GONE, true, 300);
            AlphaAnimationUtils.start(viewHolder.dimView, editMode ? View.VISIBLE : View.GONE, false, 300);

            GalleryModel.HistoryItem historyItem = list.get(position);
            ImageView imageView = viewHolder.imageView;
            // The click listener reads this tag back to know which item was tapped.
            imageView.setTag(historyItem);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The stored path becomes a file URI string, which is the form the loader is given
            // here.
            Uri uri = Uri.fromFile(new File(historyItem.historyPath));
            SelficonImageLoader.displayImage(ImageLoaderType.GALLERY_RESOURCE, uri.toString(), imageView);
            imageView.setOnTouchListener(TouchHelper.dimTouchListener);
            imageView.setOnClickListener(onGalleryItemClickListener);
            imageView.setClickable(true);
        }
    }
}
