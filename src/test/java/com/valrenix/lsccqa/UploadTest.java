/*
 * Runs the uploader against a local UploadServer. Each test writes call files into the external
 * files directory as an earlier run would, starts the app, sets the session through the plugin,
 * and then watches the uploading and uploaded events and which files remain. A file is sent only
 * while a token is set and its aid matches the session's. A sent file is deleted; a refused one
 * stays queued and is tried again.
 */
package com.valrenix.lsccqa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.valrenix.lsccqa.stubs.UploadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class UploadTest {
    /**
     * Read as aid, beginMs, a second number, the dialled number, clueID and id; the server's
     * record of OURS confirms clueID 5, the number and beginMs 1000.
     */
    private static final String OURS = "7_1000_2000_13800000000_5_ours.upload.wav";
    private static final String OTHERS = "8_1000_2000_13900000000_5_others.upload.wav";
    private final byte[] wav = {'R', 'I', 'F', 'F', 1, 2, 3};
    private UploadServer server;
    private File dir;

    @Before
    public void startServer() throws Exception {
        // Listens on the port of the configured base URL, so the app's Retrofit client reaches it
        // with no change.
        server = new UploadServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.apis_base_url)).getPort());
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** Call files left by an earlier run, then the app's start. */
    private void start(String... files) throws Exception {
        for (String file : files) {
            Files.write(new File(dir, file).toPath(), wav);
        }
        Page.start();
        Page.listen("uploading", "uploaded");
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void session(long aid, String hatp) {
        Page.call("setSession", new JSObject().put("aid", aid).put("hatp", hatp));
    }

    private static String uploads() {
        return Page.call("getUploads").toString();
    }

    @Test
    public void uploadsAQueuedCall() throws Exception {
        start(OURS);
        assertTrue(uploads().contains("ours"));
        session(7, "HATP token");
        assertEquals("ours", Page.event("uploading").getString("id"));
        JSObject uploaded = Page.event("uploaded");
        assertEquals("ours", uploaded.getString("id"));
        // An empty error string marks success.
        assertEquals("", uploaded.getString("error"));
        UploadServer.Upload upload = server.uploads().get(OURS);
        assertArrayEquals(wav, upload.body);
        assertEquals("5", upload.clueID);
        assertEquals("13800000000", upload.no);
        assertEquals(1000, upload.beginMs);
        assertFalse(new File(dir, OURS).exists());
        assertFalse(uploads().contains("ours"));
    }

    @Test
    public void sendsNothingWithoutATokenNorForAnotherAid() throws Exception {
        start(OURS, OTHERS);
        // The aid is set with no hatp; three 10 s looper passes send nothing, so without a token
        // no upload is made.
        Page.call("setSession", new JSObject().put("aid", 7));
        for (int pass = 0; pass < 3; pass++) {
            Page.idle(10000);
        }
        assertTrue(server.uploads().isEmpty());
        assertTrue(new File(dir, OURS).exists());

        session(7, "HATP token");
        // Events are drained until aid 8's file has been handled; it is reported but neither sent
        // nor deleted.
        while (!Page.event("uploaded").getString("id").equals("others")) {
            Page.idle(50);
        }
        assertFalse(server.uploads().containsKey(OTHERS));
        assertTrue(new File(dir, OTHERS).exists());
        assertTrue(uploads().contains("others"));
    }

    @Test
    public void refusedUploadIsKeptAndTriedAgain() throws Exception {
        start(OURS);
        // An empty token draws a 401, which is reported as the error text, and the file stays
        // queued.
        session(7, "HATP ");
        JSObject refused = Page.event("uploaded");
        assertEquals("401", refused.getString("error"));
        assertTrue(new File(dir, OURS).exists());
        assertTrue(uploads().contains("ours"));

        // A good token set later lets the retry succeed without a restart.
        session(7, "HATP token");
        Page.until(() -> server.uploads().containsKey(OURS));
        assertFalse(new File(dir, OURS).exists());
    }
}
