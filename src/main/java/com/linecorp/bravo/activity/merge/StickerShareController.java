/*
 * Builds the grid of share targets under the sticker detail screen and starts a save-then-share on
 * tap. The constructor picks a column count and side margin from the screen width, then fills the
 * icon layout in two passes. The first pass covers the preset targets from the enum; the second
 * covers other apps that accept an MP4 send intent, excluding preset packages. Every tap goes
 * through the owning AnimationStickerMergingActivity: it shows its loading dialog and saves. The
 * save callback then hides the dialog and hands the saved path to SharingUtils. One busy flag,
 * shared by all icons, blocks overlapping requests.
 */
package com.linecorp.bravo.activity.merge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.utils.ResourceUtils;
import com.linecorp.bravo.utils.ScreenSizeHelper;
import com.linecorp.bravo.utils.SharingUtils;
import com.linecorp.bravo.utils.TouchHelper;
import com.linecorp.bravo.utils.device.LocaleHelper;
import com.linecorp.bravo.utils.device.SimInfo;

import java.util.ArrayList;
import java.util.List;

public class StickerShareController {

    /**
     * Preset share targets, laid out in declaration order by initDefault. showWhenInstalled hides
     * a target whose app is missing, so only MESSAGE, which passes false, appears regardless. The
     * last two flags are forwarded to the save call.
     */
    public enum SelfieconShareType {
        MESSAGE(R.drawable.detail_btn_share_message_normal, R.string.share_message,
                SharingUtils.ShareAppType.MESSAGE, false, true, false),
        FACEBOOK(R.drawable.detail_btn_share_facebook_normal, R.string.facebook,
                SharingUtils.ShareAppType.FACEBOOK, true, true, false),
        TWITTER(R.drawable.detail_btn_share_twitter_normal, R.string.twitter,
                SharingUtils.ShareAppType.TWITTER, true, true, false),
        INSTAGRAM(R.drawable.detail_btn_share_instagram_normal, R.string.instagram,
                SharingUtils.ShareAppType.INSTAGRAM, true, true, false),
        FACEBOOK_MESSENGER(R.drawable.detail_btn_share_facebookmessenger_normal, R.string.facebook_messenger,
                SharingUtils.ShareAppType.FACEBOOK_MESSENGER, true, false, false),
        LINE(R.drawable.detail_btn_share_line_normal, R.string.line,
                SharingUtils.ShareAppType.LINE, true, true, true),
        WECHAT(R.drawable.detail_btn_share_wechat_normal, R.string.wechat,
                SharingUtils.ShareAppType.WECHAT, true, true, true),
        KAKAOTALK(R.drawable.detail_btn_share_kakaotalk_normal, R.string.kakaotalk,
                SharingUtils.ShareAppType.KAKAOTALK, true, true, false),
        WHATSAPP(R.drawable.detail_btn_share_whatsapp_normal, R.string.whatsapp,
                SharingUtils.ShareAppType.WHATSAPP, true, true, false),
        PATH(R.drawable.detail_btn_share_path_normal, R.string.share_path,
                SharingUtils.ShareAppType.PATH, true, true, false);

        public final int iconResId;
        public final int labelResId;
        public final SharingUtils.ShareAppType appType;
        public final boolean showWhenInstalled;
        public final boolean addWarterMark;
        public final boolean registerMediaScanner;

        SelfieconShareType(int iconResId, int labelResId, SharingUtils.ShareAppType appType, boolean showWhenInstalled, boolean addWarterMark, boolean registerMediaScanner) {
            this.iconResId = iconResId;
            this.labelResId = labelResId;
            this.appType = appType;
            this.showWhenInstalled = showWhenInstalled;
            this.addWarterMark = addWarterMark;
            this.registerMediaScanner = registerMediaScanner;
        }

    }

    /**
     * Lower bound on columns per row, applied even when that many icons exceed the screen width.
     */
    private static final int DEFAULT_SUB_ITEM_COUNT = 3;

    private final Activity owner;

    /**
     * Columns per row, shared by both passes so preset and extra rows line up.
     */
    private final int subItemCount;

    /**
     * Equal left and right padding that centres subItemCount icons across the screen.
     */
    private final int rowSideMargin;

    /**
     * Set by the first tap and cleared only inside the save callback, so every icon ignores taps
     * until that save finishes; if the callback never runs, all icons stay inert.
     */
    private boolean isOnProcessingRequest = false;

    private LinearLayout iconLayout;
    private View rootView;

    public StickerShareController(Activity owner, View rootView) {
        this.owner = owner;
        this.rootView = rootView;
        iconLayout = (LinearLayout)rootView.findViewById(R.id.detail_share_icon_layout);

        // Example: screen 1080px, minimum margin 40px, icon 200px gives 1040 / 200 = 5.2, floored
        // to 5 columns, and a side margin of (1080 - 5 * 200) / 2 = 40px.
        final int rowSideMarginMin = (int)ResourceUtils.getDimension(R.dimen.detail_share_row_side_margin_min);
        final int iconSize = (int)ResourceUtils.getDimension(R.dimen.detail_share_sub_item_size);
        final int availableWidth = ScreenSizeHelper.getScreenWidth() - rowSideMarginMin;
        final int count = (int)Math.floor(((double)availableWidth) / iconSize);
        subItemCount = Math.max(count, DEFAULT_SUB_ITEM_COUNT);
        rowSideMargin = (ScreenSizeHelper.getScreenWidth() - (subItemCount * iconSize)) / 2;
        // Order matters: the preset rows must be added before the extra-app pass, which appends a
        // divider and its own rows below them.
        initDefault();
        initETC();
    }

    private boolean isIndonesia() {
        return SimInfo.isIndonesia() || LocaleHelper.isIndonesia();
    }

    private void initDefault() {
        LinearLayout rowLayout = inflateShareRow();
        int count = 0;
        for (final SelfieconShareType shareType : SelfieconShareType.values()) {
            // A target is skipped only when its app is absent and it is flagged showWhenInstalled.
            if (!shareType.appType.isInstalledApp(owner) && shareType.showWhenInstalled) {
                continue;
            }
            count++;
            final View subItemLayout = inflateRowSubItem();
            final ImageView iconImageView = (ImageView)subItemLayout.findViewById(R.id.detail_share_item_image);
            iconImageView.setImageResource(shareType.iconResId);
            iconImageView.setOnTouchListener(TouchHelper.dimTouchListener);

            final TextView textView = (TextView)subItemLayout.findViewById(R.id.detail_share_item_text);
            textView.setText(shareType.labelResId);

            iconImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (isOnProcessingRequest) {
                        return;
                    }
                    isOnProcessingRequest = true;

                    // Assumes the owner is an AnimationStickerMergingActivity; any other Activity
                    // throws ClassCastException here on tap.
                    final Dialog progressDialog = ((AnimationStickerMergingActivity)owner).loadingDialog();
                    progressDialog.show();

                    SaveOperation.OnSaveDone onSaveDone = new SaveOperation.OnSaveDone() {
                        @Override
                        public void onSaveDone(String path) {
                            progressDialog.hide();
                            SharingUtils.shareWithAppType(owner, path, shareType.appType, null, StickerShareFragment.AREA_CODE_SHARE);
                            isOnProcessingRequest = false;
                        }
                    };

                    // Video targets save an MP4 and pass the negation of registerMediaScanner, so
                    // LINE and WECHAT pass false and the rest true; other targets save a still
                    // image.
                    if (shareType.appType.fileType == SharingUtils.FileType.MP4_VIDEO) {
                        ((AnimationStickerMergingActivity)owner).saveMp4(!shareType.registerMediaScanner, shareType.addWarterMark, onSaveDone);
                    } else {
                        boolean isSilent = true;
                        ((AnimationStickerMergingActivity)owner).saveWhenBgLoaded(isSilent, shareType.addWarterMark, onSaveDone);
                    }
                }
            });

            rowLayout.addView(subItemLayout);
            // Example with 4 columns and 6 visible targets: the first 4 fill a row that is
            // attached here, and the last 2 go to a fresh row.
            if (count == subItemCount) {
                iconLayout.addView(rowLayout);
                rowLayout = inflateShareRow();
                count = 0;
            }
        }

        // The partial last row is topped up with blank items so its weighted cells keep the same
        // width as full rows.
        if (count != 0) {
            for (int i = count; i < subItemCount; i++) {
                final View subItemLayout = inflateRowSubItem();
                rowLayout.addView(subItemLayout);
            }
            iconLayout.addView(rowLayout);
        }
        // Adds 6dp of bottom space under whichever child is last at this point; initETC repeats
        // this for its own last child.
        View lastView = iconLayout.getChildAt(iconLayout.getChildCount() - 1);
        lastView.setPadding(rowSideMargin, 0, rowSideMargin, (int)ResourceUtils.getPixelFromDp(6));
    }

    private void initETC() {
        // Any activity that can receive an MP4 through ACTION_SEND is a candidate extra target.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/mp4");
        LinearLayout rowLayout = inflateShareRow();
        int count = 0;

        final List<ResolveInfo> resolveInfos = owner.getPackageManager().queryIntentActivities(share, 0);
        // The divider depends on the unfiltered list, so it appears even when every resolved app
        // is already a preset.
        if (resolveInfos.size() != 0) {
            insertLine();
        }

        // Preset package names are collected so those apps are not offered twice.
        List<String> basicShareList = new ArrayList<String>();
        for (SelfieconShareType shareType : SelfieconShareType.values()) {
            basicShareList.add(shareType.appType.packageName);
        }
        for (final ResolveInfo ri : resolveInfos) {
            if (basicShareList.contains(ri.activityInfo.applicationInfo.packageName)) {
                continue;
            }

            count++;
            final View subLayout = inflateRowSubItem();
            final ImageView iconImageView = (ImageView)subLayout.findViewById(R.id.detail_share_item_image);
            // App icons are inset by 6dp on every side within their image view.
            final int padding = (int)ResourceUtils.getPixelFromDp(6);
            iconImageView.setPadding(padding, padding, padding, padding);
            final Drawable loadIcon = ri.loadIcon(owner.getPackageManager());
            iconImageView.setImageDrawable(loadIcon);
            iconImageView.setOnTouchListener(TouchHelper.dimTouchListener);

            final TextView textView = (TextView)subLayout.findViewById(R.id.detail_share_item_text);
            final CharSequence label = ri.loadLabel(owner.getPackageManager());
            textView.setText(label);

            iconImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (isOnProcessingRequest) {
                        return;
                    }
                    isOnProcessingRequest = true;

                    final Dialog progressDialog = ((AnimationStickerMergingActivity)owner).loadingDialog();
                    progressDialog.show();

                    SaveOperation.OnSaveDone onSaveDone = new SaveOperation.OnSaveDone() {
                        @Override
                        public void onSaveDone(String path) {
                            progressDialog.hide();
                            SharingUtils.shareWithPackageName(owner, path, ri.activityInfo.applicationInfo.packageName);
                            isOnProcessingRequest = false;
                        }
                    };

                    ((AnimationStickerMergingActivity)owner).saveMp4(true, true, onSaveDone);
                }
            });

            rowLayout.addView(subLayout);
            if (count == subItemCount) {
                iconLayout.addView(rowLayout);
                rowLayout = inflateShareRow();
                count = 0;
            }
        }

        if (count != 0) {
            for (int i = count; i < subItemCount; i++) {
                final View subItemLayout = inflateRowSubItem();
                rowLayout.addView(subItemLayout);
            }
            iconLayout.addView(rowLayout);
        }
        // When no extra row was added, the last child may be the divider or the last preset row.
        View lastView = iconLayout.getChildAt(iconLayout.getChildCount() - 1);
        lastView.setPadding(rowSideMargin, 0, rowSideMargin, (int)ResourceUtils.getPixelFromDp(6));
    }

    private View inflateRowSubItem() {
        // Inflating against iconLayout without attaching gives LinearLayout params, so the cast
        // succeeds; weight 1 splits each row evenly among its cells.
        View inflate = LayoutInflater.from(owner).inflate(R.layout.bravo_merge_share_sub_item, iconLayout, false);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)inflate.getLayoutParams();
        layoutParams.weight = 1.0f;
        return inflate;
    }

    private void insertLine() {
        final View divider = new View(owner);
        divider.setBackgroundColor(ResourceUtils.getColor(R.color.line_e5e6e9));
        iconLayout.addView(divider);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)divider.getLayoutParams();
        // Half a dp rounded up, e.g. 3px per dp gives ceil(1.5) = 2px.
        layoutParams.height = (int)Math.ceil(ResourceUtils.getDimension(R.dimen.unit_dp) / 2);
        layoutParams.bottomMargin = (int)ResourceUtils.getDimension(R.dimen.detail_share_row_margin_top);
    }

    private LinearLayout inflateShareRow() {
        final LinearLayout rowLayout = new LinearLayout(owner);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setPadding(rowSideMargin, 0, rowSideMargin, 0);
        // With splitting disabled, a second finger cannot reach another icon in the same row while
        // one is pressed.
        rowLayout.setMotionEventSplittingEnabled(false);
        return rowLayout;
    }
}
