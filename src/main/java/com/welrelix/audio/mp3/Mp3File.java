/*
 * Writes MP3 bytes to a file that is created anew for each instance. With framing off, writes go
 * straight to the file. With framing on, incoming bytes collect in a buffer and each write passes
 * on at most one chunk of 1 to 4 blocks of 576 bytes, picking the next chunk's size at random.
 * Every method synchronizes on the instance, and close writes out whatever the buffer still holds.
 */
package com.welrelix.audio.mp3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3File {

    private FileOutputStream output;
    private String path;
    private File file;
    /**
     * Set only by the private constructor; the public one passes false.
     */
    private boolean framed;
    /**
     * Size in bytes of the next chunk to cut is multiplier times frameSize, so 576 at first.
     */
    private FrameInfo frame = new FrameInfo(1, 576);
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private class FrameInfo {
        private int multiplier;
        private int frameSize;

        private FrameInfo(int multiplier, int frameSize) {
            this.multiplier = multiplier;
            this.frameSize = frameSize;
        }
    }


    /**
     * Any existing file at the path is deleted first, so each instance starts from an empty file.
     * An IOException, such as a missing folder, reaches the caller.
     */
    private Mp3File(String path, boolean framed) throws IOException {
        this.path = path;
        this.file = new File(this.path);
        this.framed = framed;
        if(file.exists()) {
            file.delete();
        }
        file.createNewFile();
        this.output = new FileOutputStream(this.file);
    }

    public Mp3File(String path) throws IOException {
        this(path, false);
    }

    /**
     * The finally block closes the stream even when the last write or flush throws.
     */
    public synchronized void close() throws IOException {
        try {
            if(buffer.size()>0) {
                output.write(buffer.toByteArray());
            }
            output.flush();
        } finally {
            output.close();
        }
    }

    public synchronized void write(byte[] mp3AudioBytes) throws IOException {
        if (framed) {
            // This is empty while less than one chunk is buffered, and writing an empty array adds
            // nothing to the file.
            byte[] frameAudio = framed(mp3AudioBytes);
            output.write(frameAudio);
        } else {
            output.write(mp3AudioBytes);
        }
    }

    private synchronized byte[] framed(byte[] mp3AudioBytes) {
        if (this.buffer == null) {
            return new byte[]{};
        }
        try {
            this.buffer.write(mp3AudioBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // For example, with a 576-byte chunk and 1000 bytes buffered, reduce returns all 1000 and
        // keeps the last 424; complete then returns the first 576.
        byte[] remainBytes = reduce(this.buffer, frame);

        return complete(remainBytes, frame);
    }

    /**
     * Returns everything buffered and keeps only the bytes past the first chunk, but only when a
     * whole chunk is present; otherwise it returns an empty array and leaves the buffer untouched.
     */
    private synchronized byte[] reduce(ByteArrayOutputStream bufferedBytes, FrameInfo frameInfo) {
        byte[] bytes = new byte[]{};
        if (bufferedBytes.size() >= frameInfo.multiplier * frameInfo.frameSize) {
            bytes = bufferedBytes.toByteArray();
            bufferedBytes.reset();
            byte[] remainBytes = new byte[bytes.length - frameInfo.multiplier * frameInfo.frameSize];
            System.arraycopy(bytes, frameInfo.multiplier * frameInfo.frameSize, remainBytes, 0, bytes.length - frameInfo.multiplier * frameInfo.frameSize);
            try {
                bufferedBytes.write(remainBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    private synchronized byte[] complete(byte[] bytes, FrameInfo frameInfo) {
        byte[] result = new byte[]{};
        if (bytes.length >= frameInfo.multiplier * frameInfo.frameSize) {
            result = new byte[frameInfo.multiplier * frameInfo.frameSize];
            // The chunk size is redrawn only after a chunk is cut, so it stays fixed while the
            // buffer fills.
            System.arraycopy(bytes, 0, result, 0, frameInfo.multiplier * frameInfo.frameSize);
            // Next chunk size: 1 to 4 frames of 576 bytes
            frameInfo.multiplier = (int) (Math.random() * 4) + 1;
            frameInfo.frameSize = 576;
        }
        return result;
    }
}
