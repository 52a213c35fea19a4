/*
 * Describes one parameter inside a byte frame: where it starts, how many bytes it spans, and how
 * those bytes map to a display string and back. setValue copies addrlen bytes out of a received
 * buffer, decodes them according to type, and stores the text in value. getWriteData goes the
 * other way and encodes the writeData string into bytes for the same type. The decimal forms
 * multiply by mufactor on read, divide by it on write, and format to digits decimal places. The
 * JSON annotations leave digits, type, writeData and mufactor out of serialized output and stop
 * value from being read from input.
 */
package com.zenlelia.uniplugin_module.mybean;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import util.ByteUtils;

public class TcpParamBean implements Serializable {


    @JSONField(name = "addrlen")
    private int addrlen;

    @JSONField(name = "digits", serialize = false)
    private int digits;

    /**
     * Printf pattern built from digits on the first decimal decode and reused after that, e.g.
     * digits 2 gives "%.2f".
     */
    private transient String mFormatStr;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "startaddr")
    private int startaddr;

    @JSONField(name = "type", serialize = false)
    private String type;

    @JSONField(name = "value", deserialize = false)
    private String value;

    @JSONField(name = "writeData", serialize = false)
    private String writeData;

    /**
     * Only the decimal and longdecimal decoders read this flag, and it defaults to unsigned.
     */
    private boolean isUnsigned = true;

    /**
     * Scale applied to raw integers on read (raw times mufactor) and undone on write (input
     * divided by mufactor); the default of 1 leaves values unscaled.
     */
    @JSONField(name = "mufactor", serialize = false)
    private double mufactor = 1;

    public TcpParamBean() {

    }

    public int getAddrlen() {
        return addrlen;
    }

    public int getDigits() {
        return digits;
    }

    /**
     * Reads a 4-byte big-endian integer from the first four bytes, scales it and formats it; a
     * zero result comes back as plain "0" rather than a padded decimal.
     */
    public String getDisplayStrLongDec(byte[] data, int index) {
        if (data == null || index + 4 > data.length) return null;
        if (mFormatStr == null) {
            mFormatStr = "%." + String.valueOf(digits) + "f";
        }

        // The shifts run in int, so a set top bit sign-extends when the result widens to long: FF
        // FF FF FE gives -2.
        long value = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | (data[3] & 0xff);
        // Masking to 32 bits reads that pattern as unsigned, so -2 becomes 4294967294.
        if (isUnsigned) value = value & 0xFFFFFFFFL;

        double p = value * mufactor;
        if (p == 0)
            return "0";
        return String.format(mFormatStr, p);
    }

    public double getMufactor() {
        return mufactor;
    }

    public String getName() {
        return name;
    }

    public int getStartaddr() {
        return startaddr;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Encodes writeData into bytes chosen by type; a type with no branch here, such as "bit",
     * yields null, as does empty input to the helper-based branches.
     */
    public byte[] getWriteData() {
        byte[] bytes = null;
        if ("hex".equals(type)) {
            bytes = getWriteDataHex();
        } else if ("long".equals(type)) {
            bytes = getWriteDataLongHex();
        } else if ("decimal".equals(type)) {
            bytes = getWriteDataDec();
        } else if ("asciistring".equals(type)) {
            bytes = getWriteDataAscii();
        } else if ("longdecimal".equals(type)) {
            bytes = getWriteDataLongDec();
        } else if ("hexstring".equals(type)) {
            bytes = ByteUtils.hexToBytes(writeData);
        }
        return bytes;
    }

    /**
     * Returns the raw input string, unlike getWriteData, which returns the encoded bytes.
     */
    public String getwriteData() {
        return writeData;
    }

    public boolean isUnsigned() {
        return isUnsigned;
    }

    public void setAddrlen(int addrlen) {
        this.addrlen = addrlen;
    }

    public void setDigits(int digits) {
        this.digits = digits;
    }

    public void setMufactor(double mufactor) {
        this.mufactor = mufactor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartaddr(int startaddr) {
        this.startaddr = startaddr;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUnsigned(boolean unsigned) {
        isUnsigned = unsigned;
    }

    /**
     * Copies addrlen bytes starting at index and decodes them by type into value; returns false
     * and leaves value unchanged when data is null or the slice would run past its end.
     */
    public boolean setValue(byte[] data, int index) {
        if (data == null || index + addrlen > data.length) {
            return false;
        }
        byte[] subData = new byte[addrlen];
        System.arraycopy(data, index, subData, 0, addrlen);
        value = getValue(subData);
        return true;
    }

    public void setWriteData(String writeData) {
        this.writeData = writeData;
    }

    /**
     * Decodes the bytes as text after a hex round trip through ByteUtils, using the platform
     * default charset, then strips newlines and tabs.
     */
    private String getDisplayStrAscii(byte[] data, int index) {
        if (data == null || index + addrlen > data.length) return null;
        // strip trailing zero bytes, always keeping the first byte
        int end = data.length;
        while (end > 1 && data[end - 1] == 0x00) {
            end--;
        }
        String hex = ByteUtils.bytesToHex(data, end);
        char[] hexChars = hex.toCharArray();
        int count = hex.length() / 2;
        byte[] chars = new byte[count];
        for (int i = 0; i < count; i++) {
            // Each pair of hex digits becomes one byte, e.g. "4" and "1" give 4*16+1 = 65.
            int high = "0123456789ABCDEF".indexOf(hexChars[i * 2]) * 16;
            chars[i] = (byte) ("0123456789ABCDEF".indexOf(hexChars[i * 2 + 1]) + high & 0xff);
        }
        return new String(chars).replace("\n", "").replace("\t", "");
    }



    /**
     * Renders every byte as eight bits, most significant first, then left-pads with zeros to
     * addrlen*8 characters, e.g. addrlen 2 and bytes 01 80 give "0000000110000000".
     */
    private String getDisplayStrBit(byte[] data, int index) {
        if (data == null || index + addrlen > data.length) return null;
        String byteStr;
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            byteStr = byteToBit(data[i]);
            stringBuffer.append(byteStr);
        }
        if (stringBuffer.length() < addrlen * 8) {
            int len = addrlen * 8 - stringBuffer.length();
            for (int i = 0; i < len; i++) {
                stringBuffer.insert(0, "0");
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Reads a 16-bit big-endian value from the first two bytes, then scales and formats it the
     * same way as the 4-byte version.
     */
    private String getDisplayStrDec(byte[] data, int index) {
        if (data == null || index + 1 > data.length) return null;
        if (mFormatStr == null) {
            mFormatStr = "%." + String.valueOf(digits) + "f";
        }

        int value;
        // The unsigned path masks both bytes, so FF 9C is 65436; the signed path lets data[0]
        // sign-extend, so FF 9C is -100, which prints "-10.0" with mufactor 0.1 and digits 1.
        if (isUnsigned) value = (data[0] & 0xff) << 8 | (data[1] & 0xff);
        else value = data[0] << 8 | (data[1] & 0xff);

        double p = value * mufactor;
        if (p == 0)
            return "0";
        return String.format(mFormatStr, p);
    }

    /**
     * Treats the whole slice as one big-endian hex number, e.g. 00 00 01 00 gives 256.
     */
    private Long getDisplayStrLongHex(byte[] data, int index) {
        String str = ByteUtils.bytesToHex(data, data.length);
        return Long.parseLong(str, 16);
    }

    /**
     * Converts the text to hex through ByteUtils and back to bytes, with no padding to addrlen.
     */
    private byte[] getWriteDataAscii() {
        if (TextUtils.isEmpty(writeData)) return null;
        return ByteUtils.hexToBytes(ByteUtils.stringToHex(writeData));
    }

    /**
     * Undoes the read scaling, rounds, and writes the result as addrlen big-endian bytes: "12.5"
     * with mufactor 0.1 and addrlen 2 gives 125, hex 7d, padded 007d, bytes 00 7D.
     */
    private byte[] getWriteDataDec() {
        if (TextUtils.isEmpty(writeData)) return null;
        StringBuffer stringBuffer = new StringBuffer(Long.toHexString(Math.round(1.0 / mufactor * Double.parseDouble(writeData))));
        if (stringBuffer.length() < addrlen * 2) {
            int len = addrlen * 2 - stringBuffer.length();
            for (int i = 0; i < len; i++) {
                stringBuffer.insert(0, "0");
            }
        }
        // Keeping only the last addrlen*2 hex digits drops higher digits, and a negative result's
        // 16-digit two's-complement hex, such as that of -1, becomes ffff for addrlen 2.
        return ByteUtils.hexToBytes(stringBuffer.substring(stringBuffer.length() - addrlen * 2));
    }

    private byte[] getWriteDataHex() {
        if (TextUtils.isEmpty(writeData)) return null;
        // writeData is parsed as a decimal integer and then laid out in hex: "255" with addrlen 2
        // gives 00ff, which becomes bytes 00 FF.
        StringBuffer stringBuffer = new StringBuffer(Integer.toHexString(Integer.parseInt(writeData)));
        if (stringBuffer.length() < addrlen * 2) {
            int len = addrlen * 2 - stringBuffer.length();
            for (int i = 0; i < len; i++) {
                stringBuffer.insert(0, "0");
            }
        }
        return ByteUtils.hexToBytes(stringBuffer.substring(stringBuffer.length() - addrlen * 2));
    }

    /**
     * Uses the same encoding as getWriteDataDec, except that an unparsable number returns null
     * instead of throwing.
     */
    private byte[] getWriteDataLongDec() {
        if (TextUtils.isEmpty(writeData)) return null;
        double value = 0;
        try {
            value = Double.parseDouble(writeData);
        } catch (Throwable ignored) {
            return null;
        }
        value = 1.0 / mufactor * value;
        StringBuffer stringBuffer = new StringBuffer(Long.toHexString(Math.round(value)));
        if (stringBuffer.length() < addrlen * 2) {
            int len = addrlen * 2 - stringBuffer.length();
            for (int i = 0; i < len; i++) {
                stringBuffer.insert(0, "0");
            }
        }
        return ByteUtils.hexToBytes(stringBuffer.substring(stringBuffer.length() - addrlen * 2));
    }

    private byte[] getWriteDataLongHex() {
        if (TextUtils.isEmpty(writeData)) return null;
        // Works like the hex encoder but parses to long, so values beyond int range fit before
        // they are cut to addrlen bytes.
        StringBuffer stringBuffer = new StringBuffer(Long.toHexString(Long.parseLong(writeData)));
        if (stringBuffer.length() < addrlen * 2) {
            int len = addrlen * 2 - stringBuffer.length();
            for (int i = 0; i < len; i++) {
                stringBuffer.insert(0, "0");
            }
        }

        return ByteUtils.hexToBytes(stringBuffer.substring(stringBuffer.length() - addrlen * 2));
    }

    /**
     * Picks the decoder by type; an unrecognised type returns the empty string, and several
     * decoders return null on null or short input.
     */
    private String getValue(byte[] data) {
        String value = "";
        if ("hex".equals(type)) {
            // The bytes are read as one big-endian hex number into an int, e.g. 01 2C gives "300".
            value = String.valueOf(Integer.parseInt(ByteUtils.bytesToHex(data, data.length), 16));
        } else if ("long".equals(type)) {
            value = String.valueOf(getDisplayStrLongHex(data, 0));
        } else if ("decimal".equals(type)) {
            value = getDisplayStrDec(data, 0);
        } else if ("asciistring".equals(type)) {
            value = getDisplayStrAscii(data, 0);
        } else if ("longdecimal".equals(type)) {
            value = getDisplayStrLongDec(data, 0);
        } else if ("bit".equals(type)) {
            value = getDisplayStrBit(data, 0);
        }
        return value;
    }

    /**
     * Emits the eight bits of b from most to least significant, e.g. 0x05 gives "00000101"; the &
     * 0x1 keeps the sign extension of negative bytes out of each digit.
     */
    public static String byteToBit(byte b) {
        return ""
                + ((b >> 7) & 0x1) + ((b >> 6) & 0x1)
                + ((b >> 5) & 0x1) + ((b >> 4) & 0x1)
                + ((b >> 3) & 0x1) + ((b >> 2) & 0x1)
                + ((b >> 1) & 0x1) + ((b >> 0) & 0x1);
    }
}
