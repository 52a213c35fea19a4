package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenlelia.uniplugin_module.mybean.ParamBean;
import com.zenlelia.uniplugin_module.mybean.TcpParamBean;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodingRulesTest {

    private static TcpParamBean param(String type, int addrlen, double mufactor, int digits) {
        TcpParamBean param = new TcpParamBean();
        param.setType(type);
        param.setAddrlen(addrlen);
        param.setMufactor(mufactor);
        param.setDigits(digits);
        return param;
    }

    @Test
    public void tcpParamWriteDataIsBigEndianHexPaddedToItsLength() {
        TcpParamBean decimal = param("decimal", 2, 1, 0);
        decimal.setWriteData("300");
        // 300 = 0x012C.
        assertArrayEquals(new byte[]{0x01, 0x2C}, decimal.getWriteData());
        TcpParamBean longDecimal = param("longdecimal", 4, 0.1, 1);
        longDecimal.setWriteData("12.5");
        // 12.5 / 0.1 = 125 = 0x7D, padded to addrlen 4 bytes.
        assertArrayEquals(new byte[]{0, 0, 0, 0x7D}, longDecimal.getWriteData());
        TcpParamBean scaled = param("decimal", 2, 0.1, 1);
        scaled.setWriteData("-2.3");
        // -2.3 / 0.1 = -23, written as 16-bit two's complement 0xFFE9.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xE9}, scaled.getWriteData());
        longDecimal = param("longdecimal", 4, 0.01, 2);
        longDecimal.setWriteData("1.15");
        // 1.15 / 0.01 is slightly below 115 in double, so 115 proves the value is rounded rather
        // than truncated.
        assertArrayEquals(new byte[]{0, 0, 0, 115}, longDecimal.getWriteData());
        longDecimal.setWriteData("abc");
        assertNull(longDecimal.getWriteData());
        TcpParamBean hexString = param("hexstring", 2, 1, 0);
        hexString.setWriteData("A1B2");
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2}, hexString.getWriteData());
    }

    @Test
    public void tcpParamValuesAreFormattedByType() {
        TcpParamBean decimal = param("decimal", 2, 0.1, 1);
        decimal.setValue(new byte[]{0x00, 0x7B}, 0);
        // 0x7B = 123, times 0.1 gives 12.3 with one digit. Zero prints as "0", not "0.0".
        assertEquals("12.3", decimal.getValue());
        decimal.setValue(new byte[]{0, 0}, 0);
        assertEquals("0", decimal.getValue());
        TcpParamBean longDecimal = param("longdecimal", 4, 0.01, 2);
        longDecimal.setValue(new byte[]{0, 0x01, (byte) 0xE2, 0x40}, 0);
        // 0x0001E240 = 123456, times 0.01 gives 1234.56.
        assertEquals("1234.56", longDecimal.getValue());
        TcpParamBean bit = param("bit", 1, 1, 0);
        bit.setValue(new byte[]{0x05}, 0);
        // Eight binary digits with leading zeros kept.
        assertEquals("00000101", bit.getValue());
    }

    @Test
    public void registerWriteDataIsRoundedToTheFactor() {
        ParamBean decimal = new ParamBean();
        decimal.setType("decimal");
        decimal.setMufactor(0.01);
        decimal.setWriteData("1.15");
        assertArrayEquals(new short[]{115}, decimal.getWriteData());
        decimal.setType("longdecimal");
        // longdecimal spans two registers, high word first.
        assertArrayEquals(new short[]{0, 115}, decimal.getWriteData());
    }

    @Test
    public void crcIsModbusAndChecksumIsTheByteSum() {
        // The Modbus read of one register at address 0 from slave 1 carries CRC bytes 84 0A on the
        // wire, low byte first.
        assertEquals(0x0A84, ByteUtils.crc16(ByteUtils.hexToBytes("010300000001"), 6));
        // 0xFF + 0xFF = 0x1FE. The sum is kept in 16 bits, not cut to one byte.
        assertEquals((short) 0x01FE, ByteUtils.checksum(new byte[]{(byte) 0xFF, (byte) 0xFF}, 2));
    }

    @Test
    public void aesDecryptChecksTheHmac() throws Exception {
        byte[] key = new byte[16];
        byte[] hmacKey = new byte[16];
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Two bytes of plaintext pad to one 16-byte block under PKCS7.
        byte[] encrypted = cipher.doFinal(new byte[]{0x04, 0x00});
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
        mac.update(iv);
        byte[] hmac = mac.doFinal(encrypted);
        // Layout: 1 header byte, 16-byte IV, ciphertext, then the 32-byte HMAC-SHA256 over IV then
        // ciphertext. Here that is 1 + 16 + 16 + 32 = 65 bytes. decrypt returns the header
        // followed by the plaintext.
        byte[] body = new byte[1 + 16 + encrypted.length + 32];
        body[0] = 0x42;
        System.arraycopy(encrypted, 0, body, 17, encrypted.length);
        System.arraycopy(hmac, 0, body, 17 + encrypted.length, 32);
        assertArrayEquals(new byte[]{0x42, 0x04, 0x00}, AesUtils.decrypt(key, body, hmacKey));
        // Byte 20 lies inside the ciphertext, which starts at 17. One flipped bit must fail the
        // HMAC and give null.
        body[20] ^= 1;
        assertNull(AesUtils.decrypt(key, body, hmacKey));
    }
}
