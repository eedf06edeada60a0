/*
 * Shows the stickers of one pager page as rows of square cells, subItemCount cells per row.
 * getView builds or reuses a row, then binds each cell to the flat index of its sticker, and cells
 * past the end of the list stay blank. Binding picks one of three displays. An animated GIF is
 * used when setStickerList has supplied a StickerModel for the id with a gifThumbUri. A bundled
 * PNG resource is shown dimmed with no listeners. Otherwise a cached thumbnail is loaded
 * asynchronously. A spinner overlay appears while StickerCreateServiceModel reports the sticker as
 * being created.
 */
package com.linecorp.bravo.activity.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.controller.StickerResourceFactory;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.core.sticker.StickerCreateServiceModel;
import com.linecorp.bravo.utils.ResourceUtils;
import com.linecorp.bravo.utils.SetAlphaHelper;
import com.linecorp.bravo.utils.TouchHelper;
import com.linecorp.bravo.utils.anim.AlphaAnimationUtils;
import com.linecorp.bravo.utils.imageloader.ImageLoaderType;
import com.linecorp.bravo.utils.imageloader.SelficonImageLoader;
import com.linecorp.bravo.widget.UnpressableLinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MainStickerListAdapter extends MainStickerAdapter {

    /**
     * Cells per row, assigned to the inherited subItemCount in the constructor.
     */
    private static final int DEFAULT_SUB_ITEM_COUNT = 2;
    private static final int FIRST_ITEM_TOP_PADDING_DP = 10;
    private final MainModel mainModel;
    private final int pagePosition;
    /**
     * Filled only by setStickerList. A sticker whose id is missing here binds with a null model
     * and so never shows as a GIF.
     */
    private HashMap<String, StickerModel> stickerModelsById = new HashMap<String, StickerModel>();
    /**
     * Read once at construction and used for every cell's size.
     */
    private final int screenWidthPx;

    private View.OnClickListener onStickerClickListener;
    private View.OnLongClickListener onStickerLongClickListener;

    /**
     * Stored as each cell's tag and refreshed on every bind with the cell's flat index and its
     * StickerModel, or null.
     */
    public class ViewHolder {

        public StickerModel stickerModel;
        public int index;
    }

    public MainStickerListAdapter(Activity owner, int pagePosition, MainModel mainModel,
            View.OnClickListener onStickerClickListener, View.OnLongClickListener onStickerLongClickListener) {
        super(owner);

        this.mainModel = mainModel;
        this.pagePosition = pagePosition;

        this.onStickerClickListener = onStickerClickListener;
        this.onStickerLongClickListener = onStickerLongClickListener;

        subItemCount = DEFAULT_SUB_ITEM_COUNT;

        screenWidthPx = owner.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getCount() {
        int listSize = mainModel.getStickerList(pagePosition).size();
        // Rows are rounded up: 5 stickers at 2 per row give 3 rows, and an empty list gives 0.
        return (int) Math.ceil((double) listSize / subItemCount);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ArrayList<View> subItemList = new ArrayList<View>();

        if (convertView == null) {
            // A fresh row gets subItemCount cells. Each one is added before being sized, because
            // inflating with a null parent leaves no layout params until addView supplies
            // LinearLayout ones, which setSubItemLayoutProperties casts.
            convertView = new UnpressableLinearLayout(parent.getContext());

            for (int j = 0; j < subItemCount; j++) {
                View subItem = LayoutInflater.from(getActivity()).inflate(R.layout.main_sticker_list_sub_item, null);

                ((LinearLayout) convertView).addView(subItem);

                setSubItemLayoutProperties(subItem, j);

                subItemList.add(j, subItem);
            }
        } else {
            // A recycled row already holds its cells in slot order.
            for (int j = 0; j < ((LinearLayout) convertView).getChildCount(); j++) {
                subItemList.add(j, ((LinearLayout) convertView).getChildAt(j));
            }
        }

        // 첫번째 아이템에서만 오프셋을 위한 상단 패딩이 추가로 생김.
        convertView.setPadding(subItemHalfGap, position == 0 ? (int) ResourceUtils.getDimension(R.dimen.main_top_tab_list_height) : 0, 0, 0);

        int index = 0;
        for (View subItem : subItemList) {
            // Flat sticker index is row × per-row + slot; row 3, slot 1 with 2 per row is
            // index 7.
            setSubItemViewProperties(subItem, subItemCount * position + index);
            index++;
        }

        return convertView;
    }

    private void setSubItemLayoutProperties(View subItem, int childPosition) {
        // sub item의 사이즈 설정
        // sticker item은 사각형 형태로, 가로 기준으로 설정함.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) subItem.getLayoutParams();
        // Cells are squares half the screen wide. At a width of 1080 px each cell is 540 px and
        // each image is 405 px.
        lp.width = lp.height = screenWidthPx / 2;

        // imageview 사이즈 설정
        // subItemView의 75%로 설정.
        final float imageMainRatio = 0.75f;
        View v = subItem.findViewById(R.id.proto_main_fragment_list_sub_item_image_view);
        ViewGroup.LayoutParams vlp = v.getLayoutParams();

        vlp.width = vlp.height = (int) ((screenWidthPx / 2) * imageMainRatio);

        // gif imageview 사이즈 설정
        v = subItem.findViewById(R.id.proto_main_fragment_list_sub_item_gif_image_view);
        vlp = v.getLayoutParams();
        vlp.width = vlp.height = (int) ((screenWidthPx / 2) * imageMainRatio);
    }

    private void setSubItemViewProperties(View subItem, int index) {

        if (index >= mainModel.getStickerList(pagePosition).size()) {
            // 리스트 범위를 벗어난 자리는 비워 둔다.
            subItem.setVisibility(View.INVISIBLE);
            // The blank cell is reset fully: alpha back to 1, listeners removed, and pending loads
            // of both loader types cancelled so a late result cannot fill it.
            subItem.setEnabled(false);
            SetAlphaHelper.setAlpha(subItem, 1.0f);
            setClickListener(subItem, null, null, null);

            ImageView imageView = (ImageView) subItem.findViewById(R.id.proto_main_fragment_list_sub_item_image_view);
            SelficonImageLoader.cancelDisplayImage(ImageLoaderType.THUMB_CACHE, imageView);
            SelficonImageLoader.cancelDisplayImage(ImageLoaderType.PNG_RESOURCE, imageView);
            imageView.setImageDrawable(null);
        } else {
            subItem.setVisibility(View.VISIBLE);
            subItem.setEnabled(true);

            // The holder is created on first bind and reused afterwards.
            ViewHolder holder = (ViewHolder) subItem.getTag();

            if (holder == null) {
                holder = new ViewHolder();
                subItem.setTag(holder);
            }

            ImageView imageView = (ImageView) subItem.findViewById(R.id.proto_main_fragment_list_sub_item_image_view);
            View imageDimmedView = subItem.findViewById(R.id.proto_main_fragment_list_sub_item_image_dimmed_view);
            GifImageView gifImageView = (GifImageView) subItem.findViewById(R.id.proto_main_fragment_list_sub_item_gif_image_view);

            StickerCoreData stickerCoreData = mainModel.getStickerList(pagePosition).get(index);

            holder.index = index;
            if (stickerModelsById.containsKey(stickerCoreData.stickerId)) {
                holder.stickerModel = stickerModelsById.get(stickerCoreData.stickerId);
            } else {
                holder.stickerModel = null;
            }

            // gif 여부. A GIF that can't be read is logged, and the still thumbnail shows instead.
            GifDrawable gif = null;
            if (holder.stickerModel != null && holder.stickerModel.getItemData().gifThumbUri != null) {
                try {
                    gif = new GifDrawable(new File(holder.stickerModel.getItemData().gifThumbUri));
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
            // A final copy lets the anonymous listener below refer to the drawable.
            final GifDrawable gifDrawable = gif;
            if (gifDrawable != null) {
                gifImageView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                imageDimmedView.setVisibility(View.GONE);

                gifDrawable.addAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationCompleted() {

                        // Resetting on completion restarts the animation, and a loop count of 0
                        // keeps it looping.
                        gifDrawable.reset();
                    }
                });
                gifDrawable.setLoopCount(0);
                gifImageView.setImageDrawable(gifDrawable);

                // GIF cells get the dimming touch feedback along with the click and long-click
                // listeners.
                setClickListener(subItem, TouchHelper.dimTouchListener, onStickerClickListener, onStickerLongClickListener);
            } else {
                gifImageView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                // 기본 제공 스티커인지 체크
                if (stickerCoreData.thumbnailImage.contains(".png")) {
                    // Example: "sticker01.png" becomes the resource name "sticker01". replace
                    // removes every ".png" occurrence in the name.
                    String resName = stickerCoreData.thumbnailImage.replace(".png", "");
                    Bitmap bitmap = StickerResourceFactory.loadResourceBitmap(resName);

                    // A recycled slot may still have a thumbnail load pending; it must not land here.
                    SelficonImageLoader.cancelDisplayImage(ImageLoaderType.THUMB_CACHE, imageView);
                    imageView.setImageBitmap(bitmap);

                    imageDimmedView.setVisibility(View.VISIBLE);

                    // Bundled PNG stickers are shown dimmed and have no listeners.
                    setClickListener(subItem, null, null, null);
                } else {
                    imageDimmedView.setVisibility(View.GONE);

                    // The thumbnail is loaded asynchronously into the cell's image view.
                    SelficonImageLoader.displayImage(ImageLoaderType.THUMB_CACHE, stickerCoreData.thumbnailImage, imageView);

                    setClickListener(subItem, TouchHelper.dimTouchListener, onStickerClickListener, onStickerLongClickListener);
                }
            }

            // This runs after the display branches, so a sticker still being created overrides
            // them: still image shown, GIF and dim view hidden.
            setLoadingStatusAndAnimation(subItem, imageView, imageDimmedView, gifImageView, stickerCoreData.stickerId);

            // Cells are marked clickable even when they have no listeners.
            subItem.setClickable(true);

            // The vertical divider is hidden on the last slot of a row. With 2 per row, index 3
            // gives 3 % 2 = 1, so the divider is hidden.
            if (index % subItemCount == subItemCount - 1) {
                subItem.findViewById(R.id.vertical_divider).setVisibility(View.GONE);
            } else {
                subItem.findViewById(R.id.vertical_divider).setVisibility(View.VISIBLE);
            }
        }
    }

    private void setClickListener(View subItem, View.OnTouchListener dimTouchListener, View.OnClickListener onStickerClickListener,
            View.OnLongClickListener onStickerLongClickListener) {
        subItem.setOnTouchListener(dimTouchListener);
        subItem.setOnClickListener(onStickerClickListener);
        subItem.setOnLongClickListener(onStickerLongClickListener);
    }

    public void setStickerList(List<StickerModel> newStickerList) {
        // A null list is ignored and the old map is kept. Otherwise the map is rebuilt, a later
        // model wins on a duplicate id, and the list redraws.
        if (newStickerList != null) {
            stickerModelsById.clear();
            for (StickerModel stickerModel : newStickerList) {
                stickerModelsById.put(stickerModel.getCoreData().stickerId, stickerModel);
            }

            notifyDataSetChanged();
        }
    }

    private void setLoadingStatusAndAnimation(View subItem, ImageView imageView, View imageDimmedView, GifImageView gifImageView, String stickerId) {
        View loadingLayout = subItem.findViewById(R.id.main_loading_layout);
        View loadingView = subItem.findViewById(R.id.main_loading_view);
        // Otherwise the loading layout is faded out with GONE as its end state.
        if (StickerCreateServiceModel.getInstance().isCreating(stickerId)) {

            Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.selfiecon_take_progress_anim);
            loadingView.startAnimation(rotation);
            loadingLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            imageDimmedView.setVisibility(View.GONE);
            gifImageView.setVisibility(View.GONE);
        } else {
            AlphaAnimationUtils.start(loadingLayout, View.GONE, true);
        }
    }
}
