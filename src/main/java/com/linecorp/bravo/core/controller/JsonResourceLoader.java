/*
 * Holds four lists of head-shot items (older head shots, hair, face and face masks) parsed from
 * bundled raw JSON resources and shared through one eagerly created instance. setContext must run
 * before any parse, because every init method reads resources through the static context. Data is
 * loaded either in the background by load, which parses into private lists and publishes them in
 * onResult before notifying the listener, or lazily by loadSync when a getter runs first. Both
 * paths fill new lists completely and only then replace the fields, so a reader never sees a
 * half-filled list.
 */
package com.linecorp.bravo.core.controller;

import android.content.Context;

import com.linecorp.bravo.activity.camera.controller.HeadShotHelper;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.model.JsonModel;
import com.linecorp.bravo.core.type.GabalHairType;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.infra.attribute.OnLoadCompleteListener;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import com.linecorp.bravo.utils.HandyProfiler;

public class JsonResourceLoader {
    static final LogObject LOG = LogTag.LOG_CORE;

    private static Context context;

    private static volatile JsonResourceLoader instance = new JsonResourceLoader();

    /**
     * Volatile so a value written by the background callback or by loadSync on one thread is seen
     * by getters on another; it is set after the lists are replaced.
     */
    private volatile boolean loaded = false;

    private List<HeadShotItem> headShotOldList = new ArrayList<HeadShotItem>();
    private List<HeadShotItem> headShotHairList = new ArrayList<HeadShotItem>();
    private List<HeadShotItem> headShotFaceList = new ArrayList<HeadShotItem>();
    private List<HeadShotItem> faceMaskSetList = new ArrayList<HeadShotItem>();

    public static void setContext(Context context) {
        JsonResourceLoader.context = context;
    }

    public static JsonResourceLoader getInstance() {
        return JsonResourceLoader.instance;
    }

    /**
     * Parses on the calling thread when nothing is loaded yet, and returns the field's list
     * itself, not a copy; the other getters follow the same rule.
     */
    public List<HeadShotItem> getHeadShotOldList() {
        if (!loaded) {
            loadSync();
        }
        return headShotOldList;
    }

    public List<HeadShotItem> getHeadShotHairList() {
        if (!loaded) {
            loadSync();
        }
        return headShotHairList;
    }

    public List<HeadShotItem> getHeadShotFaceList() {
        if (!loaded) {
            loadSync();
        }
        return headShotFaceList;
    }

    public List<HeadShotItem> getFaceMaskList() {
        if (!loaded) {
            loadSync();
        }
        return faceMaskSetList;
    }

    /**
     * When already loaded, the listener is called at once on the caller's thread with true.
     */
    public void load(final OnLoadCompleteListener listener) {
        if (loaded) {
            LOG.info("StickerSetContainer is already loaded");
            listener.onLoadComplete(true);
        } else {
            new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
                // Results are collected in the task's own lists and copied to the outer fields
                // only in onResult.
                List<HeadShotItem> headShotOldList = new ArrayList<HeadShotItem>();
                List<HeadShotItem> headShotHairList = new ArrayList<HeadShotItem>();
                List<HeadShotItem> headShotFaceList = new ArrayList<HeadShotItem>();
                List<HeadShotItem> faceMaskList = new ArrayList<HeadShotItem>();

                @Override
                public boolean executeExceptionSafely() throws Exception {

                    HandyProfiler profiler = new HandyProfiler(LOG);

                    initOldHeadShotData(headShotOldList);

                    initHeadShotData(headShotHairList, headShotFaceList);

                    initFaceMaskData(faceMaskList);

                    profiler.tockWithInfo("StickerSetContainer.load completed");

                    return true;
                }

                @Override
                public void onResult(boolean result, Exception error) {
                    LOG.error(error, error);
                    // The lists are published whatever the result; loaded takes the result, so
                    // after a false result a later getter parses again synchronously.
                    JsonResourceLoader.this.headShotOldList = headShotOldList;
                    JsonResourceLoader.this.headShotHairList = headShotHairList;
                    JsonResourceLoader.this.headShotFaceList = headShotFaceList;
                    faceMaskSetList = faceMaskList;
                    loaded = result;

                    listener.onLoadComplete(result);
                }

            }).execute();
        }
    }

    private void loadSync() {
        List<HeadShotItem> headShotOldList = new ArrayList<HeadShotItem>();
        List<HeadShotItem> headShotHairList = new ArrayList<HeadShotItem>();
        List<HeadShotItem> headShotFaceList = new ArrayList<HeadShotItem>();
        List<HeadShotItem> faceMaskList = new ArrayList<HeadShotItem>();

        initOldHeadShotData(headShotOldList);

        initHeadShotData(headShotHairList, headShotFaceList);

        initFaceMaskData(faceMaskList);

        // Fields are replaced only after all three parses finish.
        this.headShotOldList = headShotOldList;
        this.headShotHairList = headShotHairList;
        this.headShotFaceList = headShotFaceList;
        this.faceMaskSetList = faceMaskList;

        loaded = true;
    }

    private void initFaceMaskData(List<HeadShotItem> faceMaskList) {
        faceMaskList.clear();

        JsonResourceParser<JsonModel.JsonFaceMaskList> parser = new JsonResourceParser<>(JsonModel.JsonFaceMaskList.class);
        parser.runWithRawResourceId(context, R.raw.take_mask_default_ver2);
        JsonModel.JsonFaceMaskList container = parser.getJsonListContainer();
        faceMaskList.addAll(container.shapeList);

        // Every face mask gets the shared head-shot width and height, overwriting any size it had.
        for (HeadShotItem item : faceMaskList) {
            item.width = HeadShotHelper.HEAD_SHOT_WIDTH;
            item.height = HeadShotHelper.HEAD_SHOT_HEIGHT;
        }
    }

    /**
     * Unlike the other lists, these items keep the sizes and names they were parsed with.
     */
    private void initOldHeadShotData(List<HeadShotItem> headShotOldList) {
        headShotOldList.clear();

        JsonResourceParser<JsonModel.JsonHeadShotList> parser = new JsonResourceParser<>(JsonModel.JsonHeadShotList.class);
        parser.runWithRawResourceId(context, R.raw.headshot_json_ver1);
        headShotOldList.addAll(parser.getJsonListContainer().shapeList);
    }

    private void initHeadShotData(List<HeadShotItem> headShotHairList, List<HeadShotItem> headShotFaceList) {
        headShotHairList.clear();
        headShotFaceList.clear();

        JsonResourceParser<JsonModel.JsonHeadShotList> parser = new JsonResourceParser<>(JsonModel.JsonHeadShotList.class);

        parser.runWithRawResourceId(context, R.raw.headshot_hair_ver2);
        headShotHairList.addAll(parser.getJsonListContainer().shapeList);

        for (HeadShotItem item : headShotHairList) {
            item.width = HeadShotHelper.HEAD_SHOT_WIDTH;
            item.height = HeadShotHelper.HEAD_SHOT_HEIGHT;

            // Drops the first three characters of each name, so "abcdef" becomes "def"; every JSON
            // hair item is marked as not a GabalHairType item.
            item.name = item.name.substring(3);
            item.gabalHair = false;
        }

        // Built-in GabalHairType items are added after the JSON loop so they keep their own size
        // and name. Each add inserts at getPosition in values() order and shifts later items
        // right, so positions index the list as built so far.
        for (GabalHairType hairType : GabalHairType.values()) {
            HeadShotItem item = GabalHairType.getHeadShotItem(hairType);
            headShotHairList.add(hairType.getPosition(), item);
        }

        // The same parser is reused; this run replaces its container with the face list.
        parser.runWithRawResourceId(context, R.raw.headshot_face_ver2);
        headShotFaceList.addAll(parser.getJsonListContainer().shapeList);

        for (HeadShotItem item : headShotFaceList) {
            item.width = HeadShotHelper.HEAD_SHOT_WIDTH;
            item.height = HeadShotHelper.HEAD_SHOT_HEIGHT;

            item.name = item.name.substring(3);
        }
    }
}
