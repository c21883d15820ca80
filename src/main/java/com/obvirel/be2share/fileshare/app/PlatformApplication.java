/*
 * Application subclass that runs before any activity. It publishes itself in the static mApp used
 * by ConfigData, reads the Wi-Fi MAC address once, installs a crash handler and makes sure the
 * storage folders exist. The crash handler cancels the notification, disconnects and destroys the
 * service and releases the wake lock, then passes the exception to the handler that was installed
 * before it.
 */
package com.obvirel.be2share.fileshare.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import com.be2lab_file.utils.PushWakeLock;
import com.obvirel.be2share.platform.ServiceManager.ServiceManager;

import java.io.File;

public class PlatformApplication extends Application {
    public static PlatformApplication mApp;

    private final String tag = PlatformApplication.class.getSimpleName();
    private static String macAddr;
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
    /**
     * These paths are computed once from the external storage root, when the class is first
     * loaded.
     */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String DEFAULT_PATH = Environment.getExternalStorageDirectory()+"/be2Share/fileshare";
    public static final String MUSIC_PATH = Environment.getExternalStorageDirectory()+"/Music";
    public static final String DCIM_PATH = Environment.getExternalStorageDirectory()+"/DCIM";
    public static final String MOVIE_PATH = Environment.getExternalStorageDirectory()+"/Movies";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(tag, "============== onCreate");
        mApp = this;

        macAddr = GetMacAddress();
        // The previous default handler is kept so uncaughtException can pass the crash on after
        // cleanup.
        mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerApplication());

        initFolder();
    }

    private void initFolder(){
        File defaultDir = new File(DEFAULT_PATH);
        // mkdirs also creates the be2Share parent, where received files go.
        if(!defaultDir.exists()) defaultDir.mkdirs();

        // These folders sit directly under the storage root, so mkdir, which creates one level, is
        // enough.
        File musicDir = new File(MUSIC_PATH);
        if(!musicDir.exists()) musicDir.mkdir();

        File dcimDir = new File(DCIM_PATH);
        if(!dcimDir.exists()) dcimDir.mkdir();

        File movieDir = new File(MOVIE_PATH);
        if(!movieDir.exists()) movieDir.mkdir();
    }

    class UncaughtExceptionHandlerApplication implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.getStackTrace();

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The tag and id match MainActivity's notification, so the ongoing notification does
            // not outlive the crashed process.
            manager.cancel("FileBeam", 0x0);

            ServiceManager.getInstance().disconnect(null);
            ServiceManager.getInstance().destroyService();

            PushWakeLock.releaseCpuLock();
            // Chaining last makes the cleanup run before the prior handler takes over.
            mUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }

    public static String getMacAddr() {
        // Holds the value read in onCreate, or null before onCreate has run.
        return macAddr;
    }

    private String GetMacAddress() {
        WifiManager mngr = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiInfo wifi = mngr.getConnectionInfo();
        return wifi.getMacAddress();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i(tag, "============== onTerminate");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(tag, "============== onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i(tag, "============== onTrimMemory "+level);
    }
}
