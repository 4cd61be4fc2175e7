/*
 * Tests the audio library. WavFile re-blocks a device's IMA ADPCM blocks into blocks of a chosen
 * sample count behind a 60-byte header, and WavUtils.getInfo reads that header back or reports an
 * error. Further tests cover hex conversion, Mp3File overwriting an existing file and
 * PipeExample's output. adpcmBlock is shared with BleTest as the audio a RecorderDevice sends.
 */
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /** A device's ADPCM block: 4 header bytes, then 252 bytes of two nibbles each (505 samples). */
    public static byte[] adpcmBlock(int seed) {
        // The four header bytes stay zero, and the rest follow i * 31 + seed * 7, so each seed
        // gives different samples.
        byte[] block = new byte[256];
        for (int i = 4; i < block.length; i++) {
            block[i] = (byte) (i * 31 + seed * 7);
        }
        return block;
    }

    /** Nine device blocks written into a WAV of 2041-sample blocks at 8000 Hz, then flushed. */
    private static byte[] wavOfNineBlocks(int channels) {
        WavFile wav = new WavFile(8000, channels, 2041);
        for (int i = 0; i < 9; i++) {
            wav.writeAudio(adpcmBlock(i));
        }
        return wav.getFlushAudio();
    }

    @Test
    public void wavBuiltFromDeviceBlocksReadsBack() {
        byte[] bytes = wavOfNineBlocks(1);
        // 9 blocks of 505 samples re-encode into 2 blocks of 2041 samples, and the flush pads the
        // rest into a third; each block is 4 + 2040 / 2 bytes.
        assertEquals(60 + 3 * 1024, bytes.length);
        Map info = WavUtils.getInfo(bytes);
        assertEquals(1, info.get("channel"));
        assertEquals(8000, info.get("sampleRate"));
        assertEquals(2041, info.get("samplesPerBlock"));
        // Duration is blocks × samplesPerBlock / sampleRate: 3 × 2041 / 8000 ≈ 0.765 s.
        assertEquals(3 * 2041 / 8000f, (float) info.get("duration"), 1e-6);
    }

    private static int intAt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void flushEncodesAllBufferedAudioIntoWholeBlocks() {
        // 512 bytes decode to 2034 bytes of PCM: one 505-sample block at once, and 1024 bytes
        // left that the flush makes a whole block and a padded one
        WavFile wav = new WavFile(8000, 1, 505);
        // Arrays.copyOf pads the 256-byte block with zeros to 512 bytes. Each 505-sample block is
        // 4 + 504 / 2 = 256 bytes, and 2034 PCM bytes hold two blocks of 1010 bytes with 14 bytes
        // left over, giving three blocks.
        wav.writeAudio(Arrays.copyOf(adpcmBlock(1), 512));
        assertEquals(60 + 3 * 256, wav.getFlushAudio().length);
        // 255 bytes decode to 1006 bytes, 4 short of a block
        wav = new WavFile(8000, 1, 505);
        wav.writeAudio(Arrays.copyOf(adpcmBlock(2), 255));
        // 1006 PCM bytes are 503 samples, padded out to one 256-byte block.
        assertEquals(60 + 256, wav.getFlushAudio().length);
        assertEquals(60, wav.getFlushAudio().length); // nothing is left for a later flush
    }

    @Test
    public void stereoWavCountsItsBlocksOnce() {
        byte[] bytes = wavOfNineBlocks(2);
        assertEquals(60 + 3 * 1024, bytes.length);
        // The RIFF size at offset 4 counts the whole file except its first 8 bytes.
        assertEquals(bytes.length - 8, intAt(bytes, 4));
        assertEquals(3 * 2041, intAt(bytes, 48)); // fact: samples per channel
        // The data size is three blocks of 1024 bytes, counted once rather than once per channel.
        assertEquals(3 * 1024, intAt(bytes, 56));
        Map info = WavUtils.getInfo(bytes);
        assertEquals(2, info.get("channel"));
        assertEquals(3 * 2041 / 8000f, (float) info.get("duration"), 1e-6);
    }

    @Test
    public void wavInfoRejectsShortOrForeignInput() {
        // Anything shorter than the 60-byte header gives null, while 60 zero bytes give a map
        // holding an err message.
        assertNull(WavUtils.getInfo(new byte[59]));
        assertEquals("fmt chunk not found!", WavUtils.getInfo(new byte[60]).get("err"));
        byte[] pcm = new WavFile(8000, 1, 2041).getFlushAudio();
        // Offset 20 holds the WAV format tag; setting it to 1 marks plain PCM, which getInfo
        // refuses.
        pcm[20] = 1;
        assertEquals("invalid adpcm header", WavUtils.getInfo(pcm).get("err"));
    }

    @Test
    public void hexRoundTrip() {
        // Spaces and line breaks are skipped, and lowercase hex digits are accepted.
        byte[] bytes = DataUtil.bytesFromHexString("0a ff\r\n10");
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x10}, bytes);
        assertEquals("0AFF10", DataUtil.hexStringFromBytes(bytes));
        // A trailing odd digit is dropped; empty input gives null both ways.
        assertArrayEquals(new byte[]{(byte) 0xAB}, DataUtil.bytesFromHexString("ABC"));
        assertNull(DataUtil.bytesFromHexString(""));
        assertNull(DataUtil.hexStringFromBytes(new byte[0]));
    }

    @Test
    public void mp3FileReplacesAnOldFile() throws Exception {
        File file = File.createTempFile("call", ".mp3");
        Files.write(file.toPath(), new byte[]{9, 9, 9, 9, 9});
        Mp3File mp3 = new Mp3File(file.getPath());
        // The two writes append to each other and replace the file's earlier five bytes.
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
            // The text can arrive after main returns, so the output is polled for up to 500 × 10
            // ms before System.out is restored.
            for (int i = 0; i < 500 && !printed.toString().contains("pipe!"); i++) {
                Thread.sleep(10);
            }
        } finally {
            System.setOut(out);
        }
        assertEquals("Hello world, pipe!", printed.toString());
    }
}
