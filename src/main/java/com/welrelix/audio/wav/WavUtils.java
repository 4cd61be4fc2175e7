/*
 * Reads channel count, sample rate, samples per block and duration from an IMA ADPCM WAV held in a
 * byte array. It scans for the fmt, fact and data tags and decodes their little-endian fields. A
 * missing fmt tag or a wrong format is reported as an "err" entry, and input under 60 bytes gives
 * null.
 */
package com.welrelix.audio.wav;

import java.util.HashMap;
import java.util.Map;

public class WavUtils {

    public static Map<String, Object> getInfo(byte[] wav) {
        Map<String, Object> map = new HashMap<>();
        if (wav.length < 60) {
            return null;
        }
        // 查找“fmt”的位置
        int fmtI = -1;
        // The fmt tag must start between offsets 12 and 43; the 60-byte minimum keeps i + 3 in
        // bounds.
        for (int i = 12; i < 44; i++) {
            if ((wav[i] == 0x66) && (wav[i + 1] == 0x6D) && (wav[i + 2] == 0x74) && (wav[i + 3] == 0x20)) {
                fmtI = i;
                break;
            }
        }
        if (fmtI == -1) {//没找到就报错
            map.put("err", "fmt chunk not found!");
            return map;
        }

        // 获取fmt Subchunk的长度信息
        int fmtSubchunkSize = 0;
        for (int i = 0; i < 4; i++) {
            fmtSubchunkSize += ((wav[fmtI + 4 + i] & 0xFF) << (8 * i));
        }

        // 音频格式，adpcm音频这部分一般为11 00，即17
        if(wav[fmtI+8]!=0x11){
            map.put("err","invalid adpcm header");
            return map;
        }

        //获取音频的声道数量，1代表单声道
        int channel= wav[fmtI+10];
        map.put("channel",channel);

        //得到一秒钟内的样本个数
        int sampleRate=0;
        for (int i = 0; i < 4; i++) {
            sampleRate+=((wav[fmtI+12+i]& 0xFF) << (8*i));
        }
        map.put("sampleRate",sampleRate);

        // 块对齐字节数
        int blockAlign=0;
        for (int i = 0; i < 2; i++) {
            blockAlign+=((wav[fmtI+20+i]& 0xFF) << (i*8));
        }
        // For one channel and a 256-byte block: 256 - 4 = 252 bytes of two samples each, plus the
        // header sample, give 505. A zero channel count makes this division throw an
        // ArithmeticException.
        int blockSize = blockAlign/channel - 4;

        int samplesPerBlock = (blockSize*2)+1;
        map.put("samplesPerBlock",samplesPerBlock);

        // 查找“fact”的位置
        int factI = fmtI+fmtSubchunkSize;
        boolean factFound = false;
        for (int i = factI; i < 1000 && i + 3 < wav.length; i++) {
            if ((wav[i] == 0x66) && (wav[i + 1] == 0x61) && (wav[i + 2] == 0x63) && (wav[i + 3] == 0x74)) {
                factI = i;
                factFound = true;
                break;
            }
        }
        // 获取fact Subchunk的长度信息
        int factSubchunkSize = 0;
        // This is read even when fact is absent, from the bytes at the search start, and only sets
        // where the data search begins: 44 for WavFile's header, which finds data at 52.
        for (int i = 0; i < 4; i++) {
            factSubchunkSize += ((wav[factI + 4 + i] & 0xFF) << (8 * i));
        }

        // fact中记录的总样本个数
        int factSize = 0;
        if (factFound) {
            for (int i = 0; i < 4; i++) {
                factSize += ((wav[factI + 8 + i] & 0xFF) << (8 * i));
            }
        }

        // 查找“data”的位置
        int dataI = factI+factSubchunkSize;
        boolean dataFound = false;
        for (int i = dataI; i < 1000 && i + 3 < wav.length; i++) {
            if ((wav[i] == 0x64) && (wav[i + 1] == 0x61) && (wav[i + 2] == 0x74) && (wav[i + 3] == 0x61)) {
                dataI = i;
                dataFound = true;
                break;
            }
        }
        if (dataFound) {
            // 获取data提取的音频数据的长度
            int dataSize = 0;
            for (int i = 0; i < 4; i++) {
                dataSize += ((wav[dataI + 4 + i] & 0xFF) << (8 * i));
            }

            // 计算块数
            int blocks  = dataSize / blockAlign;
            if (factFound) {
                // 计算音频时长(second)
                // fact counts the samples of one channel
                float duration=(float)factSize/sampleRate;
                // Duration is left out when either the fact or the data tag is not found.
                map.put("duration",duration);
            }
        }

        return map;
    }
}
