/*
 * Holds app-wide constants for other classes to read without an instance. They cover frame rate,
 * area codes, sticker sizes, log-collector settings, activity request codes, handler message ids,
 * intent extra keys, broadcast actions and screen names.
 */
package com.linecorp.bravo;

public class BravoConst {

    // Default FPS
    public static final int DEFAULT_FPS = 10;

    public static final String AREA_CODE_STE = "ste";

    public static final String AREA_CODE_TKC = "tkc";

    public static final String AREA_CODE_STE_LIN = "ste_lin";

    public static final String AREA_CODE_TKE = "tke";

    public static final String AREA_CODE_TKE_LIN = "tke_lin";

    public static final String AREA_CODE_TAK = "tak";

    /**
     * ANIMATION_STICKER_SIZE below is exactly half of this value: 320 against 640.
     */
    public static final int BIG_STICKER_SIZE = 640;

    public static final int ANIMATION_STICKER_SIZE = 320;

    public static final String NELO2_PROJECT_APP_ID_REAL = "YOUR_NELO2_APP_ID_REAL";

    public static final String NELO2_PROJECT_APP_ID_BETA = "YOUR_NELO2_APP_ID_BETA";

    public static final String NELO2_REPORT_SERVER = "log-collector.example";

    public static final int NELO2_REPORT_PORT = 10006;

    /**
     * The three request codes 1977, 1010 and 1104 all differ, so a result callback can tell
     * camera, gallery and sticker-edit results apart by code alone.
     */
    public static final int REQUEST_CODE_CAMERA = 1977;

    public static final int REQUEST_CODE_GALLERY = 1010;

    public static final int REQUEST_CODE_STICKER_EDIT_ACTIVITY = 1104;

    /**
     * The two message ids, 0x1234 and 0x1235, are consecutive and must stay distinct for a handler
     * to tell them apart.
     */
    public static final int MSG_CAMERA_CONTROLLER_MAKE_THUMB_STICKER = 0x1234;

    public static final int MSG_CAMERA_TAKE_FRAGMENT_OPEN_CAMERA = 0x1235;

    // intent parameter
    public static final String PARAM_FB_CONTENT_URI = "paramFbMessengerContentUri";

    // broadcasting
    public static final String BROADCAST_ACTION_STICKER_CREATE = "broadcastActionStickerCreate";

    /**
     * Differs from BROADCAST_ACTION_STICKER_CREATE only by its final letter, so receivers must
     * match the full string to tell the two actions apart.
     */
    public static final String BROADCAST_ACTION_STICKER_CREATED = "broadcastActionStickerCreated";

    public static final String ACTION_TAB_CHANGED = "actionTabChanged";

    // Intent Param
    public static final String PARAM_PAGE_ID = "paramPageId";

    public static final String PARAM_STICKER_DB_INDEX = "paramStickerDbIndex";

    public static final String PARAM_LAUNCH_PARAM = "paramLaunchParam";

    public static final String PARAM_IS_NEED_TO_CLOSE = "paramIsNeedToClose";

    public static final String PARAM_NEED_FINISH = "paramNeedFinish";

    public static final String PARAM_STICKER_MODEL = "paramStickerModel";

    public static final String PARAM_STICKER_ID = "paramStickerId";

    public static final String PARAM_FROM_CAMERA = "paramFromCamera";

    public static final String PARAM_MAIN_HISTORY_ANIMATION = "paramMainHistoryAnimation";

    // shortcut
    public static final String PARAM_MAIN_PAGE_TYPE = "paramMainPageType";

    public static final String PARAM_PUSH_START = "paramPushStart";

    public static final String SCREEN_APPLICATION = "Application";

    public static final String SCREEN_HOME = "Home";

    public static final String SCREEN_TAKE_PHOTO = "Take a Photo";

    /**
     * Holds the same string as SCREEN_TAKE_PHOTO, so anything keyed by screen name treats the two
     * as one screen.
     */
    public static final String SCREEN_START_TAKE = "Take a Photo";

    public static final String SCREEN_EDIT = "Edit";

    public static final String SCREEN_SETTING = "Setting";
}
