package com.valrenix.lsccqa;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import retrofit2.Retrofit;

/**
 * The launcher activity: sets up the app-wide objects, then starts the Capacitor bridge with the
 * app's plugin.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LSApp.setDevices(new BLEDevices(this));
        LSApp.uploader = new Uploader(this);
        LSApp.apis = new Retrofit.Builder()
                .baseUrl(getString(R.string.apis_base_url))
                .build()
                .create(Apis.class);
        LSApp.uploader.load(this);
        LSApp.uploader.pipe();
        registerPlugin(LSPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
