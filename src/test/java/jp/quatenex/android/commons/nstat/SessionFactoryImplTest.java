/*
 * Checks, with Robolectric's shadow clock, that SessionFactoryImpl returns the same Session across
 * 29-minute gaps between calls and a new Session, with the same userId, after a 31-minute gap.
 */
package jp.quatenex.android.commons.nstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionFactoryImplTest {

    @Test
    public void sessionLastsWhileUsedAndIsRenewedAfterThirtyIdleMinutes() {
        // The third constructor argument comes back as renewed.appIdForUserAgent at the end.
        SessionFactoryImpl factory = new SessionFactoryImpl(RuntimeEnvironment.getApplication(), "app", "app-ua", 1);
        Session first = factory.getSession();

        ShadowSystemClock.advanceBy(29, TimeUnit.MINUTES);
        assertSame(first, factory.getSession());
        // After this step the first call is 58 minutes old and the session is still kept, so the
        // test needs idle time counted from the last getSession call, not from when the session
        // was created.
        ShadowSystemClock.advanceBy(29, TimeUnit.MINUTES);
        assertSame(first, factory.getSession());

        // A 31-minute gap with no call goes past the idle limit, so the next call must build a new
        // session.
        ShadowSystemClock.advanceBy(31, TimeUnit.MINUTES);
        Session renewed = factory.getSession();
        assertNotSame(first, renewed);
        // the user id is kept between sessions
        assertEquals(first.userId, renewed.userId);
        assertEquals("app-ua", renewed.appIdForUserAgent);
    }
}
