/*
 * Splash screen that starts ServiceManager and waits for its broadcast. It registers a
 * ServiceReceiver for the "BroadcastServiceManager" action and then starts the service. Any such
 * broadcast closes this screen and opens MainActivity, and the receiver is unregistered in
 * onDestroy.
 */
package com.obvirel.be2share.fileshare.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.be2lab_file.abstracts.AFragmentActivity;
import com.obvirel.be2share.platform.ServiceManager.ServiceManager;
import com.obvirel.be2share.platform.ServiceManager.ServiceReceiver;

public class IntroActivity extends AFragmentActivity implements ServiceReceiver.OnServiceReceiverListener {
    private ServiceReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        receiver = new ServiceReceiver(this);
        IntentFilter intent = new IntentFilter("BroadcastServiceManager");
        // Registering before startService means a broadcast sent right after the service starts is
        // not missed.
        registerReceiver(receiver, intent);

        Intent service = new Intent(this, ServiceManager.class);
        startService(service);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    public void startMain(){
        // Finishing first keeps the intro screen out of the back stack.
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        startMain();
    }

    @Override
    public int getMainContainer() {
        return R.id.mainContainer;
    }
}
