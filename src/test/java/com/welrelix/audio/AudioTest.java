package com.welrelix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welrelix.audio.mp3.Mp3File;
import com.welrelix.audio.wav.DataUtil;
import com.welrelix.audio.wav.PipeExample;
import com.welrelix.audio.wav.WavFile;
import com.welrelix.audio.wav.WavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /** A device's ADPCM block: 4 header bytes, then 252 bytes of two nibbles each (505 samples). */
    public static byte[] adpcmBlock(int seed) {
        byte[] block = new byte[256];
        for (int i = 4; i < block.length; i++) {
            block[i] = (byte) (i * 31 + seed * 7);
        }
        return block;
    }

    @Test
    public void wavBuiltFromDeviceBlocksReadsBack() {
        WavFile wav = new WavFile(8000, 1, 2041);
        for (int i = 0; i < 9; i++) {
            wav.writeAudio(adpcmBlock(i));
        }
        byte[] bytes = wav.getFlushAudio();
        // 9 blocks of 505 samples re-encode into 2 blocks of 2041 samples, and the flush pads the
        // rest into a third; each block is 4 + 2040 / 2 bytes.
        assertEquals(60 + 3 * 1024, bytes.length);
        Map info = WavUtils.getInfo(bytes);
        assertEquals(1, info.get("channel"));
        assertEquals(8000, info.get("sampleRate"));
        assertEquals(2041, info.get("samplesPerBlock"));
        assertEquals(3 * 2041 / 8000f, (float) info.get("duration"), 1e-6);
    }

    @Test
    public void wavInfoRejectsShortOrForeignInput() {
        assertNull(WavUtils.getInfo(new byte[59]));
        assertEquals("fmt chunk not found!", WavUtils.getInfo(new byte[60]).get("err"));
        byte[] pcm = new WavFile(8000, 1, 2041).getFlushAudio();
        pcm[20] = 1;
        assertEquals("invalid adpcm header", WavUtils.getInfo(pcm).get("err"));
    }

    @Test
    public void hexRoundTrip() {
        byte[] bytes = DataUtil.bytesFromHexString("0a ff\r\n10");
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x10}, bytes);
        assertEquals("0AFF10", DataUtil.hexStringFromBytes(bytes));
        assertArrayEquals(new byte[]{(byte) 0xAB}, DataUtil.bytesFromHexString("ABC"));
        assertNull(DataUtil.bytesFromHexString(""));
        assertNull(DataUtil.hexStringFromBytes(new byte[0]));
    }

    @Test
    public void mp3FileReplacesAnOldFile() throws Exception {
        File file = File.createTempFile("call", ".mp3");
        Files.write(file.toPath(), new byte[]{9, 9, 9, 9, 9});
        Mp3File mp3 = new Mp3File(file.getPath());
        mp3.write(new byte[]{1, 2});
        mp3.write(new byte[]{3});
        mp3.close();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pipeExamplePrintsWhatItPipes() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            PipeExample.main(new String[0]);
            for (int i = 0; i < 500 && !printed.toString().contains("pipe!"); i++) {
                Thread.sleep(10);
            }
        } finally {
            System.setOut(out);
        }
        assertEquals("Hello world, pipe!", printed.toString());
    }
}
