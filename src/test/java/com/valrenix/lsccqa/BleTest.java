/*
 * Drives the plugin end to end under Robolectric. Each test starts the launcher activity through
 * Page, subscribes to the connection and dial events, plays a RecorderDevice on the Bluetooth
 * shadows, and checks the answers and events the page gets. Answers and events are matched by
 * callbackId and removed from Page's queue as they are read, so each event() call takes the oldest
 * unread event of that name.
 */
package com.valrenix.lsccqa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.valrenix.lsccqa.stubs.RecorderDevice;
import com.welrelix.audio.AudioTest;
import com.welrelix.audio.wav.WavUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class BleTest {
    /**
     * Has both a name and a MAC, so connect can match it by either; one test connects both ways.
     */
    private final RecorderDevice recorder = new RecorderDevice("BT-0042", "AA:BB:CC:DD:EE:42");

    @Before
    public void start() throws Exception {
        Page.start();
        // event() can only match the names registered here; any other name looks up a null
        // callbackId and fails after 40 s.
        Page.listen("connected", "connect-notfound", "disconnected", "dialing", "dial-end");
    }

    private static JSObject targets(String... targets) throws Exception {
        return new JSObject().put("targets", new JSArray(targets));
    }

    private static boolean value(String method) throws Exception {
        return Page.call(method).getJSObject("data").getBoolean("value");
    }

    /**
     * The advertisement is queued before connect so that the scan connect starts can find the
     * recorder.
     */
    private void connect(String target) throws Exception {
        recorder.advertise();
        assertTrue(Page.call("connect", targets(target)).getBoolean("success"));
        JSObject connected = Page.event("connected");
        assertEquals(recorder.name, connected.getString("name"));
        assertEquals(recorder.mac, connected.getString("mac"));
        assertTrue(value("isConnect"));
    }

    /** Waits until the app listens to the recorder's instructions, then starts a call. */
    private String startCall() throws Exception {
        // the app logs when it listens to the device's instructions
        Page.until(() -> ShadowLog.getLogsForTag("设备监听").stream().anyMatch(log -> log.msg.startsWith("开始监听音频指令")));
        Page.idle(50);
        recorder.startCall();
        // This id names the call: dial-end carries the same id, and the queued file's name ends
        // with it.
        return Page.event("dialing").getString("id");
    }

    private static String error(JSObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSObject("error").getString("code");
    }

    @Test
    public void scanReachesTheCallerUntilStopped() throws Exception {
        recorder.advertise();
        // scan keeps its call alive, so post and answer read its first result while the scan goes
        // on running until stopScan.
        JSObject found = Page.answer(Page.post("scan", new JSObject()));
        assertEquals(recorder.name, found.getJSObject("data").getString("name"));
        assertEquals(recorder.mac, found.getJSObject("data").getString("mac"));
        assertTrue(value("isScanning"));
        assertTrue(Page.call("stopScan").getBoolean("success"));
        assertFalse(value("isScanning"));
    }

    @Test
    public void connectsByNameOrMacAndDisconnects() throws Exception {
        connect("BT-0042");
        assertEquals("ErrorDeviceConnected", error(Page.call("scan")));
        assertEquals(recorder.mac, Page.call("getDevice").getJSObject("data").getString("mac"));
        String id = startCall();
        assertTrue(Page.call("disconnect").getBoolean("success"));
        assertEquals(recorder.mac, Page.event("disconnected").getString("mac"));
        assertEquals(id, Page.event("dial-end").getString("id"));
        assertFalse(value("isConnect"));
        // Reconnecting with the lowercased MAC checks that a MAC target matches regardless of
        // case.
        connect(recorder.mac.toLowerCase());
    }

    @Test
    public void connectPassesOverADeviceWithNoName() throws Exception {
        RecorderDevice nameless = new RecorderDevice(null, "AA:BB:CC:DD:EE:01");
        assertTrue(Page.call("connect", targets(recorder.name)).getBoolean("success"));
        // The nameless device keeps advertising until connect's scan is running; only then does
        // the named recorder advertise, so a connection proves the nameless result was passed
        // over.
        Page.until(nameless::advertiseAgain);
        recorder.advertiseAgain();
        assertEquals(recorder.mac, Page.event("connected").getString("mac"));
    }

    @Test
    public void connectFindsNoMatchingDevice() throws Exception {
        assertEquals("ErrorInvalidMac", error(Page.call("connect", targets())));
        // another recorder in range keeps advertising while the 15 s scan runs
        recorder.keepAdvertising();
        assertTrue(Page.call("connect", targets("BT-0043")).getBoolean("success"));
        // A target with no match is still accepted; connect-notfound arrives once the scan ends
        // without finding it.
        Page.event("connect-notfound");
        assertFalse(value("isConnect"));
    }

    @Test
    public void bondedTargetsConnectNow() throws Exception {
        recorder.advertise();
        LSApp.getDevices().autoConnectBonded(null); // no targets yet: nothing to connect
        // With connectNow true, setBondedTargets connects at once to the advertised recorder whose
        // MAC was given.
        Page.call("setBondedTargets", targets(recorder.mac).put("connectNow", true));
        assertEquals(recorder.name, Page.event("connected").getString("name"));
    }

    @Test
    public void droppedLinkDisconnects() throws Exception {
        connect("BT-0042");
        String id = startCall();
        recorder.sendAudio(AudioTest.adpcmBlock(0));
        // The link drops from the device side rather than through disconnect, and the call must
        // still be ended and sealed.
        recorder.dropLink();
        // the call that ran is sealed and queued
        assertEquals(id, Page.event("dial-end").getString("id"));
        assertEquals(recorder.name, Page.event("disconnected").getString("name"));
        assertFalse(value("isConnect"));
        Page.until(() -> Page.call("getUploads").toString().contains(id));
    }

    @Test
    public void recordsACallIntoAQueuedWav() throws Exception {
        // Sets aid 42 with no token, which is why the file name checked below starts with 42_.
        Page.call("setSession", new JSObject().put("aid", 42));
        connect("BT-0042");
        String id = startCall();
        assertTrue(value("isDialing"));
        recorder.dial("13800000000");
        // Sent before any whole block; the WAV checked below still holds three blocks, the count
        // that nine whole blocks give in AudioTest.
        recorder.sendAudio(new byte[]{'R', 'I', 'F', 'F', 0x11, 0x22, 0x33, 0x44}); // a short chunk
        for (int i = 0; i < 9; i++) {
            recorder.sendAudio(AudioTest.adpcmBlock(i));
        }
        recorder.stopCall();
        JSObject end = Page.event("dial-end");
        assertEquals(id, end.getString("id"));
        assertEquals("13800000000", end.getString("no"));
        assertEquals(1, end.getInt("channels"));
        assertEquals(8000, end.getInt("sampleRate"));
        assertEquals(2041, end.getInt("samplesPerBlock"));
        assertFalse(end.getString("begin").isEmpty() || end.getString("end").isEmpty());
        String filename = end.getString("filename");
        // The name is aid, beginMs, a second number, the dialled number, clueID 0 and the call id;
        // UploadTest reads names of this form back into aid, no and clueID.
        assertTrue(filename, filename.matches("42_" + end.getLong("beginMs") + "_\\d+_13800000000_0_" + id + "\\.upload\\.wav"));
        assertFalse(value("isDialing"));

        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), filename);
        Page.until(file::exists);
        Map info = WavUtils.getInfo(Files.readAllBytes(file.toPath()));
        assertEquals(8000, info.get("sampleRate"));
        assertEquals(1, info.get("channel"));
        // Three blocks of 2041 samples at 8000 Hz: 6123 / 8000 ≈ 0.765 s.
        assertEquals(3 * 2041 / 8000f, (float) info.get("duration"), 1e-6);
        Page.until(() -> Page.call("getUploads").toString().contains(id));
    }
}
