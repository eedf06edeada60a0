/*
 * Shares a saved sticker file, either a GIF or an MP4, with other apps, and opens store or browser
 * pages. The main path is shareWithAppType: it checks the static clickable guard and asks
 * isShareAvaliable whether the target package is installed and recent enough. It then sends an
 * NStat event tagged with nClickDocString and calls the ShareAppType constant's shareNow, which
 * usually builds an ACTION_SEND intent through buildSendIntent and starts it. For MP4 shares to
 * LINE and WECHAT, the intent data may be a MediaStore content URI looked up from the file path
 * instead of a file URI. The clickable flag is shared by every share path so that a new request is
 * ignored while one is running.
 */
package com.linecorp.bravo.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.linecorp.bravo.BravoApplication;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.infra.line.NStatHelper;

import java.io.File;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class SharingUtils {

    private static final LogObject LOG = new LogObject(SharingUtils.class.getSimpleName());

	/**
	 * Package id of the target app; it is the same value as ShareAppType.LINE.packageName.
	 */
	public static final String LINE = "jp.quatenex.line.android";
    
    // NStat
    private static String nClickDocString;
	/**
	 * Stores the document string sent as the last argument of every NStat share event; until this
	 * is called, the events carry null.
	 */
	public static void setNclickDocString(String nClickDocString) {
        SharingUtils.nClickDocString = nClickDocString;
    }
    
    /**
     * MIME type given to the Messenger share parameters, so the FACEBOOK_MESSENGER share always
     * declares its file as a GIF.
     */
    private static final String MIME_TYPE_GIF = "image/gif";

	public static final int REQUEST_CODE_CHANGE_CONTACT_PROFILE = 100;
	public static final int REQUEST_CODE_SHARE_TO_TIMELINE = 101;
	/**
	 * Request code passed to MessengerUtils.shareToMessenger for the Messenger share.
	 */
	public static final int REQUEST_CODE_SHARE_TO_MESSENGER = 2011;
	
	/**
	 * Re-entry guard shared by every share path. shareWithPackageName and shareWithAppType return
	 * at once while it is false, set it to false before sharing, and set it back to true when
	 * their share call returns. The enum handlers and startBrowserWithUrl also reset it on their
	 * failure branches, and setClickable lets callers force it.
	 */
	private static boolean clickable = true;
	
	private SharingUtils() {
	}
	
	/**
	 * Opens the store listing for packageName. The market: scheme needs an installed store app, so
	 * when none handles it the same listing is opened as a web page through startBrowserWithUrl.
	 */
	public static void startMarketDetailActivity(Context context, String packageName) {

		// start PlayStore
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent intentMarket = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK lets this intent start from a non-Activity Context, such as the application
		// context.
		intentMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intentMarket);
		} catch (ActivityNotFoundException e) {
			// start web browser
			startBrowserWithUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
		}
	}

	/**
	 * Opens url in any app that handles ACTION_VIEW for it; if starting fails for any reason, the
	 * share guard is released so sharing does not stay blocked.
	 */
	public static void startBrowserWithUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			clickable = true;
		}
	}

	public static void setClickable(boolean enabled) {
		clickable = enabled;
	}

	/**
	 * Share targets. Each holds its target package (empty for none), minimum app version, NStat
	 * label, label and icon resources, and the file type it expects. shareNow performs the share
	 * once shareWithAppType has computed the install status.
	 */
	public enum ShareAppType {
	    
        MESSAGE("", -1, -1, "messagebutton", R.string.share_message, R.drawable.detail_btn_share_message_normal, FileType.MP4_VIDEO) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity activity, StickerModel item, File saveFile) {
                // Ignores the status, because the package is empty. It finds the apps that handle
                // an smsto: view intent and sends the file to the first one listed, showing an
                // error snackbar when no such app exists or the send intent cannot be resolved.
                PackageManager packageManager = activity.getPackageManager();
                Uri uri = Uri.parse("smsto:");
                Intent shareIntent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, 0);
                boolean isIntentSafe = activities.size() > 0;
                
                if (isIntentSafe) {
                	ResolveInfo messageAppInfo = activities.get(0);
                	String messageAppPackage = messageAppInfo.activityInfo.applicationInfo.packageName;
                	Intent intent = buildSendIntent(messageAppPackage, saveFile, activity.getResources(), R.string.share_message_initialtext, fileType, this);
                	if (isIntentSafe(activity, intent)) {
                		activity.startActivity(intent);
                    } else {
                        CustomSnackBarHelper.showError(activity, R.string.alert_does_not_support_Message);
                        clickable = true;
                    }
                    
                } else {
                	CustomSnackBarHelper.showError(activity, R.string.alert_does_not_support_Message);
                    clickable = true;
                }
            }
        },
        FACEBOOK("com.facebook.katana", -1, -1, "facebookbutton", R.string.facebook, R.drawable.detail_btn_share_facebook_normal, FileType.MP4_VIDEO) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity activity, StickerModel item, File saveFile) {
                // Shares only when the install check fully passed; a missing app or
                // LOW_APP_VERSION just releases the guard.
                if (status == ShareAvailableStatus.SHAREABLE) {
                    Intent intent = buildSendIntent(packageName, saveFile, activity.getResources(), R.string.share_facebook_initial_text, fileType, this);
                    if (isIntentSafe(activity, intent)) {
                        activity.startActivity(intent);
                    } else {
                        clickable = true;
                    }
                } else {
                    clickable = true;
                }
            }
        },
		FACEBOOK_MESSENGER("com.facebook.orca", -1, -1, "facebookmessengerbutton", R.string.facebook, R.drawable.detail_btn_share_facebook_normal, FileType.GIF_IMAGE) {
			@Override
			void shareNow(ShareAvailableStatus status, Activity activity, StickerModel item, File saveFile) {
				// The file goes through the Messenger SDK as a GIF file URI rather than as an
				// ACTION_SEND intent, so no intent resolution check is made here.
				if (status == ShareAvailableStatus.SHAREABLE) {
					Uri uri = Uri.fromFile(saveFile);// file path
					ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(uri, MIME_TYPE_GIF).build();
					MessengerUtils.shareToMessenger(activity, REQUEST_CODE_SHARE_TO_MESSENGER, shareToMessengerParams);
					clickable = true;
				} else {
					clickable = true;
				}
			}
		},
		TWITTER("com.twitter.android", -1, -1, "twitterbutton", R.string.twitter, 0, FileType.GIF_IMAGE) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity activity, StickerModel item, File saveFile) {
                if (status == ShareAvailableStatus.SHAREABLE) {
                	Intent intent = buildSendIntent(packageName, saveFile, activity.getResources(), R.string.share_twitter_initial_text, fileType, this);
                    if (isIntentSafe(activity, intent)) {
                        activity.startActivity(intent);
                    } else {
                        clickable = true;
                    }
                } else {
                    clickable = true;
                }
            }
        },
        INSTAGRAM("com.instagram.android", -1, -1, "instagrambutton", R.string.instagram, R.drawable.detail_btn_share_instagram_normal, FileType.MP4_VIDEO) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity activity, StickerModel item, File saveFile) {
            	// Unlike FACEBOOK and TWITTER, LOW_APP_VERSION still shares here; only
            	// APP_NOT_INSTALLED stops, and any failure to build or start the intent is logged
            	// and releases the guard.
            	if (ShareAvailableStatus.APP_NOT_INSTALLED.equals(status)) {
                    clickable = true;
                } else {
                    try {
                    	Intent intent = buildSendIntent(packageName, saveFile, activity.getResources(), R.string.share_twitter_initial_text, fileType, this);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                    	clickable = true;
                        LOG.warn(e);
                    }
                }
            }
        },
        OTHERS("", -1, -1, "othersbutton", R.string.share_others, 0, FileType.MP4_VIDEO) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity activity, StickerModel item, File saveFile) {
            	// Passes a null package so the send intent is not bound to one app, and wraps it
            	// in a chooser titled with share_others; the install status is not consulted.
            	Intent intent = Intent.createChooser(
            			buildSendIntent(null, saveFile, activity.getResources(), R.string.share_message_initialtext, fileType, this),
            			activity.getResources().getString(R.string.share_others));

                if (isIntentSafe(activity, intent)) {
                    activity.startActivity(intent);
                } else {
                    clickable = true;
                }
            }
        },
        PATH("com.path", -1, -1, "pathbutton", R.string.share_path, 0, FileType.MP4_VIDEO) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity activity, StickerModel item, File saveFile) {
                // Same handling as INSTAGRAM: any status other than APP_NOT_INSTALLED attempts the
                // send.
                if (ShareAvailableStatus.APP_NOT_INSTALLED.equals(status)) {
                    clickable = true;
                } else {
                    try {
                    	Intent intent = buildSendIntent(packageName, saveFile, activity.getResources(), R.string.share_message_initialtext, fileType, this);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                    	clickable = true;
                        LOG.warn(e);
                    }
                }
            }
        },
        KAKAOTALK("com.kakao.talk", -1, -1, "kakaotalkbutton", R.string.kakaotalk, R.drawable.detail_btn_share_kakaotalk_normal, FileType.GIF_IMAGE) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity activity, StickerModel item, File saveFile) {
                if (ShareAvailableStatus.APP_NOT_INSTALLED.equals(status)) {
                    clickable = true;
                } else {
                    try {

                    	Intent intent = buildSendIntent(packageName, saveFile, activity.getResources(), R.string.share_message_initialtext, fileType, this);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                    	clickable = true;
                        LOG.warn(e);
                    }
                }
            }
        },
        WECHAT("com.tencent.mm", -1, -1, "wechatbutton", R.string.wechat, R.drawable.detail_btn_share_wechat_normal, FileType.MP4_VIDEO) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity activity, StickerModel item, File saveFile) {
                // Because WECHAT uses MP4_VIDEO, buildSendIntent may put the file's MediaStore
                // content URI in the intent data instead of its file URI.
                if (ShareAvailableStatus.APP_NOT_INSTALLED.equals(status)) {
                    clickable = true;
                } else {
                    try {
                    	Intent intent = buildSendIntent(packageName, saveFile, activity.getResources(), R.string.share_message_initialtext, fileType, this);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                    	clickable = true;
                        LOG.warn(e);
                    }
                }
            }
        },
        WHATSAPP("com.whatsapp", -1, -1, "whatsappbutton", R.string.whatsapp, R.drawable.detail_btn_share_whatsapp_normal, FileType.MP4_VIDEO) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity activity, StickerModel item, File saveFile) {
                // Same handling as INSTAGRAM, sending the MP4 file typed video/mp4 with its file
                // URI.
                if (ShareAvailableStatus.APP_NOT_INSTALLED.equals(status)) {
                    clickable = true;
                } else {
                    try {
                    	Intent intent = buildSendIntent(packageName, saveFile, activity.getResources(), R.string.share_message_initialtext, fileType, this);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                    	clickable = true;
                        LOG.warn(e);
                    }
                }
            }
        },
        LINE("jp.quatenex.line.android", -1, -1, "linebutton", R.string.line, R.drawable.detail_btn_share_line_normal, FileType.MP4_VIDEO) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity activity, StickerModel item, File saveFile) {
                // As with WECHAT, the data URI may be the file's MediaStore content URI when the
                // video is indexed there.
                if (ShareAvailableStatus.APP_NOT_INSTALLED.equals(status)) {
                    clickable = true;
                } else {
                    try {
                    	Intent intent = buildSendIntent(packageName, saveFile, activity.getResources(), R.string.share_message_initialtext, fileType, this);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                    	clickable = true;
                        LOG.warn(e);
                    }
                }
            }
        };

        /**
         * Target package. An empty string makes isShareAvaliable report SHAREABLE without any
         * lookup, as for MESSAGE and OTHERS.
         */
        public final String packageName;
        /**
         * Minimum versions compared in isShareAvaliable. Every constant uses -1 for both, so an
         * installed app passes whenever its parsed major version is 0 or more.
         */
        public final int minMajorVersion;
        public final int minMinorVersion;
        public final int stringId;
        public final int thumbId;
        /**
         * Passed as the third argument of NStatHelper.sendEvent when this target is shared.
         */
        public final String nstatCode;
        public final FileType fileType;

        abstract void shareNow(ShareAvailableStatus shareAvailable, Activity activity, StickerModel item, File saveFile);

        private ShareAppType(String packageName, int minMajorVersion, int minMinorVersion, String nstatCode, int stringId, int thumbId, FileType fileType) {
            this.packageName = packageName;
            this.minMajorVersion = minMajorVersion;
            this.minMinorVersion = minMinorVersion;
            this.stringId = stringId;
            this.thumbId = thumbId;
            this.nstatCode = nstatCode;
            this.fileType = fileType;
        }
        
        /**
         * Builds an ACTION_SEND intent for saveFile, bound to packageName when that is not null.
         * setDataAndType is used because calling setData and setType separately would clear each
         * other.
         */
        private static Intent buildSendIntent(String packageName, File saveFile, Resources resources, int messageStringId, final FileType fileType, final ShareAppType shareApp) {
        	Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(packageName);
			
			final boolean isVideoFile = (fileType  == FileType.MP4_VIDEO);
			final Uri destUri = Uri.fromFile(saveFile);

			Uri uri = destUri;
			if(isVideoFile) {
				uri = getVideoShareUri(saveFile, shareApp);
			}
			
			if(fileType == FileType.MP4_VIDEO) {
				intent.setDataAndType(uri, "video/mp4");
			}
			else{
				intent.setDataAndType(uri, "image/*");
			}
			
			// EXTRA_STREAM always gets the file URI, whichever URI the intent data holds.
			intent.putExtra(Intent.EXTRA_STREAM, destUri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			return intent;
        }
        
        public int getThumbId(Context context) {
            return thumbId;
        }

        /**
         * True only for SHAREABLE, so an app below the minimum version counts as not installed
         * here; an empty packageName always gives true.
         */
        public boolean isInstalledApp(Context context) {
            return ShareAvailableStatus.SHAREABLE == isShareAvaliable(context, packageName, minMajorVersion, minMinorVersion);
        }
        
        /*
         * ShareAppTypeによって、uriが違う
         */
        private static Uri getVideoShareUri(File saveFile, final ShareAppType shareApp) {
        	// Only LINE and WECHAT get a MediaStore content URI; every other app, and LINE or
        	// WECHAT when the lookup finds nothing, get the file URI.
        	if(LINE == shareApp || WECHAT == shareApp) {
        		String videoUri = getVideoContentUriFromFilePath(saveFile.getAbsolutePath(), BravoApplication.getContext().getContentResolver());
        		// A file with no media store row is shared by its file URI, as for the other apps.
        		if(videoUri != null) {
        			return Uri.parse(videoUri);
        		}
        	}
        	return Uri.fromFile(saveFile);
        }
        
        /*
         * MediaStore の content uri をファイルパスから求める
         */
        private static String getVideoContentUriFromFilePath(
                String filePath,
                ContentResolver contentResolver) {

            // Looks up the absolute path in the external video MediaStore table and returns the
            // content URI with the row id appended; for example, id 42 gives the external video
            // content URI plus /42. Returns null when the query yields no cursor or no rows.
            long videoId = 0;

            Uri uri = MediaStore.Video.Media.getContentUri("external");

            String[] projection = { MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATA };

            Cursor cursor = contentResolver.query(uri, projection, MediaStore.Video.Media.DATA + " LIKE ?",
                    new String[]{filePath}, null);

            // The cursor is closed on both the empty path and the success path.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
            // When several rows match, the first one returned is used.
            cursor.moveToFirst();

            videoId = cursor.getLong(cursor.getColumnIndex(projection[0]));

            cursor.close();

            return uri + "/" + videoId;
        }
    }

    /*
     * ShareAppType 対応しているフォーマットタイプ。
     */
    public static enum FileType {
        GIF_IMAGE,
        MP4_VIDEO,
    }

    /**
     * True when at least one activity resolves the intent; callers check this before
     * startActivity, which throws ActivityNotFoundException when nothing resolves.
     */
    static private boolean isIntentSafe(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities != null && activities.size() > 0;
    }

    /**
     * Result of isShareAvaliable. LOW_APP_VERSION means the app is installed but below the
     * constant's minimum version.
     */
    static public enum ShareAvailableStatus {
        SHAREABLE,
        APP_NOT_INSTALLED,
        LOW_APP_VERSION
    }

    public static void shareWithPackageName(Activity activity, String saveVideo, String packageName) {
        if (clickable == false || saveVideo == null) {
            return;
        }
        clickable = false;
        NStatHelper.sendEvent("Edit", "shr", "otherbutton", nClickDocString);
        
        final File saveFile = new File(saveVideo);
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        String type = "image/*";
        int lastIdx = saveVideo.lastIndexOf(".");
        if (-1 != lastIdx){
        	String ext = saveVideo.substring(lastIdx+1);
        	if("mp4".equals(ext)) {
        		type = "video/*";
        	}
        }
		// Only the type is set, with no data URI; the file travels in EXTRA_STREAM.
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saveFile));
		
		activity.startActivity(intent);
        clickable = true;
    }

    /**
     * Main share entry. It returns at once if a share is running or saveVideo is null, then
     * computes the install status, logs the event with the constant's NStat label, and runs the
     * constant's shareNow, releasing the guard once that returns.
     */
    public static void shareWithAppType(Activity activity, String saveVideo, ShareAppType shareAppType, StickerModel stickerInfo, String nStatAreaCode) {

    	if (clickable == false || saveVideo == null) {
            return;
        }
        clickable = false;
    	ShareAvailableStatus status = SharingUtils.isShareAvaliable(activity.getApplicationContext(), shareAppType.packageName, shareAppType.minMajorVersion, shareAppType.minMinorVersion);
        final File saveFile = new File(saveVideo);
        
        // NStat
        NStatHelper.sendEvent("Edit", "shr", shareAppType.nstatCode, nClickDocString);
        
        // 各アプリ用のIntent生成 処理
        shareAppType.shareNow(status, activity, stickerInfo, saveFile);
        clickable = true;
    }

    /**
     * Starts at SHAREABLE and skips every check for an empty packageName. Otherwise an installed
     * package is compared by major and then minor version: versionName 5.12.3 against minimum 5.10
     * is SHAREABLE, and against minimum 6.0 it is LOW_APP_VERSION. A package that is not found is
     * APP_NOT_INSTALLED.
     */
    public static ShareAvailableStatus isShareAvaliable(Context context, String packageName, int minMajorVersion, int minMinorVersion) {
    	ShareAvailableStatus status = ShareAvailableStatus.SHAREABLE;
    	if(!packageName.isEmpty()) {
            try {
                PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
                int majorVersion = getAppMajorVersion(packageInfo.versionName);
                int minorVersion = getAppMinorVersion(packageInfo.versionName);
                if( majorVersion > minMajorVersion
                        || (majorVersion == minMajorVersion && minorVersion >= minMinorVersion) ) {
                    status = ShareAvailableStatus.SHAREABLE;
                }else {
                    status = ShareAvailableStatus.LOW_APP_VERSION;
                }
            } catch (PackageManager.NameNotFoundException e) {
                status = ShareAvailableStatus.APP_NOT_INSTALLED;
            }
             // common - install check
             
             Intent mIntent = new Intent().setPackage(packageName);
             // The package-only intent must resolve to at least one activity; otherwise the result
             // becomes APP_NOT_INSTALLED, even after a passing version check.
             if(!isIntentSafe(context, mIntent)) {
                status = ShareAvailableStatus.APP_NOT_INSTALLED;
             }

        }
    	return status;
    }

    /*
     * Version parsing helpers for isShareAvaliable
     */
    private static int getAppMajorVersion(String versionName) {

        // Returns the number before the first dot, so 5.12.3 gives 5. A name with no dot or a
        // leading dot gives 0, as does a non-numeric prefix or a null name, whose exceptions are
        // logged and swallowed.
        int result = 0;
        try {

            if( versionName.length()>= 1) {
                String subStr = "";
                int index = versionName.indexOf(".");
                if( index > 0 ) {
                    subStr = versionName.substring(0, index);
                    result =  Integer.parseInt(subStr);
                }
            }
        }catch(Exception e) {
            LOG.debug(e.getMessage(), e.getCause());
        }
        return result;
    }
    private static int getAppMinorVersion(String versionName) {

        // Returns the number between the first and second dots, so 5.12.3 gives 12, while 5.2 has
        // no second dot and gives 0. Names shorter than 3 characters, non-numeric parts and null
        // also give 0.
        int result = 0;
        try {

            if( versionName.length()>= 3) {
                String subStr = "";
                int index = versionName.indexOf(".");
                if( index > 0 ) {
                    subStr = versionName.substring(index+1);
                    index = subStr.indexOf(".");
                    if( index > 0) {
                        subStr = subStr.substring(0, index);
                        result =  Integer.parseInt(subStr);
                    }
                }
            }
        }catch(Exception e) {
        	LOG.debug(e.getMessage(), e.getCause());
        }
        return result;
    }
}
