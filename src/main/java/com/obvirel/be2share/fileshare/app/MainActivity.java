/*
 * Main screen that hosts the FileView fragment and ties the running ServiceManager to this
 * activity's lifetime. onCreate goes on only if the ServiceManager singleton exists; otherwise it
 * restarts through IntroActivity. On a first start it adds the fragment under the tag "main",
 * checks Wi-Fi and asks the service whether an update exists. On a recreated activity it reuses
 * the existing fragment. While the screen lives it keeps an ongoing notification and a CPU wake
 * lock, and finish() releases the ad, the service, the notification and the wake lock together.
 */
package com.obvirel.be2share.fileshare.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.be2lab_file.abstracts.AFragmentActivity;
import com.be2lab_file.utils.PushWakeLock;
import com.obvirel.be2share.fileshare.app.file_share.FileView;
import com.obvirel.be2share.fileshare.app.popup.ADialog;
import com.obvirel.be2share.fileshare.app.popup.Advice;
import com.obvirel.be2share.fileshare.app.popup.PopupDialog;
import com.obvirel.be2share.platform.ServiceManager.ServiceManager;
import com.obvirel.be2share.platform.ServiceManager.listeners.VersionUpdateListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

public class MainActivity extends AFragmentActivity {
    private FileView fileView;
    private NotificationCompat.Builder builder = null;
    private NotificationManager manager;
    private AdView adView;
    private Advice dialogAdvice;
    private LinearLayout adLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_menu);

        // These flags let the window show over the lock screen, turn the screen on and dismiss a
        // non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        if (ServiceManager.getInstance()!=null) {
            // Ads are added only when debugMode is off; otherwise adView stays null, which
            // finish() checks for.
            if(!ConfigData.debugMode){
                adLayout = (LinearLayout) findViewById(R.id.adLayout);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                adView = new AdView(this, AdSize.BANNER, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adLayout.addView(adView, lp);
                adView.loadAd(new AdRequest());
            }

            // After a configuration change or restore, the fragment manager may already hold
            // "main". Reusing it avoids stacking a second FileView, and the Wi-Fi check and update
            // query then run only on first creation.
            Fragment frm = findFragmentByTag("main");
            if (frm == null) {
                Log.i(tag, "--> Main 에서 처음 실행 fileView");
                fileView = new FileView();
                addView(fileView, "main");

                checkWifi();
                ServiceManager.getInstance().checkVersionUpdated(new VersionUpdateListener() {
                    @Override
                    public void onUpdate(boolean isUpdate) {
                        // The update dialog is shown only when the service reports true.
                        if(isUpdate)
                            updateCheck();
                    }
                });

            }else{
                Log.i(tag, "--> Main 에서 중복 실행 fileView");
                fileView = (FileView) frm;
            }

            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new NotificationCompat.Builder(MainActivity.this);

            // The wake lock taken here is released in finish().
            PushWakeLock.acquireCpuWakeLock(this);
        }
        else {
            // service not running yet: restart through the intro screen
            finish();
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every onStart, but because the same tag and id are reused, the notification
        // is replaced rather than duplicated.
        showNotification();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        if(adView != null)
            adView.destroy();
        if (ServiceManager.getInstance()!=null)
            ServiceManager.getInstance().destroyService();

        if (manager!=null)
            manager.cancel("FileBeam", 0x0);

        PushWakeLock.releaseCpuLock();
        super.finish();
    }

    private void showNotification() {
        // Tapping the notification sends a broadcast with the FILESHARE_RESTART action instead of
        // opening an activity directly.
        Intent intent = new Intent("android.intent.action.FILESHARE_RESTART");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, intent, 0);

        builder.setContentTitle("FileBeam")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true);

        manager.notify("FileBeam", 0x0, builder.build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public int getMainContainer() {
        return R.id.mainContainer;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(tag, "onConfigurationChanged");
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Log.d(tag, "가로화면");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                Log.d(tag, "세로화면");
                break;
            default:
                Log.d(tag, "무슨화면?? " + newConfig.orientation);
                break;
        }
    }

    public void checkWifi(){
        // The advice dialog is created once and reused, since checkWifi runs again from
        // onActivityResult.
        if(dialogAdvice == null){
            dialogAdvice = new Advice(MainActivity.this);
        }
        final WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        // The prompt appears only when Wi-Fi is off and the API level is above
        // ICE_CREAM_SANDWICH_MR1 (15). For example, Wi-Fi off on API 16 shows the prompt, while
        // Wi-Fi off on API 15 goes straight to the advice dialog, if it is enabled.
        if(!wifi.isWifiEnabled() && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            final PopupDialog dialog = new PopupDialog(this);
            dialog.setContentText(PopupDialog.TYPE.WIFI_DIRECT, getString(R.string.wifi_info));
            dialog.showDialog();
            dialog.setOnDialogListener(new ADialog.OnDialogListener() {
                @Override
                public void onDialogPositive() {
                    dialog.dismiss();
                    // Accepting turns Wi-Fi on and then may show advice; declining closes the
                    // screen through finish().
                    wifi.setWifiEnabled(true);
                    if(ConfigData.isVisibleAdvice()){
                        dialogAdvice.showDialog();
                    }
                }

                @Override
                public void onDialogNegative() {
                    finish();
                }

                @Override
                public void onDialogCancel() {

                }
            });
        }else{
            if(ConfigData.isVisibleAdvice()){
                dialogAdvice.showDialog();
            }
        }
    }

    public void updateCheck(){
        final PopupDialog dialog = new PopupDialog(this);
        dialog.setContentText(PopupDialog.TYPE.WIFI_DIRECT, getString(R.string.update_info));
        dialog.setButtonText(getString(R.string.update_now), getString(R.string.update_after));
        dialog.showDialog();

        dialog.setOnDialogListener(new ADialog.OnDialogListener() {
            @Override
            public void onDialogPositive() {
                dialog.dismiss();
                Uri uri = Uri.parse("market://details?id=com.obvirel.be2share.fileshare.app");
                Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(mIntent);
            }

            @Override
            public void onDialogNegative() {
                dialog.dismiss();
            }

            @Override
            public void onDialogCancel() {

            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returned result reruns the Wi-Fi check, whatever the codes, so the prompt comes
        // back while Wi-Fi is still off.
        checkWifi();
    }
}
