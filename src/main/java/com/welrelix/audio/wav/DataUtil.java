/*
 * Static byte helpers: hex text to bytes and back, joining and slicing arrays, and reading signed
 * values as unsigned ones.
 */
package com.welrelix.audio.wav;

public class DataUtil {
    public static byte[] bytesFromHexString(String string) {
        if (string == null || string.equals("")) {
            return null;
        }
        // Spaces and line breaks are stripped and letters uppercased, so "4a 0F" gives 0x4A, 0x0F;
        // an odd trailing digit is dropped by the halving.
        String text = string.replace(" ", "");
        text = text.replace("\n", "");
        text = text.replace("\r", "");
        text = text.toUpperCase();
        byte[] buffer = new byte[text.length() / 2];
        char[] textchar = text.toCharArray();
        String hexDigitsOrder = "0123456789ABCDEF";
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (hexDigitsOrder.indexOf(textchar[i * 2]) << 4);
            buffer[i] |= (byte) (hexDigitsOrder.indexOf(textchar[i * 2 + 1]));
        }
        return buffer;
    }

    public static String hexStringFromBytes(byte[] bytes)
    {
        StringBuilder hexstr = new StringBuilder("");
        if (bytes != null && bytes.length > 0)
        {
            for (int i = 0; i < bytes.length; i++) {
                // Masking gives the unsigned value, so -1 becomes "ff", and one-digit results get
                // a leading zero, so 5 becomes "05".
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                if (hex.length() < 2) {
                    hexstr.append(0);
                }
                hexstr.append(hex);
            }
            return hexstr.toString().toUpperCase();
        }
        return null;
    }

    public static byte[] mergeData(byte[] byte1, byte[] byte2) {
        byte[] byte3 = new byte[byte1.length + byte2.length];
        System.arraycopy(byte1, 0, byte3, 0, byte1.length);
        System.arraycopy(byte2, 0, byte3, byte1.length, byte2.length);
        return byte3;
    }


    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        for (int i=begin; i<begin+count; i++) bs[i-begin] = src[i];
        return bs;
    }

    /**
     * Finds the fewest bytes, 1 to 4, whose signed range holds n, then keeps that many low bytes:
     * -1 fits in one byte and gives 255, while 200 needs two and stays 200. Every int fits in four
     * bytes, so a width is always found.
     */
    public static int unsignedInt(int n) {
        int j = 0;
        for (int i = 1; i <= 4; i++) {
            if ((n <= Math.pow(256, i) / 2 - 1) && (n >= -Math.pow(256, i) / 2)) {
                j = i;
                break;
            }
        }
        return unsignedInt(n, j);
    }

    public static int unsignedIntFromByte(byte[] b) {
        int value=0;
        for(int i=0;i< b.length;i++) {
            int shift = (b.length-i-1)*8;
            // Big-endian: the first byte is the most significant, so {0x01, 0x02} gives 258.
            value += (b[i] & 0x000000FF) << shift;
        }
        return value;
    }
    public static int hexInt(int n) {
        if (n < 0) return n & 0x000000FF;
        else return n;
    }

    public static int unsignedInt(int data,int n){
        // -1 is shifted right, unsigned, by 8 bits for each unused byte: n=1 gives 0xFF, and n=4
        // keeps all 32 bits.
        int mask =- 1>>>(4-n)*8;
        return mask&data;
    }
}
