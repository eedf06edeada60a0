/*
 * Shows one image row per head-shot shape in a shared container. The shape list and the selected
 * index are read from that container on every call, so changes made there appear on the next
 * redraw. getView reuses recycled rows through a ViewHolder kept in the row's tag. It sets the
 * thumbnail drawable by looking it up from its resource name and marks the row selected when its
 * position matches the container's index. Spacer views show only beside the first and last rows.
 */
package com.linecorp.bravo.activity.camera.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.linecorp.bravo.activity.camera.model.CameraHeadShotShapeModel;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.utils.ResourceUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class HeadShotListAdapter extends BaseAdapter {

    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    protected static final int INVALID_INDEX = -1;

    private Context context;
    /**
     * The only data source; the adapter keeps no list of its own, so getCount, getItem and getView
     * all index the container's current list.
     */
    private final CameraHeadShotShapeModel.ShapeItemsContainer mShapeItemsContainer;

    public HeadShotListAdapter(final Context context, final CameraHeadShotShapeModel.ShapeItemsContainer shapeItems) {
        this.context = context;
        this.mShapeItemsContainer = shapeItems;
    }

    @Override
    public int getCount() {
        return mShapeItemsContainer.getShapeList().size();
    }

    @Override
    public Object getItem(final int position) {
        return mShapeItemsContainer.getShapeList().get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder = null;

        // A new row is inflated and its ImageView is cached in a ViewHolder stored as the row's
        // tag; a recycled row returns that holder through getTag, which avoids a findViewById on
        // each bind.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.selfiecon_camera_headshot_list_item, null);
            holder = new ViewHolder();
            holder.imgView = (ImageView) convertView.findViewById(R.id.headshot_item_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final HeadShotItem headShot = mShapeItemsContainer.getShapeList().get(
                position);

        final String resName = headShot.getThumbImageName();

        final int resId = ResourceUtils.getDrawableResourceIdByName(resName);
        holder.imgView.setImageResource(resId);
        // The image view carries its HeadShotItem as a tag, so code that only has the view can
        // read the item back.
        holder.imgView.setTag(headShot);

        // Both calls must run on every bind, because a recycled row still has the selection and
        // spacer state of the position it last showed.
        setViewPropertyBySelectedState(position, holder);
        setViewPropertyByPosition(position, convertView);

        return convertView;
    }

    private void setViewPropertyByPosition(final int position, final View convertView) {
        // With five items, position 0 shows the left spacer, position 4 shows the right one, and
        // positions 1 to 3 hide both; with a single item, position 0 shows both.
        final boolean firstPosition = (position == 0) ? true : false;
        final boolean lastPosition = (position == getCount() - 1) ? true : false;

        convertView.findViewById(R.id.headshot_left_view).setVisibility(
                firstPosition ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.headshot_right_view).setVisibility(
                lastPosition ? View.VISIBLE : View.GONE);
    }

    private void setViewPropertyBySelectedState(final int position, final ViewHolder holder) {
        // No row is selected when the container's index matches no position, for example a
        // negative one.
        final boolean selected = (position == mShapeItemsContainer.getSelectedIndex());
        holder.imgView.setSelected(selected);
    }

    public class ViewHolder {
        public ImageView imgView;
    }
}
