package com.valrenix.lsccqa;

import android.net.Uri;

import com.valrenix.lsccqa.stubs.UploadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a phone would, under Robolectric: the upload server's stand-in runs on this
 * machine at the base-URL setting's port, the launcher activity is set up, and the app's log is
 * printed while its upload loop runs for a minute of its clock. Not part of the test run:
 * mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        UploadServer server = new UploadServer(
                Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.apis_base_url)).getPort());
        try {
            Page.start();
            for (int second = 0; second < 60; second++) {
                Page.idle(1000);
            }
        } finally {
            server.stop();
        }
    }
}
