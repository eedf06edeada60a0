/*
 * Builds strings that locate sticker resources: CDN download URLs, image file names for sticker
 * parts, and local or bundled-asset paths. URL builders start from the CDN domain of the server
 * phase held by ServerPhaseHolder, then add the "/ycon/v2" prefix and a resource-specific path.
 * Local paths start from the app cache or files directory returned by PlatformUtils, and the
 * bundled ones are relative asset paths. Everything is static and stateless, and each call reads
 * the phase and directories again, so results follow the current settings. Image-name builders
 * join an id, a part suffix and optional action, frame and thumbnail suffixes in that fixed order.
 */
package com.linecorp.bravo.core.controller;

import com.linecorp.bravo.infra.model.ServerPhaseHolder;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.PlatformUtils;

public class StickerResourceName {

    
    public static final String SLASH = "/";

    private static final String IMG_PATH = "/img";
    private static final String STICKER_PATH = "/sticker";
    private static final String FILE_PATH = "/file";
    public static final String RESOURCE_PATH = "/resource2";
    /**
     * Used with its leading slash when placed under the files directory, and with the slash
     * stripped when forming relative bundled-asset paths.
     */
    public static final String BUILTIN_PATH = "/bundle_stickers";

    private static final String SMALL_ZIP_FILE_POST_FIX = "_small";
    private static final String STICKER_SET_PATH = "/stickerset";

    private static final String PREFIX_PATH = "/ycon/v2";
    private static final String TAKEN_PATH = "/taken";
    private static final String FRAMES_POST_FIX = "_frames";

	private static final String FIXED_SHAPE_PATH = "/fixedshape";
	/**
	 * Local fixed-shape directory segment; it differs in case from FIXED_SHAPE_PATH, the CDN
	 * segment, so the two cannot be swapped on case-sensitive file systems.
	 */
	public static final String FIXED_SHPAE_PATH = "/fixedShape";

    private static final String ZIP_FILE_EXT = ".zip";
    private static final String PNG_FILE_EXT = ".png";
    public static final String JSON_FILE_EXT = ".json";
    public static final String SECURE_JSON_FILE_EXT = ".han";
	private static final String HSC_FILE_EXT = ".hsc";

    private static final String UNDER_LINE = "_";

    /**
     * Every image-name builder appends this suffix last, after any action or frame suffix.
     */
    static final String THUMB_NAME = "_t";

    static final String SKIN_NAME = "_skin";
    static final String BODY_NAME = "_body";
    static final String LOWER_BODY_NAME = "_lowerbody";
    static final String UPPER_SKIN_NAME = "_upperskin";

    static final String MASK_NAME = "_mask";
    static final String IMAGE_BALLOON_NAME = "_balloon";
    
    private static final String GIF_FILE_EXT = ".gson";


    /**
     * Example: ("123", "a.png") gives "<cdn>/ycon/v2/sticker/123/img/a.png". The domain is read on
     * every call, so a phase change affects the next URL, and a null argument is appended as the
     * text "null".
     */
    public static String getThumbnailImageUrl(String stickerId, String thumbName) {
        //ycon/v2/sticker/stickerId/img/thumbName
        return new StringBuilder(ServerPhaseHolder.getServerPhase().getCdnServerDomain())
                .append(PREFIX_PATH)
                .append(STICKER_PATH)
                .append(SLASH)
                .append(stickerId)
                .append(IMG_PATH)
                .append(SLASH)
                .append(thumbName)
                .toString();
    }

    public static String getStickerSetMasterImageUrl(String pathId, String imgName) {
        //ycon/v2/stickerset/pathId/img/imgName
        return new StringBuilder(ServerPhaseHolder.getServerPhase().getCdnServerDomain())
                .append(PREFIX_PATH)
                .append(STICKER_SET_PATH)
                .append(SLASH)
                .append(pathId)
                .append(IMG_PATH)
                .append(SLASH)
                .append(imgName)
                .toString();

    }

    /**
     * Uses the same directory as getBigZipUrl and differs only by "_small" before ".zip": ("123",
     * "p") gives ".../sticker/123/file/p_small.zip".
     */
    public static String getSmallZipUrl(String stickerId, String zipName) {
        //ycon/v2/sticker/stickerId/file/zipName_small.zip
        return new StringBuilder(ServerPhaseHolder.getServerPhase().getCdnServerDomain())
                .append(PREFIX_PATH)
                .append(STICKER_PATH)
                .append(SLASH)
                .append(stickerId)
                .append(FILE_PATH)
                .append(SLASH)
                .append(zipName)
                .append(SMALL_ZIP_FILE_POST_FIX)
                .append(ZIP_FILE_EXT)
                .toString();
    }

    public static String getBigZipUrl(String stickerId, String zipName) {
        //ycon/v2/sticker/stickerId/file/zipName.zip
        return new StringBuilder(ServerPhaseHolder.getServerPhase().getCdnServerDomain())
                .append(PREFIX_PATH)
                .append(STICKER_PATH)
                .append(SLASH)
                .append(stickerId)
                .append(FILE_PATH)
                .append(SLASH)
                .append(zipName)
                .append(ZIP_FILE_EXT)
                .toString();
    }

	/**
	 * The URL is formed from zipName alone: "<cdn>/ycon/v2/fixedshape/<zipName>.zip".
	 */
	public static String getFixedShapeZipUrl(String id, String zipName) {
		return new StringBuilder(ServerPhaseHolder.getServerPhase().getCdnServerDomain())
			.append(PREFIX_PATH)
			.append(FIXED_SHAPE_PATH)
			.append(SLASH)
			.append(zipName)
			.append(ZIP_FILE_EXT)
			.toString();
	}
	
    /**
     * An action index of 0 adds nothing, and index n above 0 adds "_" plus n+1. Example: ("abc",
     * true, 2) gives "abc_skin_3_t", and ("abc", false, 0) gives "abc_skin".
     */
    public static String getSkinImgName(String stickerId, boolean isThumb, int actionIndex) {
        return new StringBuilder()
                .append(stickerId).append(SKIN_NAME)
                .append(actionIndex > 0 ? UNDER_LINE + (actionIndex + 1) : "")
                .append(isThumb ? THUMB_NAME : "")
                .toString();
    }

    /**
     * A frame index above 0 adds "_f" plus the unpadded index, placed after the action suffix and
     * before the thumbnail suffix. Example: ("abc", true, 0, 3) gives "abc_skin_f3_t".
     */
    public static String getSkinImgName(String stickerId, boolean isThumb, int actionIndex, int animationIndex) {
        return new StringBuilder()
                .append(stickerId).append(SKIN_NAME)
                .append(actionIndex > 0 ? UNDER_LINE + (actionIndex + 1) : "")
                .append(animationIndex > 0 ? ("_f" + animationIndex) : "")
                .append(isThumb ? THUMB_NAME : "")
                .toString();
    }
    
    /**
     * Same suffix rules as the skin variant: ("abc", false, 1, 4) gives "abc_body_2_f4".
     */
    public static String getBodyImgName(String stickerId, boolean isThumb, int actionIndex, int animationIndex) {
        return new StringBuilder()
                .append(stickerId).append(BODY_NAME)
                .append(actionIndex > 0 ? UNDER_LINE + (actionIndex + 1) : "")
                .append(animationIndex > 0 ? ("_f" + animationIndex) : "")
                .append(isThumb ? THUMB_NAME : "")
                .toString();
    }

    public static String getLowerBodyImgName(String stickerId, boolean isThumb, int actionIndex, int animationIndex) {
        return new StringBuilder()
                .append(stickerId).append(LOWER_BODY_NAME)
                .append(actionIndex > 0 ? UNDER_LINE + (actionIndex + 1) : "")
                .append(animationIndex > 0 ? ("_f" + animationIndex) : "")
                .append(isThumb ? THUMB_NAME : "")
                .toString();
    }

    public static String getUpperSkinImgName(String stickerId, boolean isThumb, int actionIndex) {
        return new StringBuilder()
                .append(stickerId).append(UPPER_SKIN_NAME)
                .append(actionIndex > 0 ? UNDER_LINE + (actionIndex + 1) : "")
                .append(isThumb ? THUMB_NAME : "")
                .toString();
    }

    public static String getUpperSkinImgName(String stickerId, boolean isThumb, int actionIndex, int animationIndex) {
        return new StringBuilder()
                .append(stickerId).append(UPPER_SKIN_NAME)
                .append(actionIndex > 0 ? UNDER_LINE + (actionIndex + 1) : "")
                .append(animationIndex > 0 ? ("_f" + animationIndex) : "")
                .append(isThumb ? THUMB_NAME : "")
                .toString();
    }

    public static String getFaceMaskImgName(String stickerId, boolean isThumb, int actionIndex) {
        return new StringBuilder()
                .append(stickerId).append(MASK_NAME)
                .append(actionIndex > 0 ? UNDER_LINE + (actionIndex + 1) : "")
                .append(isThumb ? THUMB_NAME : "")
                .toString();
    }

    /**
     * Takes no action or frame index, so the only names are "<id>_balloon" and "<id>_balloon_t".
     */
    public static String getImageBalloonImgName(String stickerId, boolean isThumb) {
        return new StringBuilder()
                .append(stickerId).append(IMAGE_BALLOON_NAME)
                .append(isThumb ? THUMB_NAME : "")
                .toString();
    }

	/**
	 * Both resource roots end in "/resource2" but sit under different base directories: cache here
	 * and files below.
	 */
	public static String getCacheResourceDir() {
		String baseDir = PlatformUtils.getCacheDirInfoIntelligently().dir.getAbsolutePath();
		return baseDir + RESOURCE_PATH;
	}
	public static String getFileResourceDir() {
		String baseDir = PlatformUtils.getFilesDirIntelligently().getAbsolutePath();
		return baseDir + RESOURCE_PATH;
	}

    /**
     * Small resources go under the cache root and all others under the files root. Example: ("x",
     * true) gives "<cache>/resource2/x".
     */
    public static String getStickerResourceDir(String resourceId, boolean isSmall) {
    	if (isSmall) {
    		return getCacheResourceDir() + SLASH + resourceId;	
    	}
    	return getFileResourceDir() + SLASH + resourceId;
    }
    
    /**
     * Returns a relative path such as "bundle_stickers/x", with no base directory in front.
     */
    public static String getStickerAssetResourceDirWithName(String resourceId) {
    	return BUILTIN_PATH.substring(1) + SLASH + resourceId;
    }
    /**
     * The folder is the part of the id before the first underscore: "s01_02" gives
     * "bundle_stickers/s01/s01_02". An id with no underscore is used whole as the folder.
     */
    public static String getStickerAssetResourceDirWithId(String resourceId) {
    	String dir = resourceId.split(UNDER_LINE)[0];
    	return BUILTIN_PATH.substring(1) + SLASH + dir + SLASH + resourceId;
    }
    public static String getStickerAssetResourceFile(String resourceId, String resourceName) {
    	return getStickerAssetResourceDirWithId(resourceId) + SLASH + resourceName + PNG_FILE_EXT;
    }
    public static String getMyStickerJsonFile(String resourceId) {
    	return getStickerAssetResourceDirWithId(resourceId) + SLASH + resourceId + JSON_FILE_EXT;
    }
    public static String getMyAnimationStickerFramesJsonFile(String resourceId) {
    	return getStickerAssetResourceDirWithId(resourceId) + SLASH + resourceId + FRAMES_POST_FIX + JSON_FILE_EXT;
    }    
    /**
     * Reuses the small/full directory choice, so the same id and flag always point to
     * "<dir>/<id>.hsc" in one matching location.
     */
    public static String getSerializeFile(String resourceId, boolean isSmall) {
    	return getStickerResourceDir(resourceId, isSmall) + SLASH + resourceId + HSC_FILE_EXT;
    }
    public static String getMyStickerSecureJsonFile(String resourceId, boolean isSmall) {
    	return getStickerResourceDir(resourceId, isSmall) + SLASH + resourceId + SECURE_JSON_FILE_EXT;
    }    
    /**
     * Always resolves under the files root, whatever size the resource was downloaded at.
     */
    public static String getStickerThumbnailImageFile(String resourceId, String imgName) {
    	return getStickerResourceDir(resourceId, false) + SLASH + imgName;
    }
    public static String getFixedShapeResourceDir(String id) {
    	return PlatformUtils.getFilesDirIntelligently().getAbsolutePath() + FIXED_SHPAE_PATH + SLASH + id;
    }    

    public static String getFixedShapeDownloadJsonFile(String id) {
    	return getFixedShapeResourceDir(id) + SLASH + id + JSON_FILE_EXT;
    }

    public static String getFixedShapeSecureJsonFile(String id) {
    	return getFixedShapeResourceDir(id) + SLASH + id + SECURE_JSON_FILE_EXT;
    }

    public static String getBuiltinStickerResourceDir() {
    	return PlatformUtils.getFilesDirIntelligently().getAbsolutePath() + BUILTIN_PATH;
    }

    public static String getTakenPath() {
        return getFileResourceDir() + SLASH + TAKEN_PATH;
    }
    
    /**
     * Returns the trimmed text after the last slash: "/a/b.png " gives "b.png". Null, empty input,
     * no slash, or a slash only at index 0 all give "".
     */
    public static String getFileName(String fullPath){
    	String fileName = "";
    	if(StringUtils.isEmpty(fullPath)){
    		return fileName;
    	}
    	int index = fullPath.lastIndexOf(SLASH);
    	if(index > 0){
    		fileName = fullPath.substring(index + 1);
    		fileName = fileName.trim();
    	}
    	return fileName;
    }
    
    /**
     * Always under the files root, named "<id>.gson".
     */
    public static String getGifFile(String resourceId) {
    	return getStickerResourceDir(resourceId, false) + SLASH + resourceId + GIF_FILE_EXT;
    }


}
