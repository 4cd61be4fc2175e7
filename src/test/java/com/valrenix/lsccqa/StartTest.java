/*
 * Checks that a cold start answers the page and queues a call file already on disk, with the
 * upload's id, aid and dialled number all taken from the file name.
 */
package com.valrenix.lsccqa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class StartTest {
    @Test
    public void startsAndAnswersThePage() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Written before Page.start so that the uploader's load at start-up finds it; three bytes
        // are enough for it to be queued.
        Files.write(new File(dir, "7_1000_2000_13800000000_0_abc.upload.wav").toPath(), new byte[]{1, 2, 3});
        Page.start();
        JSObject connected = Page.call("isConnect");
        assertTrue(connected.getBoolean("success"));
        assertFalse(connected.getJSObject("data").getBoolean("value"));
        JSONArray uploads = Page.call("getUploads").getJSObject("data").getJSONArray("uploads");
        assertEquals(1, uploads.length());
        assertEquals("abc", uploads.getJSONObject(0).getString("id"));
        // The leading 7 of the name is read back as the aid, and abc, the part before .upload.wav,
        // as the id.
        assertEquals(7, uploads.getJSONObject(0).getLong("aid"));
        assertEquals("13800000000", uploads.getJSONObject(0).getString("no"));
    }
}
