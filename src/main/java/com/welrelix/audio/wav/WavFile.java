/*
 * Builds an in-memory WAV file of IMA ADPCM audio, format 0x11. The constructor fills a 60-byte
 * header with RIFF, fmt, fact and data chunks whose sizes start at zero. writeAudio appends
 * encoded bytes. When a block holds 505 or more samples, each input is first decoded to 16-bit
 * PCM, buffered, and re-encoded one block at a time. getFlushAudio encodes leftover PCM padded
 * with silence, writes the real sizes into the header, returns the header plus whole blocks, and
 * empties the stored data.
 */
package com.welrelix.audio.wav;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WavFile {
    private int sampleRate;
    private int channels;
    private int samplesPerBlock;
    private byte[] header;
    /**
     * Encoded ADPCM gathered so far; getFlushAudio copies only its whole blocks and then empties
     * it.
     */
    byte[] audioData = new byte[] {};
    /**
     * Decoded 16-bit little-endian PCM waiting for a full block; each reencodeAudio call takes at
     * most one block from it.
     */
    private ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream();
    /**
     * The encoder predictor restarts at each block's first sample, but the step index carries into
     * the next block's header.
     */
    private AdpcmState encoderState = new AdpcmState(0,0);

    private class AdpcmState {
        private int stepIndex;
        private int predictor;

        private AdpcmState(int stepIndex, int predictor) {
            this.stepIndex = stepIndex;
            this.predictor = predictor;
        }
    }

    /**
     * Step index change for each 4-bit code. The halves repeat because bit 3 is the sign, so only
     * the magnitude matters: codes 0 to 3 lower the index by 1, and codes 4 to 7 raise it by 2, 4,
     * 6 or 8.
     */
    private int[] indexTable =
            new int[] {
                    -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8
            };

    /**
     * Holds 89 step sizes, so a step index must stay within 0 to 88; both coders clamp it to that
     * range.
     */
    private int[] stepTable =
            new int[] {
                    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55,
                    60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
                    371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
                    1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132,
                    7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
                    27086, 29794, 32767
            };

    public WavFile(int sampleRate, int channels, int samplesPerBlock) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.samplesPerBlock = samplesPerBlock;
        // The RIFF head (12 bytes), fmt chunk (8 + 20), fact chunk (12) and data head (8) add up
        // to 60.
        this.header = new byte[60];
        writeHeader(sampleRate, channels, samplesPerBlock);
    }

    private void writeHeader(int sampleRate, int channels, int samplesPerBlock) {
        // ChunkSize and SubChunk2Size are placeholders, updated when flushing the file.
        int ChunkSize = 0;
        int SubChunk1Size = 20;
        int Format = 0x0011; // Note: Little endian
        int SubChunk2Size = 0;

        // Derived from the given audio params.
        int BlockAlign = 4 + (samplesPerBlock-1)/2;
        // Bytes per second of 16-bit PCM divided by 4, since 4-bit samples take a quarter of the
        // space: 16000 Hz mono gives 32000 / 4 = 8000.
        int ByteRate = (sampleRate * channels * 16 / 8)/4;

        // Chunk ID
        System.arraycopy("RIFF".getBytes(), 0, this.header, 0, 4);

        // Chunk Size
        byte[] chunkSizeBytes = intToBytes(ChunkSize);
        this.header[4] = chunkSizeBytes[0];
        this.header[5] = chunkSizeBytes[1];
        this.header[6] = chunkSizeBytes[2];
        this.header[7] = chunkSizeBytes[3];

        // Format
        System.arraycopy("WAVEfmt ".getBytes(), 0, this.header, 8, 8);

        // Sub-Chunk Size
        byte[] subChunkSize1Bytes = intToBytes(SubChunk1Size);
        this.header[16] = subChunkSize1Bytes[0];
        this.header[17] = subChunkSize1Bytes[1];
        this.header[18] = subChunkSize1Bytes[2];
        this.header[19] = subChunkSize1Bytes[3];

        // Audio Format
        this.header[20] = (byte) (Format & 0xff);
        // Low byte first, matching the little-endian order that intToBytes gives every other
        // field.
        this.header[21] = (byte) (Format >> 8 & 0xff);

        // Number of Channels
        byte[] numberOfChannelsBytes = intToBytes(channels);
        // Two-byte fields take only the low two bytes from intToBytes, so values above 65535 lose
        // their high bytes.
        this.header[22] = numberOfChannelsBytes[0];
        this.header[23] = numberOfChannelsBytes[1];

        // Sample Rate
        byte[] sampleRateBytes = intToBytes(sampleRate);
        this.header[24] = sampleRateBytes[0];
        this.header[25] = sampleRateBytes[1];
        this.header[26] = sampleRateBytes[2];
        this.header[27] = sampleRateBytes[3];

        // Byte Rate
        byte[] byteRateBytes = intToBytes(ByteRate);
        this.header[28] = byteRateBytes[0];
        this.header[29] = byteRateBytes[1];
        this.header[30] = byteRateBytes[2];
        this.header[31] = byteRateBytes[3];

        // Block Align
        byte[] blockAlignBytes = intToBytes(BlockAlign);
        this.header[32] = blockAlignBytes[0];
        this.header[33] = blockAlignBytes[1];

        // Bits per Sample
        byte[] bitsPerSampleBytes = intToBytes(4);
        this.header[34] = bitsPerSampleBytes[0];
        this.header[35] = bitsPerSampleBytes[1];

        // Extra param size
        this.header[36] = 2;
        this.header[37] = 0;

        // Extra param
        byte[] extraParamBytes = intToBytes(samplesPerBlock);
        this.header[38] = extraParamBytes[0];
        this.header[39] = extraParamBytes[1];

        // Fact
        System.arraycopy("fact".getBytes(), 0, this.header, 40, 4);

        // Fact Size
        this.header[44] = 4;
        this.header[45] = 0;
        this.header[46] = 0;
        this.header[47] = 0;

        // Fact Value
        byte[] samplesTotal = intToBytes(samplesPerBlock * 0 * 4 / 8);
        // The product has a zero factor, so the sample count stays 0 until getFlushAudio writes
        // it.
        this.header[48] = samplesTotal[0];
        this.header[49] = samplesTotal[1];
        this.header[50] = samplesTotal[2];
        this.header[51] = samplesTotal[3];

        // Sub-Chunk ID
        System.arraycopy("data".getBytes(), 0, this.header, 52, 4);

        // Sub-Chunk Size
        byte[] subChunkSize2Bytes = intToBytes(SubChunk2Size);
        this.header[56] = subChunkSize2Bytes[0];
        this.header[57] = subChunkSize2Bytes[1];
        this.header[58] = subChunkSize2Bytes[2];
        this.header[59] = subChunkSize2Bytes[3];
    }

    public int getChannel() {
        return this.channels;
    }

    public synchronized byte[] getFlushAudio() {
        // Each pass encodes one block of the buffered PCM, until none is left.
        while (this.pcmBuffer != null && this.pcmBuffer.size() > 0) {
            if(this.pcmBuffer.size() < this.samplesPerBlock*2) {
                // Zero PCM (silence) pads the rest to a whole block. An empty write adds nothing to
                // decode, so writeAudio only encodes the buffered block.
                byte[] reAudio = new byte[this.samplesPerBlock*2 - this.pcmBuffer.size()];
                this.pcmBuffer.write(reAudio, 0, reAudio.length);
                writeAudio(new byte[0]);
            } else if(this.pcmBuffer.size() >= this.samplesPerBlock*2) {
                writeAudio(new byte[0]);
            }
        }

        Log.d("TAG", "audioBytes: " + this.audioData.length);
        // 统计总块数
        int blocks  = this.audioData.length / (4 + (this.samplesPerBlock-1)/2);
        // 更新音频样本数据量
        int blockSize = (4 + (this.samplesPerBlock-1)/2);
        // blocks counts only whole blocks of blockSize bytes (256 for 505 samples), so a partial
        // trailing block is left out of both the sizes and the copy.
        int samples_per_channel = blocks * this.samplesPerBlock;

        // The RIFF size counts everything after its first 8 bytes: 10 blocks of 256 give 60 - 8 +
        // 2560 = 2612.
        int ChunkSize = this.header.length - 8 + blocks * blockSize;

        byte[] chunkSizeBytes = intToBytes(ChunkSize);
        this.header[4] = chunkSizeBytes[0];
        this.header[5] = chunkSizeBytes[1];
        this.header[6] = chunkSizeBytes[2];
        this.header[7] = chunkSizeBytes[3];

        // Samples per channel, as fact counts them: for example 10 blocks of 505 give 5050.
        byte[] samplesPerChannelBytes = intToBytes(samples_per_channel);
        this.header[48] = samplesPerChannelBytes[0];
        this.header[49] = samplesPerChannelBytes[1];
        this.header[50] = samplesPerChannelBytes[2];
        this.header[51] = samplesPerChannelBytes[3];

        // The data chunk size is the whole-block byte count, 2560 in the same example.
        byte[] subChunkSize2Bytes = intToBytes(blocks * blockSize);
        this.header[56] = subChunkSize2Bytes[0];
        this.header[57] = subChunkSize2Bytes[1];
        this.header[58] = subChunkSize2Bytes[2];
        this.header[59] = subChunkSize2Bytes[3];

        // 计算真实音频时长(second)
        float duration=(float) samples_per_channel/this.sampleRate;

        // Samples per channel over the sample rate: 5050 samples at 16000 Hz give about 0.316 s.
        System.out.println("音频时间为:"+duration);

        // 从头部抽取最终的音频数据量
        // Reads back the little-endian data size that was just written; the copy length comes from
        // this value.
        int k1=(this.header[56] << 0) & 0x000000FF;
        int k2=(this.header[57] << 8) & 0x0000FFFF;
        int k3=(this.header[58] << 16) & 0x00FFFFFF;
        int k4=(this.header[59] << 24) & 0xFFFFFFFF;
        // Each mask clears the sign extension of its shifted byte, so the sum rebuilds the
        // unsigned value, blocks * blockSize.
        int audioSize=k1+k2+k3+k4;
        Log.d("TAG", "realAudioSize: " + audioSize);
        // wav格式，即头部数据+音频数据
        byte[] wav=new byte[this.header.length+audioSize];
        System.arraycopy(this.header,0,wav,0,this.header.length);
        // audioSize is whole blocks cut from audioData, so it never exceeds its length.
        System.arraycopy(this.audioData,0,wav,this.header.length,audioSize);

        // Clearing the data lets the instance start a new file; the header and the encoder step
        // index keep their values.
        this.audioData=new byte[0];
        if(this.pcmBuffer != null) {
            try {
                // Closing a ByteArrayOutputStream has no effect, so the buffer, now empty, still
                // accepts writes.
                this.pcmBuffer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return wav;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerBlock() {
        return samplesPerBlock;
    }

    public synchronized void writeAudio(byte[] audioBytes) {
        // Below 505 samples per block, bytes are stored as given. From 505 up, they are decoded
        // and re-encoded into blocks built from samplesPerBlock PCM samples.
        if (this.samplesPerBlock >= 505) {
            audioBytes = reencodeAudio(audioBytes);
        }

        // Each call copies the old and new data into a fresh array, so an empty result from
        // reencodeAudio leaves the data unchanged.
        int totalSize = audioBytes.length + this.audioData.length;
        byte[] totalAudioData = new byte[totalSize];
        System.arraycopy(this.audioData, 0, totalAudioData, 0, this.audioData.length);
        System.arraycopy(audioBytes, 0, totalAudioData, this.audioData.length, audioBytes.length);
        this.audioData = totalAudioData;
    }

    // Decodes incoming ADPCM into the PCM buffer and re-encodes one full block from it.
    private synchronized byte[] reencodeAudio(byte[] audioBytes) {
        if(this.pcmBuffer == null) {
            return new byte[]{};
        }
        byte[] pcmAudio = decodeAudio(audioBytes);
        try {
            this.pcmBuffer.write(pcmAudio);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only the low 16 bits count, as in the two-byte header field. A block takes 2 bytes per
        // sample, so 1010 bytes for 505.
        int samplesPerBlock = this.samplesPerBlock & 65535;
        int pcmMinSize = 2*samplesPerBlock;
        if(this.pcmBuffer.size() >= pcmMinSize) {
            byte[] bytes = this.pcmBuffer.toByteArray();
            this.pcmBuffer.reset();
            // Bytes past the first block go back into the emptied buffer for a later call or
            // flush, so one call emits at most one block even when more are buffered.
            if(bytes.length > pcmMinSize) {
                byte[] remainBytes = new byte[bytes.length - pcmMinSize];
                System.arraycopy(bytes, pcmMinSize, remainBytes, 0, bytes.length - pcmMinSize);
                try {
                    this.pcmBuffer.write(remainBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            byte[] pcmBytes = new byte[pcmMinSize];
            System.arraycopy(bytes, 0, pcmBytes, 0, pcmMinSize);

            // Matches the header's BlockAlign: 505 samples give 4 + 252 = 256 bytes.
            int audioSize = 4 + (pcmBytes.length/2 - 1)/2;
            byte[] target = new byte[audioSize];
            // The first sample is stored raw in the block header and becomes the predictor. Byte 2
            // holds the carried step index, and byte 3 stays 0.
            short predictor = (short) (((pcmBytes[1] & 0xff) << 8) + ((pcmBytes[0]) & 0xff));
            target[0] = pcmBytes[0];
            target[1] = pcmBytes[1];
            target[2] = (byte) (this.encoderState.stepIndex & 0xff);
            target[3] = 0;
            this.encoderState.predictor = predictor;
            // Byte i packs sample 2(i-4)+1 in its low nibble and sample 2(i-4)+2 in its high
            // nibble, each read little-endian. For 505 samples the last byte reads PCM bytes 1008
            // and 1009.
            for (int i=4;i<audioSize;i++) {
                int index = i - 4;
                target[i] |= (0x000F & encodeNibble((short) (((pcmBytes[index*4+3] & 0xff) << 8) + ((pcmBytes[index*4+2]) & 0xff)), this.encoderState));
                target[i] |= ((0x000F << 4) & ((encodeNibble((short) (((pcmBytes[index*4+5] & 0xff) << 8) + ((pcmBytes[index*4+4]) & 0xff)), this.encoderState)) << 4));
            }
            return target;
        } else {
            return new byte[]{};
        }
    }

    /**
     * Treats the input as one ADPCM block: a 4-byte header, then two samples per byte, low nibble
     * first. n bytes give 2 + 4(n-4) bytes of little-endian PCM, so 256 bytes give 1010 (505
     * samples). Input shorter than 3 bytes holds no whole first sample and step index, and gives
     * nothing.
     */
    private synchronized byte[] decodeAudio(byte[] audioBytes) {
        if (audioBytes.length < 3) {
            return new byte[]{};
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        short predictor = (short) (((audioBytes[1] & 0xff) << 8) + ((audioBytes[0]) & 0xff));
        output.write(audioBytes[0]);
        output.write(audioBytes[1]);
        // Byte 2 seeds the step index and bytes 0-1 seed the predictor; byte 3 is never read.
        AdpcmState state = new AdpcmState((audioBytes[2] & 0xff),predictor);
        for (int i=4;i<audioBytes.length;i++) {
            short pcmData1 = decodeNibble( (byte) (audioBytes[i] & 0x0F), state );
            output.write(0xFF & pcmData1);
            // write keeps only the low 8 bits of its int, so this emits the high byte, after the
            // low byte.
            output.write(pcmData1 >> 8);
            short pcmData2 = decodeNibble((byte) ((audioBytes[i] & 0xF0)>>4), state );
            output.write(0xFF & pcmData2);
            output.write(pcmData2 >> 8);
        }
        return output.toByteArray();
    }

    /**
     * Quantizes sample minus predictor into a sign bit plus three magnitude bits, testing against
     * step, step/2 and step/4. It sums diff the way decodeNibble rebuilds it, so the predictor
     * follows the decoded signal. Example with step 7, predictor 0 and sample 10: 10 >= 7 sets 4
     * and leaves 3; 3 >= 3 sets 2; 0 < 1 leaves bit 1 clear. diff is 0 + 7 + 3 = 10, the predictor
     * becomes 10, and nibble 6 moves the step index from 0 to 6.
     */
    private byte encodeNibble(short sample, AdpcmState adpcmState) {
        int stepIndex = adpcmState.stepIndex;
        int step = this.stepTable[stepIndex];
        int predictor = adpcmState.predictor;
        int delta = sample - predictor;
        int sign = 0;
        if(delta < 0) {
            sign = 8;
            delta = -delta;
        }
        int nibble = 0;
        int diff = step >> 3;
        if(delta >= step) {
            nibble = 4;
            delta = delta - step;
            diff = diff + step;
        }
        step = step >> 1;
        if(delta >= step) {
            nibble = nibble | 2;
            delta = delta - step;
            diff = diff + step;
        }
        step = step >> 1;
        if(delta >= step) {
            nibble = nibble | 1;
            diff = diff + step;
        }
        if(sign == 8) {
            predictor = predictor-diff;
        } else {
            predictor = predictor+diff;
        }
        if( predictor > 32767 ) {
            predictor = 32767;
        } else if( predictor < -32768 ) {
            predictor = -32768;
        }
        nibble = nibble | sign;
        // The index moves by the code just produced, so the next sample uses the adapted step.
        stepIndex = stepIndex + this.indexTable[nibble];
        if( stepIndex < 0 ) stepIndex = 0;
        if( stepIndex > 88 ) stepIndex = 88;
        step = this.stepTable[stepIndex];
        adpcmState.stepIndex = stepIndex;
        adpcmState.predictor = predictor;
        return (byte) nibble;
    }

    /**
     * Scales the 3 magnitude bits of code by the current step and adds or subtracts by bit 3.
     * After clamping, it stores the step index moved by indexTable[code] for the next call.
     */
    private short decodeNibble(byte code, AdpcmState adpcmState ) {
        int predictor = adpcmState.predictor;
        int stepIndex = adpcmState.stepIndex;
        int step = this.stepTable[stepIndex];
        stepIndex = stepIndex + this.indexTable[code];
        if( stepIndex < 0 ) stepIndex = 0;
        if( stepIndex > 88 ) stepIndex = 88;
        int sign = code & 8;
        int delta = code & 7; // 下面语句等同delta*(step/4) + step/8;
        int diff = step >> 3;//右移3位相当于除以8，得到step/8
        if ((delta & 4) > 0) diff = diff + step;//delta:0100&0100 = 0100 即>0 delta为1时diff加上step
        if ((delta & 2) > 0) diff = diff + (step>>1);//右移1位即除以2，delta:0010&0010=0010,即>0,此时diff加二分一step
        if ((delta & 1) > 0) diff = diff + (step>>2);//右移2位，即除以4,delta:0001&0001=0001,即>0，diff加上四分之一step
        if (sign > 0) {
            predictor = predictor - diff;
        }
        else {
            predictor = predictor + diff;
        }
        // Kept within -32767 to 32767, so the cast to short keeps the value.
        if( predictor > 32767 ) {
            predictor = 32767;
        } else if( predictor < -32767 )
        {
            predictor = -32767;
        }
        step = this.stepTable[stepIndex];
        adpcmState.stepIndex = stepIndex;
        adpcmState.predictor = predictor;
        return( (short) predictor );
    }

    /**
     * Little-endian: 505 (0x1F9) gives F9 01 00 00.
     */
    private byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n >> 0 & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }

}
