/*
 * Robolectric tests of what the main screen holds on to and how it leaves, each starting through
 * AppTest.start. While the screen is open, the app keeps one notification and a held wake lock;
 * finishing the screen, or the crash handler, releases both. The tests also cover the advice
 * dialog's do-not-show-again flag across restarts, the prompt shown when Wi-Fi is off, and the
 * restart broadcast. That broadcast opens MainActivity while the service instance exists and
 * IntroActivity once the instance is gone.
 */
package com.obvirel.be2share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.obvirel.be2share.fileshare.app.ConfigData;
import com.obvirel.be2share.fileshare.app.IntroActivity;
import com.obvirel.be2share.fileshare.app.MainActivity;
import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.fileshare.app.popup.Advice;
import com.obvirel.be2share.fileshare.app.popup.PopupDialog;
import com.obvirel.be2share.platform.ServiceManager.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {
    /**
     * The application context, used to reach system services and string resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The notification and the wake lock are checked right after finish(), with no looper idle, so
     * both are released during finish itself.
     */
    @Test
    public void mainScreenHoldsNotificationAndLockUntilFinish() {
        start();
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        main.finish();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        assertFalse(lock.isHeld());
    }

    /**
     * ibtnRepeat sets the do-not-show flag and btnConfirm closes the dialog. After a restart, no
     * Advice fragment is added.
     */
    @Test
    public void adviceDoNotShowAgainIsKept() {
        start();
        Advice advice = (Advice) fragment(Advice.class.getName());
        click(advice, R.id.ibtnRepeat);
        click(advice, R.id.btnConfirm);
        assertFalse(ConfigData.isVisibleAdvice());
        main.finish();
        start();
        assertNull(fragment(Advice.class.getName()));
    }

    /**
     * With Wi-Fi off at start, the prompt shows wifi_info. The center button turns Wi-Fi on and
     * lets the Advice dialog follow. In the second round, the left button finishes the activity
     * instead.
     */
    @Test
    public void wifiOffPromptEnablesOrExits() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        start();
        PopupDialog prompt = (PopupDialog) fragment(PopupDialog.class.getName());
        assertEquals(app.getString(R.string.wifi_info), text(prompt.getView(), R.id.tvContent));
        click(prompt, R.id.btnCenter);
        assertTrue(wifi.isWifiEnabled());
        assertNotNull(fragment(Advice.class.getName()));

        main.finish();
        wifi.setWifiEnabled(false);
        start();
        click(fragment(PopupDialog.class.getName()), R.id.btnLeft);
        assertTrue(main.isFinishing());
    }

    @Test
    public void crashHandlerDisconnectsAndReleasesTheLock() {
        start();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        ServiceManager service = ServiceManager.getInstance();
        try {
            // Calls the app's default handler directly. It releases the lock, clears the
            // notifications and stops the service with stopSelf.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        } catch (NullPointerException noEarlierHandler) {
            // Robolectric installs no default handler for the app's to hand on to.
        }
        assertFalse(lock.isHeld());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * While a ServiceManager instance exists, the restart broadcast starts MainActivity; after
     * onDestroy clears the instance, the same broadcast starts IntroActivity.
     */
    @Test
    public void restartBroadcastReopensTheApp() {
        start();
        app.sendBroadcast(new Intent("android.intent.action.FILESHARE_RESTART"));
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        main.finish();
        // onDestroy is called by hand so that getInstance returns null before the second
        // broadcast.
        ServiceManager.getInstance().onDestroy();
        assertNull(ServiceManager.getInstance());
        app.sendBroadcast(new Intent("android.intent.action.FILESHARE_RESTART"));
        ShadowLooper.idleMainLooper();
        assertEquals(IntroActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
