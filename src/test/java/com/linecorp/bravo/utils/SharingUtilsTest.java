/*
 * Checks the intents that SharingUtils.shareWithAppType starts for each share target, from an
 * activity built by Robolectric. Each test first calls install, imported from the merging
 * activity's test, with a package, an action and a MIME type. It then reads back the started
 * intent, or the message shown when no target fits. The gif and mp4 files are only paths under the
 * external files directory, and only their file Uris are compared.
 */
package com.linecorp.bravo.utils;

import static com.linecorp.bravo.activity.merge.AnimationStickerMergingActivityTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SharingUtilsTest {
    private Activity activity;
    private File gif;
    private File mp4;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gif = new File(activity.getExternalFilesDir(null), "sticker.gif");
        mp4 = new File(activity.getExternalFilesDir(null), "sticker.mp4");
    }

    @Test
    public void twitterAndKakaoTalkGetTheGifAsAnImage() throws Exception {
        install("com.twitter.android", Intent.ACTION_SEND, null, "image/*");
        SharingUtils.shareWithAppType(activity, gif.getPath(), SharingUtils.ShareAppType.TWITTER, null, "share");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.twitter.android", intent.getPackage());
        assertEquals("image/*", intent.getType());
        assertEquals(Uri.fromFile(gif), intent.getParcelableExtra(Intent.EXTRA_STREAM));

        // No app is installed for KakaoTalk, so sharing to it starts nothing.
        SharingUtils.shareWithAppType(activity, gif.getPath(), SharingUtils.ShareAppType.KAKAOTALK, null, "share");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void twitterThatTakesNoImageGetsNoStartAndSharingGoesOn() throws Exception {
        install("com.twitter.android", Intent.ACTION_SEND, null, "video/mp4");
        // as on a device: a start that no activity takes throws
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, an unresolved start here would throw; the call must return
        // normally and record no start.
        SharingUtils.shareWithAppType(activity, gif.getPath(), SharingUtils.ShareAppType.TWITTER, null, "share");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lineGetsAVideoWithNoMediaStoreRowByItsFile() throws Exception {
        install(SharingUtils.LINE, Intent.ACTION_SEND, null, "video/mp4");
        // This mp4 has no MediaStore row, so LINE gets the file Uri as the intent data, together
        // with the video type.
        SharingUtils.shareWithAppType(activity, mp4.getPath(), SharingUtils.ShareAppType.LINE, null, "share");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SharingUtils.LINE, intent.getPackage());
        assertEquals(Uri.fromFile(mp4), intent.getData());
        assertEquals("video/mp4", intent.getType());
    }

    @Test
    public void messengerGetsTheGifThroughTheMessengerShare() throws Exception {
        install("com.facebook.orca", Intent.ACTION_SEND, null, "image/gif");
        SharingUtils.shareWithAppType(activity, gif.getPath(), SharingUtils.ShareAppType.FACEBOOK_MESSENGER, null, "share");
        // Messenger is started for a result, so REQUEST_CODE_SHARE_TO_MESSENGER comes back with
        // the intent, which carries image/gif and the gif as EXTRA_STREAM.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SharingUtils.REQUEST_CODE_SHARE_TO_MESSENGER, started.requestCode);
        assertEquals("com.facebook.orca", started.intent.getPackage());
        assertEquals("image/gif", started.intent.getType());
        assertEquals(Uri.fromFile(gif), started.intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void messageGoesToTheSmsAppOrSaysItCannot() throws Exception {
        // With no SMS app resolvable, the share shows alert_does_not_support_Message in the view
        // sb__text instead of starting anything.
        SharingUtils.shareWithAppType(activity, mp4.getPath(), SharingUtils.ShareAppType.MESSAGE, null, "share");
        assertEquals(activity.getString(R.string.alert_does_not_support_Message),
                ((TextView) activity.findViewById(R.id.sb__text)).getText().toString());

        install("org.example.sms", Intent.ACTION_SEND, null, "video/mp4");
        // Besides taking an ACTION_SEND of video/mp4, the package now answers ACTION_VIEW on the
        // smsto scheme, and the share then goes to it with the file Uri as data.
        IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW);
        sms.addDataScheme("smsto");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("org.example.sms", "org.example.sms.Share"), sms);
        SharingUtils.shareWithAppType(activity, mp4.getPath(), SharingUtils.ShareAppType.MESSAGE, null, "share");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.sms", intent.getPackage());
        assertEquals(Uri.fromFile(mp4), intent.getData());
        assertEquals("video/mp4", intent.getType());
    }
}
