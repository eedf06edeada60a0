/*
 * Turns a captured face into filtered sticker bitmaps and colors the sticker's skin layers to
 * match that face. Each runFilterFaceBitmap overload picks a filter chain by sticker type:
 * smoothing plus sharpening, caricature with or without outline, manga-style sketch, or head-shot
 * crop. It stores the result in the shared FilteredBitmapContainer, and the per-face overload also
 * writes it to a static file cache. runFilterSkinBitmap then reads that stored face back, extracts
 * a skin color and fills the sticker's skin and upper-skin images with it. The static makeFiltered
 * methods refill skin images from colors saved in a StickerJson, and a volatile cancel flag,
 * checked around face filtering, clears the container and cache when set.
 */
package com.linecorp.bravo.core.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.linecorp.bravo.activity.camera.controller.HeadShotHelper;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.FaceBitmap;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.MemoryStrategy;
import com.linecorp.bravo.core.model.FaceJsonModel;
import com.linecorp.bravo.core.model.FilteredBitmapContainer;
import com.linecorp.bravo.core.model.SkinColor;
import com.linecorp.bravo.core.model.StickerJson;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.core.type.StickerType;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.utils.HandyProfiler;
import com.linecorp.bravo.utils.RawImageFileCacherExImpl;
import com.linecorp.bravo.utils.graphic.ImageUtils;
import com.linecorp.common.image.filter.HandyImageFilter;
import com.nhn.android.common.image.filter.StickerFilter;
import com.nhn.android.common.image.filter.StickerFilterParam;

import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

public class FilterAdapter {

    /**
     * Cache keys for the filtered face, one per sticker style; applyFaceBitmap writes each result
     * under the key that matches its type, so a later write of the same style replaces the earlier
     * entry's key.
     */
    public static final String FILE_NAME_FACE_REAL = "face_real";
    public static final String FILE_NAME_FACE_HEADSHOT = "face_headshot";
    public static final String FILE_NAME_FACE_FIXEDSHAPE = "face_fixedshape";
    public static final String FILE_NAME_FACE_CARICATURE = "face_caricature";
    public static final String FILE_NAME_FACE_CARICATURE_LOW = "face_caricature_low";
    public static final String FILE_NAME_FACE_MANGA = "face_manga";

    private static final LogObject LOG = LogTag.LOG_CAMERA;

    /**
     * Threshold for the high-ISO pre-pass in applyFaceBitmap: an ISO of 800 or more runs the
     * retinex filter on caricature and sketch faces, while 799 skips it.
     */
    private static final int PRE_PROCESSING_ISO_VALUE = 800;

    /** cache */
    public static final String FILTERED_BITMAP_FILE_CACHE_NAME = "filtered";
    /**
     * Static, so every adapter and the static skin builders share one file cache; it is created
     * lazily by initFileCacher and is in place once any adapter has been constructed, which
     * checkCancel and applyFaceBitmap rely on.
     */
    private static RawImageFileCacherExImpl imageFileCacher;

    /**
     * One native filter per adapter, used by every instance-level processFilter method; it stays
     * null if reflective creation fails in the constructor.
     */
    private StickerFilter filter;
    /**
     * When true, skin images are loaded and stored under thumbnail names and caricature, sketch
     * and real faces are scaled down before being stored.
     */
    private boolean thumb;
    /**
     * The process-wide container from FilteredBitmapContainer.getInstance(), so results written
     * here are visible to other callers and checkCancel clears them for everyone.
     */
    private FilteredBitmapContainer container;
    
    private HandyProfiler profiler=new HandyProfiler(LOG);
    private Context context;
    
    /**
     * Volatile so a value written on another thread is seen by checkCancel while filtering runs;
     * it starts false and is only read in the shown code.
     */
    private volatile boolean isFilterCancelled = false;
    
    /**
     * Creates the native filter reflectively, grabs the shared container and makes sure the static
     * file cache exists before any filtering method touches it.
     */
    public FilterAdapter(Context context) {
        this.context=context;
        try {
            // A failure here is only logged, so the adapter is still built with a null filter and
            // the first native call will fail instead.
            filter = StickerFilter.class.newInstance();
        } catch (Exception e) {
            LOG.error(e);
        }
        container = FilteredBitmapContainer.getInstance();
        
        initFileCacher();
    }

    public void setThumb(boolean thumb) {
        this.thumb = thumb;
    }

    /**
     * Creates the cache only on the first call and points it at the "filtered" directory; later
     * calls leave the existing instance untouched.
     */
    private static void initFileCacher() {
        if (imageFileCacher == null) {
            imageFileCacher = new RawImageFileCacherExImpl();
            imageFileCacher.setFilesDirIntelligently(FILTERED_BITMAP_FILE_CACHE_NAME);
        }
    }
    
    /**
     * Static accessor that also initializes the cache, so callers without an adapter instance
     * still get a usable cacher.
     */
    public static RawImageFileCacherExImpl getFileCacher() {
        initFileCacher();
        return imageFileCacher;
    }

    /**
     * Asks the native filter for the dominant skin color of the given bitmap; the parameters are
     * built only from its width and height, and the result is written into a fresh sticker_color.
     */
    private StickerFilter.sticker_color processFilterExtractSkinColor(Bitmap faceBitmap) {
        StickerFilter.sticker_color skinColor = new StickerFilter.sticker_color();
        StickerFilter.sticker_skin_color_param skinColorParam = StickerFilterParam.buildSkinParam(faceBitmap.getWidth(),
                faceBitmap.getHeight());
        filter.process_extract_skin_color(faceBitmap, skinColorParam, skinColor);
        return skinColor;
    }

    /**
     * Runs the manga filter from the face's bitmap into a new ARGB_8888 bitmap of the same size,
     * using the detected face geometry in faceInfo.
     */
    private Bitmap processFilterMangaFaceBitmap(FaceBitmap faceBitmap) {
        Bitmap faceSrcBitmap = faceBitmap.bitmap;
        Bitmap faceDstBitmap = Bitmap.createBitmap(faceSrcBitmap.getWidth(), faceSrcBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_manga_param mangaParam = StickerFilterParam.buildFaceMangaParam(faceSrcBitmap.getWidth(),
                faceSrcBitmap.getHeight(), faceBitmap.faceInfo);
        filter.process_manga(faceSrcBitmap, faceDstBitmap, mangaParam);
        return faceDstBitmap;
    }
    
    /**
     * Builds caricature parameters from the face size and faceInfo, then picks the native call by
     * outline color: 0 selects the line-free variant, any other color draws outlines.
     */
    private Bitmap processFilterCaricatureFaceBitmap(FaceBitmap faceBitmap, int outlineColor) {

        Bitmap faceSrcBitmap = faceBitmap.bitmap;
        Bitmap faceDstBitmap = Bitmap.createBitmap(faceSrcBitmap.getWidth(), faceSrcBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        StickerFilter.sticker_caricuture_param caricatureParam = StickerFilterParam.buildFaceCaricatureParam(
                faceSrcBitmap.getWidth(), faceSrcBitmap.getHeight(), faceBitmap.faceInfo, outlineColor);

        if (outlineColor == 0) {
            filter.process_caricuture_without_line(faceSrcBitmap, faceDstBitmap, caricatureParam);
        } else {
            filter.process_caricuture(faceSrcBitmap, faceDstBitmap, caricatureParam);
        }
        return faceDstBitmap;
    }

    /**
     * Same flow as processFilterCaricatureFaceBitmap, but the parameters come from
     * buildFaceCaricatureLowParam, which is the only difference between the CARICATURE and
     * CARICATURE_LOW paths.
     */
    private Bitmap processFilterCaricatureLowFaceBitmap(FaceBitmap faceBitmap, int outlineColor) {

        Bitmap faceSrcBitmap = faceBitmap.bitmap;
        Bitmap faceDstBitmap = Bitmap.createBitmap(faceSrcBitmap.getWidth(), faceSrcBitmap.getHeight(),
            Bitmap.Config.ARGB_8888);

        StickerFilter.sticker_caricuture_param caricatureParam = StickerFilterParam.buildFaceCaricatureLowParam(
                faceSrcBitmap.getWidth(), faceSrcBitmap.getHeight(), faceBitmap.faceInfo, outlineColor);

        if (outlineColor == 0) {
            filter.process_caricuture_without_line(faceSrcBitmap, faceDstBitmap, caricatureParam);
        } else {
            filter.process_caricuture(faceSrcBitmap, faceDstBitmap, caricatureParam);
        }
        return faceDstBitmap;
    }

    /**
     * One native call fills two same-sized outputs at once, the outlined caricature and a copy
     * without lines, and both are returned together so the caller can store them separately.
     */
    private CaricatureBitmap processFilterMixedCaricatureFaceBitmap(FaceBitmap faceBitmap, int outlineColor) {

        Bitmap faceSrcBitmap = faceBitmap.bitmap;
        Bitmap faceDstBitmap = Bitmap.createBitmap(faceSrcBitmap.getWidth(), faceSrcBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Bitmap faceNoLineBitmap = Bitmap.createBitmap(faceSrcBitmap.getWidth(), faceSrcBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        StickerFilter.sticker_caricuture_param caricatureParam = StickerFilterParam.buildFaceCaricatureParam(
            faceSrcBitmap.getWidth(), faceSrcBitmap.getHeight(), faceBitmap.faceInfo, outlineColor);

        filter.process_caricuture_mix(faceSrcBitmap, faceDstBitmap, faceNoLineBitmap, caricatureParam);

        return new CaricatureBitmap(faceDstBitmap, faceNoLineBitmap);
    }

    /**
     * The low-parameter counterpart of processFilterMixedCaricatureFaceBitmap, producing both
     * outlined and line-free bitmaps in one pass.
     */
    private CaricatureBitmap processFilterMixedCaricatureLowFaceBitmap(FaceBitmap faceBitmap, int outlineColor) {

        Bitmap faceSrcBitmap = faceBitmap.bitmap;
        Bitmap faceDstBitmap = Bitmap.createBitmap(faceSrcBitmap.getWidth(), faceSrcBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Bitmap faceNoLineBitmap = Bitmap.createBitmap(faceSrcBitmap.getWidth(), faceSrcBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        StickerFilter.sticker_caricuture_param caricatureParam = StickerFilterParam.buildFaceCaricatureLowParam(
                faceSrcBitmap.getWidth(), faceSrcBitmap.getHeight(), faceBitmap.faceInfo, outlineColor);

        filter.process_caricuture_mix(faceSrcBitmap, faceDstBitmap, faceNoLineBitmap, caricatureParam);

        return new CaricatureBitmap(faceDstBitmap, faceNoLineBitmap);
    }

    /**
     * Two-pass chain: skin smoothing writes into a temporary bitmap, then sharpening reads that
     * temporary and writes the final bitmap, so the order of the two calls matters and both
     * buffers have the source's dimensions.
     */
    private Bitmap processFilterRealFaceBitmap(FaceBitmap faceBitmap) {

        Bitmap faceSrcBitmap = faceBitmap.bitmap;
        int width = faceSrcBitmap.getWidth();
        int height = faceSrcBitmap.getHeight();

        Bitmap faceTempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_filter_param stickerFilterParam = StickerFilterParam.buildStickerFilterParam(width,
                height, 30);
        filter.process_skin_smooth(faceSrcBitmap, faceTempBitmap, stickerFilterParam);

        Bitmap faceDstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_filter_param stickerSharpenFilterParam = StickerFilterParam.buildStickerFilterParam(width,
                height, 30);
        filter.process_sharpen(faceTempBitmap, faceDstBitmap, stickerSharpenFilterParam);

        return faceDstBitmap;
    }
    
    /**
     * Applies the same smooth-then-sharpen chain as the real-face filter, but to the whole
     * head-shot frame before it is cropped.
     */
    private Bitmap processFilterHeadShotBitmap(Bitmap headshotBitmapForFilter) {

        int width = headshotBitmapForFilter.getWidth();
        int height = headshotBitmapForFilter.getHeight();

        Bitmap headShotTempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_filter_param stickerFilterParam = StickerFilterParam.buildStickerFilterParam(width,
                height, 30);
        filter.process_skin_smooth(headshotBitmapForFilter, headShotTempBitmap, stickerFilterParam);

        Bitmap headShotDstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_filter_param stickerSharpenFilterParam = StickerFilterParam.buildStickerFilterParam(width,
                height, 30);
        filter.process_sharpen(headShotTempBitmap, headShotDstBitmap, stickerSharpenFilterParam);

        return headShotDstBitmap;
    }
    
    /**
     * Static and given the filter explicitly so the static skin builders can use their own
     * StickerFilter; a null source yields null, otherwise the skin image is recolored with the
     * color and luminosity into a new bitmap of the same size.
     */
    private static Bitmap processFilterFillSkinColor(StickerFilter filter, StickerFilter.sticker_color skinColor,
        Bitmap skinSrcBitmap, int skinLuminosity) {

        if (skinSrcBitmap == null) {
            return null;
        }

        Bitmap skinTempBitmap = Bitmap.createBitmap(skinSrcBitmap.getWidth(), skinSrcBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        StickerFilter.sticker_color_fill_param colorFillParam = StickerFilterParam.buildColorFillParam(
                skinSrcBitmap.getWidth(), skinSrcBitmap.getHeight(), skinColor, skinLuminosity);
        filter.process_color_fill(skinSrcBitmap, skinTempBitmap, colorFillParam);

        return skinTempBitmap;
    }
    
    /**
     * Packs the three RGB triples of a native color (base, 1 and 2) into the three colors of a
     * SkinColor; a null input gives a default SkinColor.
     */
    private static SkinColor convertStickerColor(StickerFilter.sticker_color stickerColor) {
        if (null == stickerColor) {
            return new SkinColor();
        }

        return new SkinColor(Color.rgb(stickerColor.getR(), stickerColor.getG(), stickerColor.getB()), Color.rgb(
            stickerColor.getR1(), stickerColor.getG1(), stickerColor.getB1()), Color.rgb(stickerColor.getR2(),
                stickerColor.getG2(), stickerColor.getB2()));
    }
    
    /**
     * Reverse of the conversion above: each of the three stored colors is split into red, green
     * and blue channels; a null SkinColor returns the new sticker_color with no setters called.
     */
    private static StickerFilter.sticker_color convertStickerColor(SkinColor skinColor) {

        StickerFilter.sticker_color stickerColor = new StickerFilter.sticker_color();

        if (null != skinColor) {

            stickerColor.setR(Color.red(skinColor.color));
            stickerColor.setR1(Color.red(skinColor.color1));
            stickerColor.setR2(Color.red(skinColor.color2));

            stickerColor.setG(Color.green(skinColor.color));
            stickerColor.setG1(Color.green(skinColor.color1));
            stickerColor.setG2(Color.green(skinColor.color2));

            stickerColor.setB(Color.blue(skinColor.color));
            stickerColor.setB1(Color.blue(skinColor.color1));
            stickerColor.setB2(Color.blue(skinColor.color2));
        }
        return stickerColor;
    }
    
    
    /**
     * Returns true and wipes both the shared container and the shared file cache when cancellation
     * is flagged, so callers only need to return; otherwise it has no side effects.
     */
    public boolean checkCancel() {
        if( isFilterCancelled) {
            container.clear();
            imageFileCacher.clearCache();
            return true;
        }
        else {
            return false;
        }
    }
    
    public void runFilterThumbFaceBitmapIfNeccessary(Bitmap headshotBitmapForFilter, FaceBitmap faceThumbBitmap,float iso, StickerModel stickerModel, int idx, CameraModel cameraModel) throws Exception {
        profiler.tick();
        profiler.tockWithInfo("=== runFilterThumbFaceBitmapIfNeccessary");
    }
    
    /**
     * Per-face entry point that times applyFaceBitmap with the profiler; exceptions from
     * filtering, including the assertion for unsupported types, propagate to the caller.
     */
    public void runFilterFaceBitmap(Bitmap headshotBitmapForFilter, FaceBitmap faceThumbOrNotBitmap, float iso, 
            StickerModel stickerModel, int faceIndex,
            HeadShotItem headShapeItem,HeadShotItem faceShapeItem) throws Exception {
        
        profiler.tick();
        applyFaceBitmap(headshotBitmapForFilter,faceThumbOrNotBitmap, iso, stickerModel, faceIndex,
            headShapeItem, faceShapeItem);
        profiler.tockWithInfo("=== runFilterThumbFaceBitmapIfNeccessary");
    }
    
    /**
     * Page-based entry point for head-shot stickers only; the result is stored by page index and
     * is not written to the file cache.
     */
    public void runFilterFaceBitmap(Bitmap headshotBitmapForFilter, StickerModel stickerModel, int pageIndex,
            HeadShotItem headShapeItem,HeadShotItem faceShapeItem) throws Exception {
            profiler.tick();
            applyFaceBitmap(headshotBitmapForFilter, stickerModel, pageIndex, headShapeItem,faceShapeItem);
            profiler.tockWithInfo("=== runFilterThumbFaceBitmapIfNeccessary");
    }

    /**
     * Must run after a face bitmap has been stored for pageIndex, since it only reads the
     * container; if nothing is found it logs and returns without touching skin images.
     */
    public void runFilterSkinBitmap(StickerModel stickerModel, FaceBitmap faceBitmap, int pageIndex) {
        profiler.tick();
        
        // Skin processing here always targets the first face, so every skin lookup and write below
        // uses index 0.
        int faceIndex = 0;
        Bitmap faceDstBitmap = null;
        faceDstBitmap = container.getFaceBitmap(pageIndex);
        // For caricature stickers that need a line-free face, the skin color is taken from the
        // no-line version instead, so outlines do not skew the extracted color.
        if ((stickerModel.getStickerType() == StickerType.CARICATURE || stickerModel.getStickerType() == StickerType.CARICATURE_LOW)
                && stickerModel.needToNoLineCaricature(faceIndex)) {
            faceDstBitmap = container.getFaceNoLineBitmap(faceIndex);
        }
        if (faceDstBitmap == null) {
            LOG.error(String.format("%s.runFilterSkinBitmap(): filteredFaceBitmap is NULL", FilterAdapter.class.getSimpleName()));
            return;
        }

        // Animated stickers have one skin image per frame and go through the frame loop; static
        // stickers have a single skin image per face.
        if (stickerModel.getStickerJson().animation) {
            applyAnimationStickerSkinBitmap(stickerModel, faceDstBitmap, faceBitmap, faceIndex);
        } else {
            applyStickerSkinBitmap(stickerModel, faceDstBitmap, faceBitmap, faceIndex);
        }
        profiler.tockWithInfo("=== runFilterSkinBitmap");
    }
    
    /**
     * Rebuilds per-frame skin bitmaps for every face from the colors saved in the sticker JSON, so
     * no captured face is needed; results are stored as non-thumbnail entries.
     */
    public static void makeFilteredAnimationSkinBitmap(FilteredBitmapContainer container, StickerJson json) {

        /** 複数枚のフレーム画像に対応 */
        for (int i = 0; i < json.getFaceCount(); i++) {
            for (int f = 0; f < json.stickerFrameJson.frameList.size(); f++) {

                // Frame numbers in resource names start at 1, so loop index f maps to frame f + 1.
                String skinImageName = StickerResourceName.getSkinImgName(json.stickerId, false, i, f + 1);
                Bitmap skinBitmap = StickerResourceFactory.loadFileBitmap(skinImageName);
                // No saved color, or a transparent one, means the skin image is stored as loaded
                // without recoloring.
                if (json.getSkinColor(i) == null || json.getSkinColor(i).isTransparent()) {
                    container.setAnimationSkinBitmap(skinBitmap, skinImageName, i, false);
                    continue;
                }

                StickerFilter.sticker_color skinColor = convertStickerColor(json.getSkinColor(i));
                StickerFilter filter = null;
                try {
                    // A separate filter is created for each face and frame because this static
                    // method has no adapter instance; a failure is logged and leaves it null.
                    filter = StickerFilter.class.newInstance();
                } catch (Exception e) {
                    LOG.error(e);
                }
                FaceJsonModel faceJson = json.faces.get(i);
                Bitmap filledSkinBitmap = processFilterFillSkinColor(filter, skinColor, skinBitmap, faceJson.skinLuminosity);
                container.setAnimationSkinBitmap(filledSkinBitmap, skinImageName, i, false);

                // Head-shot stickers also carry an upper skin layer per frame; it is recolored
                // with the same color and luminosity only when its image exists.
                if (json.isHeadShot() || json.isFixedHeadShot()) {
                    String upperSkinImageName = StickerResourceName.getUpperSkinImgName(json.stickerId, false, i, f + 1);
                    Bitmap upperSkinBitmap = StickerResourceFactory.loadFileBitmap(upperSkinImageName);
                    if (upperSkinBitmap != null) {
                        Bitmap filledUpperSkinBitmap = processFilterFillSkinColor(filter, skinColor, upperSkinBitmap,
                                faceJson.skinLuminosity);
                        container.setAnimationUpperSkinBitmap(filledUpperSkinBitmap, upperSkinImageName, i, false);
                    }
                }
            }
        }
    }

    /**
     * Non-animated counterpart of makeFilteredAnimationSkinBitmap: one skin image per face,
     * recolored from the JSON's saved skin color and luminosity and stored as a non-thumbnail
     * bitmap.
     */
    public static void makeFilteredSkinBitmap(FilteredBitmapContainer container, StickerJson json) {

        for (int i = 0; i < json.getFaceCount(); i++) {

            String skinImageName = StickerResourceName.getSkinImgName(json.stickerId, false, i);

            // Faces without a usable saved color keep the skin image unchanged, and the loop moves
            // on to the next face.
            if (json.getSkinColor(i) == null || json.getSkinColor(i).isTransparent()) {
                Bitmap skinBitmap = StickerResourceFactory.loadFileBitmap(skinImageName);
                container.setSkinBitmap(skinBitmap, i, false);
                continue;
            }

            StickerFilter.sticker_color skinColor = convertStickerColor(json.getSkinColor(i));
            StickerFilter filter = null;
            try {
                filter = StickerFilter.class.newInstance();
            } catch (Exception e) {
                LOG.error(e);
            }
            FaceJsonModel faceJson = json.faces.get(i);
            Bitmap skinBitmap = StickerResourceFactory.loadFileBitmap(skinImageName);
            // processFilterFillSkinColor returns null for a missing image, so a face whose skin
            // file cannot be loaded stores null in the container.
            skinBitmap = processFilterFillSkinColor(filter, skinColor, skinBitmap, faceJson.skinLuminosity);
            container.setSkinBitmap(skinBitmap, i, false);

            if (json.isHeadShot() || json.isFixedHeadShot()) {
                String upperSkinImageName = StickerResourceName.getUpperSkinImgName(json.stickerId, false, i);
                Bitmap upperSkinBitmap = StickerResourceFactory.loadFileBitmap(upperSkinImageName);
                if (upperSkinBitmap != null) {
                    upperSkinBitmap = processFilterFillSkinColor(filter, skinColor, upperSkinBitmap,
                            faceJson.skinLuminosity);
                    container.setUpperSkinBitmap(upperSkinBitmap, i, false);
                }
            }
        }
    }
    
    /**
     * Runs the type-specific filter for one face, stores the result in the container at faceIndex
     * and writes it to the file cache; unsupported types fail via Assert.fail, which throws an
     * AssertionFailedError, hence the Error in the throws clause.
     */
    private void applyFaceBitmap(Bitmap headshotBitmapForFilter, FaceBitmap faceBitmap, float isoValue, StickerModel stickerModel,
        int faceIndex,HeadShotItem headShapeItem,HeadShotItem faceShapeItem)
            throws Exception, Error {

        if( headshotBitmapForFilter != null ) {
            LOG.info(String.format("=== makeFilterBitmap headshotBitmapForFilter w:%d, h:%d",headshotBitmapForFilter.getWidth(), headshotBitmapForFilter.getHeight()));
        }
        if( faceBitmap != null ) {
            LOG.info(String.format("=== makeFilterBitmap faceBitmap w:%d, h:%d",faceBitmap.bitmap.getWidth(), faceBitmap.bitmap.getHeight()));
        }
        
        StickerType stickerType = stickerModel.getStickerType();

        /** 高ISO感度処理 */
        if (isoValue >= PRE_PROCESSING_ISO_VALUE) {
            switch (stickerType) {
            case CARICATURE:
            case CARICATURE_LOW:
            case SKETCH:
                HandyImageFilter.retinexFilter(faceBitmap.bitmap, 0.75f);
                break;
            default:
                break;
            }

        }

        /** filter */
        if( checkCancel() ) {
            return;
        }
        
        // Ratio used to shrink thumbnails: for example, a face thumb size of 196 gives 98 / 196 =
        // 0.5, and the float cast keeps the division from truncating to 0.
        float scale = (float) 98 / MemoryStrategy.getFaceThumbSize();
        Bitmap faceTempBitmap = null;
        CaricatureBitmap caricatureBitmap = null;
        
        switch (stickerType) {
        // Head shots filter the full head-shot frame rather than the face crop, then cut it with
        // the head and face shapes, border thickness and outline color of this face; they are not
        // scaled for thumbnails.
        case HEAD_SHOT: {
            faceTempBitmap = processFilterHeadShotBitmap(headshotBitmapForFilter);
            float headShotBoarderThickness = stickerModel.getCoreData().getBoarderThickness(faceIndex);
            int headShotOutlineColor = stickerModel.getCoreData().getOutlineColor(faceIndex);
            Bitmap headShotBitmap=HeadShotHelper.cropHeadShot(faceTempBitmap, headShapeItem,faceShapeItem, headShotBoarderThickness, headShotOutlineColor,faceIndex);
            container.setFaceBitmap(StickerType.HEAD_SHOT, stickerModel.getCoreData().hasFaceMask(), headShotBitmap, thumb, false, faceIndex);
            imageFileCacher.addBitmapToCache(FILE_NAME_FACE_HEADSHOT, headShotBitmap);
            break;
        }
        case FIXED_HEAD_SHOT: {
            faceTempBitmap = processFilterHeadShotBitmap(headshotBitmapForFilter);
            float fixedShapeBoarderThickness = stickerModel.getCoreData().getBoarderThickness(faceIndex);
            int fixedShapeOutlineColor = stickerModel.getCoreData().getOutlineColor(faceIndex);
            HeadShotItem fixedShapeItem=null;
            stickerModel.getFixedShapeName(faceIndex);
            Bitmap fixedShapeBitmap=HeadShotHelper.cropHeadShot(faceTempBitmap, fixedShapeItem,fixedShapeItem, fixedShapeBoarderThickness, fixedShapeOutlineColor,faceIndex);
            container.setFaceBitmap(StickerType.FIXED_HEAD_SHOT, stickerModel.getCoreData().hasFaceMask(), fixedShapeBitmap, thumb, false, faceIndex);
            imageFileCacher.addBitmapToCache(FILE_NAME_FACE_FIXEDSHAPE, fixedShapeBitmap);
            break;
        }
        case CARICATURE: {
            // faceBitmapWithNoLine
            if (stickerModel.needToNoLineCaricature(faceIndex)) {
                caricatureBitmap = processFilterMixedCaricatureFaceBitmap(faceBitmap,
                        stickerModel.getOutlineColor(faceIndex));
                faceTempBitmap = caricatureBitmap.bitmap;
                container.setFaceNoLineBitmap(caricatureBitmap.noLineBitmap, faceIndex);
            } else {
                faceTempBitmap = processFilterCaricatureFaceBitmap(faceBitmap,
                        stickerModel.getOutlineColor(faceIndex));
            }

            // faceBitmap
            if (thumb) {
                faceTempBitmap = ImageUtils.scaleGracefully(faceTempBitmap, scale, false);
            }
            container.setFaceBitmap(StickerType.CARICATURE, stickerModel.getCoreData().hasFaceMask(), faceTempBitmap, thumb, false, faceIndex);
            imageFileCacher.addBitmapToCache(FILE_NAME_FACE_CARICATURE, faceTempBitmap);
            break;
        }

        case CARICATURE_LOW: {
            // faceBitmapWithNoLine
            if (stickerModel.needToNoLineCaricature(faceIndex)) {
                caricatureBitmap = processFilterMixedCaricatureLowFaceBitmap(faceBitmap,
                        stickerModel.getOutlineColor(faceIndex));
                faceTempBitmap = caricatureBitmap.bitmap;
                container.setFaceNoLineBitmap(caricatureBitmap.noLineBitmap, faceIndex);
            } else {
                faceTempBitmap = processFilterCaricatureLowFaceBitmap(faceBitmap,
                        stickerModel.getOutlineColor(faceIndex));
            }

            // faceBitmap
            if (thumb) {
                faceTempBitmap = ImageUtils.scaleGracefully(faceTempBitmap, scale, false);
            }
            container.setFaceBitmap(StickerType.CARICATURE_LOW, stickerModel.getCoreData().hasFaceMask(), faceTempBitmap, thumb, false, faceIndex);
            imageFileCacher.addBitmapToCache(FILE_NAME_FACE_CARICATURE_LOW, faceTempBitmap);
            break;
        }

        case SKETCH: {
            faceTempBitmap = processFilterMangaFaceBitmap(faceBitmap);

            int width = faceTempBitmap.getWidth();
            int height = faceTempBitmap.getHeight();
            int pixels[] = new int[width * height];
            faceTempBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            faceTempBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            
            if (thumb) {
                faceTempBitmap = ImageUtils.scaleGracefully(faceTempBitmap, scale, false);
            }
            // The sketch path is the only one that passes true as the fifth argument to
            // setFaceBitmap; every other type passes false.
            container.setFaceBitmap(StickerType.SKETCH, stickerModel.getCoreData().hasFaceMask(), faceTempBitmap, thumb, true, faceIndex);
            imageFileCacher.addBitmapToCache(FILE_NAME_FACE_MANGA, faceTempBitmap);
            break;
        }

        case REAL_WS: {
            // Real faces get the smooth-then-sharpen chain, with optional thumbnail scaling, and
            // no cropping or outline.
            faceTempBitmap = processFilterRealFaceBitmap(faceBitmap);
            if (thumb) {
                faceTempBitmap = ImageUtils.scaleGracefully(faceTempBitmap, scale, false);
            }
            container.setFaceBitmap(StickerType.REAL_WS, stickerModel.getCoreData().hasFaceMask(), faceTempBitmap, thumb, false, faceIndex); 
            imageFileCacher.addBitmapToCache(FILE_NAME_FACE_REAL, faceTempBitmap);
            break;
        }

        // Any other type aborts here with the type name in the message, so callers must only pass
        // types listed above.
        default:
            Assert.fail(stickerType.toString());
            break;
        }

        // Checked again after storing, so a cancel that arrives during filtering still clears what
        // was just written.
        if (checkCancel()) {
            return;
        }
    }
    
    /**
     * Head-shot-only variant that always uses face 0's border thickness and outline color and
     * stores the cropped result under the page index; any other sticker type fails the assertion
     * before anything is stored.
     */
    private void applyFaceBitmap(Bitmap headshotBitmapForFilter, StickerModel stickerModel, int pageIndex,HeadShotItem headShapeItem,
        HeadShotItem faceShapeItem)
            throws Exception, Error {

        if (headshotBitmapForFilter != null) {
            LOG.info(String.format("=== makeFilterBitmap headshotBitmapForFilter w:%d, h:%d", headshotBitmapForFilter.getWidth(),
                    headshotBitmapForFilter.getHeight()));
        }

        Bitmap headShotBitmap=null;
        StickerType stickerType = stickerModel.getStickerType();
        int faceIndex=0;
        
        Bitmap faceBitmap = null;
        
        switch (stickerType) {
            
        case HEAD_SHOT: {
            headShotBitmap = processFilterHeadShotBitmap(headshotBitmapForFilter);
            float headShotBoarderThickness = stickerModel.getCoreData().getBoarderThickness(faceIndex);
            int headShotOutlineColor = stickerModel.getCoreData().getOutlineColor(faceIndex);
            faceBitmap = HeadShotHelper.cropHeadShot(headShotBitmap, headShapeItem,
                faceShapeItem, headShotBoarderThickness, headShotOutlineColor, faceIndex);

            break;
        }
        case FIXED_HEAD_SHOT: {
            headShotBitmap = processFilterHeadShotBitmap(headshotBitmapForFilter);
            float fixedShapeBoarderThickness = stickerModel.getCoreData().getBoarderThickness(faceIndex);
            int fixedShapeOutlineColor = stickerModel.getCoreData().getOutlineColor(faceIndex);
            HeadShotItem fixedShapeItem = null;
            stickerModel.getFixedShapeName(faceIndex);
            faceBitmap = HeadShotHelper.cropHeadShot(headShotBitmap, fixedShapeItem,
                fixedShapeItem, fixedShapeBoarderThickness, fixedShapeOutlineColor, faceIndex);
            break;
        }

        default:
            Assert.fail(String.format("%s,%s is now allowed",stickerType.toString(),stickerModel.stickerId));
            break;
        }
        
        container.setFaceBitmap(pageIndex, faceBitmap);
     }
    
    /**
     * Loads the skin image for this face, colors it according to the sticker type and stores it
     * both in the container and in the file cache under its resource name.
     */
    private void applyStickerSkinBitmap(StickerModel stickerModel,Bitmap filteredBitmap, FaceBitmap  faceBitmap,int faceIndex) {
        
        StickerFilter.sticker_color stickerColor = null;

        String skinImageName = StickerResourceName.getSkinImgName(stickerModel.stickerId, thumb, faceIndex);
        Bitmap skinDstBitmapFilled=null;
        Bitmap skinSrcBitmap = StickerResourceFactory.loadFileBitmap(skinImageName);

        switch (stickerModel.getStickerType()) {
        // Filtered styles take the skin color from the filtered face, save it on the model and
        // fill the skin image with it at the model's luminosity.
        case CARICATURE:
        case CARICATURE_LOW:
        case REAL_WS:
            stickerColor = processFilterExtractSkinColor(filteredBitmap);
            stickerModel.setSkinColor(convertStickerColor(stickerColor), faceIndex);
            skinDstBitmapFilled = processFilterFillSkinColor(filter, stickerColor, skinSrcBitmap, stickerModel.getSkinLuminosity(faceIndex));
            container.setSkinBitmap(skinDstBitmapFilled, faceIndex, thumb);
            imageFileCacher.addBitmapToCache(skinImageName,skinDstBitmapFilled);
            break;

        // Sketch skin keeps its original colors and the model gets a default SkinColor, so no
        // extraction or fill runs.
        case SKETCH:
            stickerModel.setSkinColor(new SkinColor(), faceIndex);
            container.setSkinBitmap(skinSrcBitmap, faceIndex, thumb);
            imageFileCacher.addBitmapToCache(skinImageName,skinSrcBitmap);
            break;

        // Head shots extract the color from the unfiltered source face instead, because the
        // filtered bitmap passed in is the cropped head shot.
        case HEAD_SHOT:
        case FIXED_HEAD_SHOT:
            stickerColor = processFilterExtractSkinColor(faceBitmap.bitmap);
            stickerModel.setSkinColor(convertStickerColor(stickerColor), faceIndex);
            skinDstBitmapFilled = processFilterFillSkinColor(filter, stickerColor, skinSrcBitmap,
                    stickerModel.getSkinLuminosity(faceIndex));
            container.setSkinBitmap(skinDstBitmapFilled, faceIndex, thumb);
            imageFileCacher.addBitmapToCache(skinImageName, skinDstBitmapFilled);
            break;
        }

        // The upper skin layer reuses the color chosen in the switch above and is only processed
        // when its image exists.
        if (stickerModel.isHeadShot() || stickerModel.isFixedHeadShot()) {
            String upperSkinImageName = StickerResourceName.getUpperSkinImgName(stickerModel.stickerId, thumb, faceIndex);
            Bitmap upperSkinBitmap = StickerResourceFactory.loadFileBitmap(upperSkinImageName);
            if (upperSkinBitmap != null) {
                upperSkinBitmap = processFilterFillSkinColor(filter, stickerColor, upperSkinBitmap,
                        stickerModel.getSkinLuminosity(faceIndex));
                container.setUpperSkinBitmap(upperSkinBitmap, faceIndex, thumb);
                imageFileCacher.addBitmapToCache(upperSkinImageName, upperSkinBitmap);
            }
        }
    }
    
    /**
     * Per-frame version of applyStickerSkinBitmap; a frame whose skin image is missing is skipped
     * for the skin layer, but its upper skin layer is still handled.
     */
    private void applyAnimationStickerSkinBitmap(StickerModel stickerModel,Bitmap filteredBitmap, FaceBitmap faceBitmap,int faceIndex) {
        StickerFilter.sticker_color stickerColor = null;
        for (int frame = 0; frame < stickerModel.getStickerJson().stickerFrameJson.frameList.size(); frame++) {

            String skinImageName = StickerResourceName.getSkinImgName(stickerModel.stickerId, thumb, faceIndex, frame + 1);
            Bitmap skinSrcBitmap = StickerResourceFactory.loadFileBitmap(skinImageName);

            if (skinSrcBitmap != null) {
                switch (stickerModel.getStickerType()) {
                case CARICATURE:
                case CARICATURE_LOW:
                case REAL_WS:
                    // Filtered styles re-extract the color on every frame from the same filtered
                    // face, so each frame stores the same color.
                    stickerColor = processFilterExtractSkinColor(filteredBitmap);
                    stickerModel.setSkinColor(convertStickerColor(stickerColor), faceIndex);
                    Bitmap skinDstBitmap = processFilterFillSkinColor(filter, stickerColor, skinSrcBitmap, stickerModel.getSkinLuminosity(faceIndex));
                    container.setAnimationSkinBitmap(skinDstBitmap, skinImageName, faceIndex,  thumb);
                    imageFileCacher.addBitmapToCache(skinImageName, skinDstBitmap);
                    break;

                case SKETCH:
                    stickerModel.setSkinColor(new SkinColor(), faceIndex);
                    container.setAnimationSkinBitmap(skinSrcBitmap, skinImageName, faceIndex, thumb);
                    imageFileCacher.addBitmapToCache(skinImageName, skinSrcBitmap);
                    break;

                case HEAD_SHOT:
                case FIXED_HEAD_SHOT:
                    // Head shots extract once and reuse the color for later frames and for the
                    // upper layers, avoiding repeated native extraction.
                    if (stickerColor == null) {
                        stickerColor = processFilterExtractSkinColor(faceBitmap.bitmap);
                    }
                    stickerModel.setSkinColor(convertStickerColor(stickerColor), faceIndex);
                    skinDstBitmap = processFilterFillSkinColor(filter, stickerColor, skinSrcBitmap,
                            stickerModel.getSkinLuminosity(faceIndex));
                    container.setAnimationSkinBitmap(skinDstBitmap, skinImageName, faceIndex, thumb);
                    imageFileCacher.addBitmapToCache(skinImageName, skinDstBitmap);
                    break;
                }
            }

            if (stickerModel.isHeadShot() || stickerModel.isFixedHeadShot()) {

                String upperSkinImageName = StickerResourceName.getUpperSkinImgName(stickerModel.stickerId, thumb, faceIndex,
                        frame + 1);
                Bitmap upperSkinBitmap = StickerResourceFactory.loadFileBitmap(upperSkinImageName);
                if (upperSkinBitmap != null) {

                    // Extracts here if no earlier frame set a color, for example when every skin
                    // frame so far was missing.
                    if (stickerColor == null) {
                        stickerColor = processFilterExtractSkinColor(faceBitmap.bitmap);
                    }
                    upperSkinBitmap = processFilterFillSkinColor(filter, stickerColor, upperSkinBitmap,
                            stickerModel.getSkinLuminosity(faceIndex));
                    container.setAnimationUpperSkinBitmap(upperSkinBitmap, upperSkinImageName, faceIndex, thumb);
                    imageFileCacher.addBitmapToCache(upperSkinImageName, upperSkinBitmap);
                }
            }
        }
    }
    
    /**
     * Returns a mutable ARGB_8888 copy of the face clipped to the face-mask shape; the source
     * bitmap is only read, and a null source gives null.
     */
    public static Bitmap makeMaskedFaceBitmap(Bitmap faceOriginBitmap, StickerType stickerType, boolean isThumb, boolean recyleSourceBitmap, boolean hasAlphaBitmap) {

        if (faceOriginBitmap == null) {
            return null;
        }
        Bitmap faceDstBitmap = faceOriginBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // The small mask is used for thumbnails; if it cannot be decoded the unmasked copy is
        // returned.
        Bitmap dstBitmap = StickerResourceFactory.decodeResource(isThumb ? R.drawable.face_mask_s : R.drawable.face_mask);
        if (dstBitmap == null) {
            return faceDstBitmap;
        }

        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setAntiAlias(true);
        Canvas c = new Canvas(faceDstBitmap);

        // Sketch faces without their own alpha channel have a white background, which is cleared
        // here before masking.
        if (stickerType == StickerType.SKETCH && !hasAlphaBitmap) {
            int width = faceDstBitmap.getWidth();
            int height = faceDstBitmap.getHeight();
            int pixels[] = new int[width * height];
            faceDstBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            // opaque near-white pixels become transparent
            int length = pixels.length;
            for (int i = 0; i < length; i++) {
                int a = Color.alpha(pixels[i]);
                if (a == 0xFF) {
                    int r = Color.red(pixels[i]);
                    int g = Color.green(pixels[i]);
                    int b = Color.blue(pixels[i]);
                    // Each channel must be at least 180: for example, an opaque (200, 190, 185)
                    // pixel becomes transparent, while (200, 170, 255) is kept because green is
                    // below the threshold.
                    if ((r >= 180) && (g >= 180) && (b >= 180)) {
                        pixels[i] = Color.TRANSPARENT;
                    }
                }
            }
            faceDstBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        // DST_IN keeps the face pixels only where the mask has alpha and scales their alpha by the
        // mask's, and the destination rectangle stretches the mask to the face's full size.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawBitmap(dstBitmap, new Rect(0, 0, dstBitmap.getWidth(), dstBitmap.getHeight()), new Rect(0, 0, faceDstBitmap.getWidth(), faceDstBitmap.getHeight()), p);

        return faceDstBitmap;
    }
    
    /**
     * Holder for the two outputs of the mixed caricature filter: the outlined face and the same
     * face without lines.
     */
    static class CaricatureBitmap {
        public Bitmap bitmap;
        public Bitmap noLineBitmap;

        public CaricatureBitmap(Bitmap bitmap, Bitmap noLineBitmap) {
            this.bitmap = bitmap;
            this.noLineBitmap = noLineBitmap;
        }
    }
}
