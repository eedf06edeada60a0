/*
 * Keeps a process-wide cache of sticker data loaded from the database. On first access the
 * singleton starts a two-pass load: a short pass of ITEM_DATA_PRELOAD_AMOUNT items, then a pass
 * over all items, each posting "event-db-loaded" on the EventBus when it finishes. Each pass
 * replaces the item list, merges core data into a map keyed by sticker id, and rebuilds an
 * id-to-item map. getSticker then pairs core data looked up by id with item data taken by list
 * position.
 */
package com.linecorp.bravo.core.model;

import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.infra.annotation.NotMainThread;
import com.linecorp.bravo.infra.attribute.OnLoadCompleteListener;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.dao.StickerDao450;
import com.linecorp.bravo.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.android.commons.lang.LogObject;

public class StickerModelContainer {
    protected static final LogObject LOG = LogTag.LOG_CORE;

    /**
     * Volatile so the double-checked locking in getInstance publishes the constructed object to
     * other threads.
     */
    private static volatile StickerModelContainer instance;

    private static final int ITEM_DATA_PRELOAD_AMOUNT = 30;

    private boolean itemDataFullyLoaded = false;

    /**
     * Replaced as a whole by each load rather than edited in place, so a reader holds either the
     * old list or the new one.
     */
    public volatile List<StickerItemData> itemDataList = new ArrayList<StickerItemData>();

    private volatile Map<String, StickerItemData> itemDataMap = new HashMap<String, StickerItemData>();

    /**
     * Entries are added or overwritten by each load and never removed here.
     */
    private volatile Map<String, StickerCoreData> coreDataMap = new ConcurrentHashMap<String, StickerCoreData>();

    public static StickerModelContainer getInstance() {
        if (instance == null) {
            synchronized (StickerModelContainer.class) {
                if (instance == null) {
                    instance = new StickerModelContainer();
                    // init only schedules the background load, so the first caller gets the
                    // instance before any data is present.
                    instance.init();
                }
            }
        }
        return instance;
    }

    private StickerModelContainer() {
    }

    private void init() {
        updateDBListAsync(true, new OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(final boolean result) {
                EventBus.getDefault().post("event-db-loaded");
                // The full pass starts only after the short pass has finished, and it runs whether
                // or not the short pass succeeded.
                updateDBListAsync(false, new OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(final boolean result) {
                        itemDataFullyLoaded = true;
                        EventBus.getDefault().post("event-db-loaded");
                    }
                });
            }
        });
    }

    // ////////////////////////////////////////////////////////////////////////
    // Methods
    // ////////////////////////////////////////////////////////////////////////
    /**
     * @return model for the item at dbIndex, or null if dbIndex is out of range
     */
    public StickerModel getSticker(final String stickerId, final int dbIndex) {
        // An index past the end returns null, for example 30 while only the 30-item first pass is
        // loaded; a negative index throws.
        if (dbIndex >= itemDataList.size()) {
            return null;
        }
        // The core data may be null for an unknown id; StickerModel then takes its id from the
        // item data and builds core data from it on demand.
        return new StickerModel(getStickerCoreData(stickerId), itemDataList.get(dbIndex));
    }

    /**
     * Get StickerCoreData by the given stickerId
     */
    public StickerCoreData getStickerCoreData(final String stickerId) {
        final StickerCoreData coreData = coreDataMap.get(stickerId);
        // A miss is logged together with every cached key, and then null is returned.
        if (coreData == null) {
            LOG.error("getStickerCoreData is null!!. stickerId: " + stickerId);
            for (final String stickerIdTmp : coreDataMap.keySet()) {
                LOG.verbose("cachedCoreDataMap key:" + stickerIdTmp);
            }
        }
        return coreData;
    }

    /**
     * The lock covers only scheduling the task; updateDBList takes the same lock, so two loads
     * never run at once.
     */
    public synchronized void updateDBListAsync(final boolean hitDummyItem, final OnLoadCompleteListener listener) {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                updateDBList(hitDummyItem);
                return true;
            }

            @Override
            public void onResult(final boolean result, final Exception exception) {
                if (listener == null) {
                    return;
                }

                // An exception thrown during the load is reported to the listener as false.
                if (exception != null) {
                    listener.onLoadComplete(false);
                } else {
                    listener.onLoadComplete(result);
                }
            }
        }).execute();
    }

    /**
     * Rebuilds itemDataMap from itemDataList, keeping the first item per stickerId
     *
     * @param isInitCacheLoad (boolean)
     */
    @NotMainThread
    private synchronized void updateDBList(final boolean isInitCacheLoad) {
        DBContainer dbContainer = new DBContainer();
        HandyProfiler profiler = new HandyProfiler(LOG);
        profiler.tick();
        // The first pass reads only the newest items; the second reads them all.
        StickerDao450 dao = new StickerDao450(dbContainer);
        final List<StickerItemData> items = dao.getItemList(isInitCacheLoad ? ITEM_DATA_PRELOAD_AMOUNT : Integer.MAX_VALUE);
        // A null result keeps the previous item list.
        if (items != null) {
            itemDataList = items;
        }
        for (final StickerCoreData coreData : dao.getPageStickers(-1)) {
            coreDataMap.put(coreData.stickerId, coreData);
        }
        profiler.tockWithDebug("Database GET ITEM LIST: " + itemDataList.size());

        itemDataMap.clear();
        for (final StickerItemData itemData : itemDataList) {
            if (!itemDataMap.containsKey(itemData.stickerId)) {
                itemDataMap.put(itemData.stickerId, itemData);
            }
        }

        dbContainer.close();
    }
}
