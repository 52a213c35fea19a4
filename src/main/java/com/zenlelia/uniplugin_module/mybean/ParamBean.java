/*
 * Converts between JSON-described parameter settings and arrays of 16-bit registers. setValue
 * copies addrlen registers from an offset, and getValue picks a decoder by the type string (hex,
 * long, decimal, asciistring, longdecimal) to turn them into the value text. getWriteData uses the
 * same type to encode writeData into registers. mufactor and digits scale and format the decimal
 * kinds, and isUnsigned sets how raw bits are widened. The JSON flags make value output-only, and
 * type, mufactor, digits and writeData input-only.
 */
package com.zenlelia.uniplugin_module.mybean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ParamBean implements Serializable {
    @JSONField(deserialize = false, name = "value")
    private String value;
    @JSONField(name = "type", serialize = false)
    private String type;
    @JSONField(name = "startaddr")
    private int startaddr;
    @JSONField(name = "addrlen")
    private int addrlen;
    /**
     * Defaults to 1, so JSON without mufactor leaves values unscaled; decoders multiply by it and
     * encoders divide by it.
     */
    @JSONField(name = "mufactor", serialize = false)
    private double mufactor = 1;
    @JSONField(name = "digits", serialize = false)
    private int digits;
    @JSONField(name = "writeData", serialize = false)
    private String writeData;
    /**
     * Has no JSON annotation and defaults to true. It decides whether a register reads as 0..65535
     * (0..4294967295 for a register pair) or as a signed number.
     */
    private boolean isUnsigned = true;
    /**
     * Format pattern built from digits on the first decimal decode and then kept; transient keeps
     * it out of Java serialization.
     */
    private transient String mFormatStr;


    /**
     * Unpacks addrlen registers into text, high byte then low byte, stopping at the first zero
     * byte: {0x4142, 0x4300} gives "ABC". Returns null if the buffer is null or shorter than
     * startbit plus addrlen.
     */
    private String getDisplayStrAscii(short[] displayBuff, int startbit) {
        if (displayBuff == null) {
            return null;
        }
        if (startbit + addrlen > displayBuff.length) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < addrlen; i++) {
            short value = displayBuff[startbit + i];
            short res1 = (short) ((value >> 8) & 0xff);
            if (res1 == 0) {
                break;
            }
            builder.append((char) res1);

            short res2 = (short) (value & 0xff);
            if (res2 == 0) {
                break;
            }
            builder.append((char) res2);
        }
        return builder.toString();
    }


    private String getDisplayStrBit(short[] displayBuff, int startbit) {
        if (displayBuff == null) {
            return null;
        }
        if (startbit + addrlen > displayBuff.length) {
            return null;
        }
        byte[] tmp = new byte[displayBuff.length * 2];
        ByteBuffer.wrap(tmp)
                .order(ByteOrder.BIG_ENDIAN)
                .asShortBuffer()
                .put(displayBuff);


        int addr_len = displayBuff.length * 2;
        if (addr_len > tmp.length) {
            return null;
        }

        StringBuffer tmpBuf = new StringBuffer();
        for (int i = 0; i < tmp.length; i++) {
            byte bOut0 = (byte) ((tmp[i] >> 7) & 0x1);
            byte bOut1 = (byte) ((tmp[i] >> 6) & 0x1);
            byte bOut2 = (byte) ((tmp[i] >> 5) & 0x1);
            byte bOut3 = (byte) ((tmp[i] >> 4) & 0x1);
            byte bOut4 = (byte) ((tmp[i] >> 3) & 0x1);
            byte bOut5 = (byte) ((tmp[i] >> 2) & 0x1);
            byte bOut6 = (byte) ((tmp[i] >> 1) & 0x1);
            byte bOut7 = (byte) ((tmp[i] >> 0) & 0x1);

            tmpBuf.append("" + bOut0 + bOut1 + bOut2 + bOut3 + bOut4 + bOut5 + bOut6 + bOut7);
        }

        int i_len = tmpBuf.length();
        if (i_len < displayBuff.length * 2 * 8) {
            int addcnt = (displayBuff.length * 2 * 8 - tmpBuf.length());
            for (int i = 0; i < addcnt; i++) {
                tmpBuf.insert(0, "0");
            }
        }

        return tmpBuf.toString();
    }

    /**
     * Reads one register, widens it per isUnsigned, multiplies by mufactor and formats with digits
     * decimals using String.format in the default locale. Raw 1234, mufactor 0.1, digits 2 gives
     * "123.40"; raw 0xFFFF is 65535 unsigned or -1 signed. A zero result returns "0" whatever
     * digits is.
     */
    private String getDisplayStrDec(short[] displayBuff, int startbit) {
        if (displayBuff == null) {
            return null;
        }
        if (startbit + 1 > displayBuff.length) {
            return null;
        }
        if (mFormatStr == null) {
            mFormatStr = "%." + String.valueOf(digits) + "f";
        }
        double value;
        if (isUnsigned) {
            value = displayBuff[startbit] & 0xFFFF;
        } else {
            value = displayBuff[startbit];
        }

        value = value * mufactor;

        if (value == 0) {
            return "0";
        }

        return String.format(mFormatStr, value);
    }

    /**
     * Returns the first register as an unsigned int (0xFFFF gives 65535). Only the length check
     * uses addrlen, and a failed check returns null.
     */
    private Integer getDisplayStrHex(short[] displayBuff, int startbit) {
        if (displayBuff == null) {
            return null;
        }
        if (startbit + addrlen > displayBuff.length) {
            return null;
        }
        return (displayBuff[startbit] & 0xFFFF);
    }

    /**
     * Joins two registers high word first into an unsigned 32-bit value: {0x0001, 0x0002} gives
     * 65538, and {0xFFFF, 0xFFFF} gives 4294967295.
     */
    private Long getDisplayStrLongHex(short[] displayBuff, int startbit) {
        if (displayBuff == null) {
            return null;
        }
        if (startbit + 2 > displayBuff.length) {
            return null;
        }
        return ((displayBuff[startbit] & 0xFFFF) << 16 | (displayBuff[startbit + 1] & 0xFFFF)) & 0xFFFFFFFFL;
    }

    /**
     * Packs writeData into exactly addrlen registers, two characters each, with the first
     * character in the high byte. Unused registers stay zero and characters beyond 2*addrlen are
     * dropped, so "ABC" with addrlen 2 becomes {0x4142, 0x4300}. Any character above 255 makes the
     * whole result null.
     */
    private short[] getWriteDataAscii() {
        if (writeData == null) {
            return null;
        }

        for (int i = 0; i < writeData.length(); i++) {
            short ascii = (short) (writeData.charAt(i) & 0xFFFF);
            if (ascii < 0 || ascii > 255) {
                return null;
            }
        }

        short[] retBuff = new short[addrlen];
        int i = 0;
        for (int j = 0; j < addrlen; j++) {
            retBuff[j] = 0;
        }

        for (int j = 0; j < writeData.length() && i < retBuff.length; j += 2, i++) {
            if ((j + 1) < writeData.length()) {
                retBuff[i] = (short) (((byte) writeData.charAt(j)) << 8 | ((byte) writeData.charAt(j + 1) & 0xff));
            } else {
                retBuff[i] = (short) (((byte) writeData.charAt(j)) << 8);
            }
        }

        return retBuff;
    }

    /**
     * Parses writeData as a number, divides by mufactor and rounds the result into one register,
     * so "12.3" with mufactor 0.1 becomes 123. Unparsable text gives null. The cast keeps only the
     * low 16 bits of the rounded value.
     */
    private short[] getWriteDataDec() {
        if (writeData == null || writeData.isEmpty()) {
            return null;
        }
        Double tmp = null;
        try {
            tmp = Double.parseDouble(writeData);
        } catch (Throwable ignore) {

        }
        if (tmp == null) {
            return null;
        }
        tmp = tmp * (1.0 / mufactor);
        short[] retBuff = new short[1];
        retBuff[0] = (short) Math.round(tmp);
        return retBuff;
    }

    /**
     * Parses writeData as a base-10 integer, not as hex digits, and keeps its low 16 bits: "65535"
     * becomes 0xFFFF and "65536" becomes 0.
     */
    private short[] getWriteDataHex() {
        if (writeData == null || writeData.isEmpty()) {
            return null;
        }
        Integer tmp = null;
        try {
            tmp = Integer.parseInt(writeData);
        } catch (Throwable ignore) {

        }
        if (tmp == null) {
            return null;
        }
        short[] retBuff = new short[1];
        retBuff[0] = tmp.shortValue();
        return retBuff;
    }

    /**
     * Splits a parsed long into two registers high word first, mirroring getDisplayStrLongHex:
     * "65538" becomes {0x0001, 0x0002}.
     */
    private short[] getWriteDataLongHex() {
        if (writeData == null || writeData.isEmpty()) {
            return null;
        }
        Long tmp = null;
        try {
            tmp = Long.parseLong(writeData);
        } catch (Throwable ignore) {

        }
        if (tmp == null) {
            return null;
        }
        short[] retBuff = new short[2];

        retBuff[0] = (short) (tmp >> 16 & 0xFFFF);
        retBuff[1] = (short) (tmp & 0xFFFF);

        return retBuff;
    }

    public int getAddrlen() {
        return addrlen;
    }

    public int getDigits() {
        return digits;
    }

    /**
     * Decodes two registers high word first into a 32-bit value, then scales and formats it like
     * getDisplayStrDec. {0xFFFF, 0xFFFE} reads as 4294967294 when unsigned and as -2 when signed.
     */
    public String getDisplayStrLongDec(short[] displayBuff, int startbit) {
        if (displayBuff == null) {
            return null;
        }
        if (startbit + 2 > displayBuff.length) {
            return null;
        }
        if (mFormatStr == null) {
            mFormatStr = "%." + String.valueOf(digits) + "f";
        }
        double value;
        int l_val = ((displayBuff[startbit] & 0xFFFF) << 16 | (displayBuff[startbit + 1] & 0xFFFF));
        if (isUnsigned) {
            value = l_val & 0xFFFFFFFFL;
        } else {
            value = l_val;
        }

        value = value * mufactor;
        if (value == 0) {
            return "0";
        }
        return String.format(mFormatStr, value);
    }

    public double getMufactor() {
        return mufactor;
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
     * Dispatches on type and always decodes from index 0; an unknown or null type yields an empty
     * string. For hex and long, String.valueOf turns a null decoder result into the text "null".
     */
    public String getValue(short[] displayBuff) {
        if ("hex".equals(type)) {
            return String.valueOf(getDisplayStrHex(displayBuff, 0));
        }
        if ("long".equals(type)) {
            return String.valueOf(getDisplayStrLongHex(displayBuff, 0));
        }
        if ("decimal".equals(type)) {
            return getDisplayStrDec(displayBuff, 0);
        }
        if ("asciistring".equals(type)) {
            return getDisplayStrAscii(displayBuff, 0);
        }
        if ("longdecimal".equals(type)) {
            return getDisplayStrLongDec(displayBuff, 0);
        }
        return "";
    }

    /**
     * Encodes writeData by type, using the same names as getValue; an unknown type or unparsable
     * input gives null.
     */
    public short[] getWriteData() {
        if ("hex".equals(type)) {
            return getWriteDataHex();
        }
        if ("long".equals(type)) {
            return getWriteDataLongHex();
        }
        if ("decimal".equals(type)) {
            return getWriteDataDec();
        }
        if ("asciistring".equals(type)) {
            return getWriteDataAscii();
        }
        if ("longdecimal".equals(type)) {
            return getWriteDataLongDec();
        }
        return null;
    }

    /**
     * Works like getWriteDataDec but rounds into an int split across two registers high word
     * first: "-2" with mufactor 1 becomes {0xFFFF, 0xFFFE}.
     */
    public short[] getWriteDataLongDec() {

        if (writeData == null || writeData.isEmpty()) {
            return null;
        }
        Double tmp = null;
        try {
            tmp = Double.parseDouble(writeData);
        } catch (Throwable ignore) {

        }
        if (tmp == null) {
            return null;
        }
        tmp = tmp * (1.0 / mufactor);
        short[] retBuff = new short[2];

        int value = (int) Math.round(tmp);
        retBuff[0] = (short) ((value >> 16) & 0xFFFF);
        retBuff[1] = (short) (value & 0xFFFF);
        return retBuff;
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
     * Copies registers[startbit, startbit+addrlen) into a fresh buffer so the decoders can read
     * from index 0, then stores the decoded text in value. Returns false and leaves value
     * unchanged if registers is null or the range runs past its end.
     */
    public boolean setValue(short[] registers, int startbit) {
        if (registers == null) {
            return false;
        }
        if (startbit + addrlen > registers.length) {
            return false;
        }
        short[] displayBuff = new short[addrlen];
        System.arraycopy(registers, startbit, displayBuff, 0, addrlen);
        value = getValue(displayBuff);
        return true;
    }

    public void setWriteData(String writeData) {
        this.writeData = writeData;
    }


}
