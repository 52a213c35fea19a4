package util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    private static final int IV_LENGTH = 16;
    private static final int HMAC_LENGTH = 32;

    /**
     * body: 明文首字节 + IV(16) + 密文 + HMAC-SHA256(IV+密文)(32)
     * 返回 首字节 + 明文，校验或解密失败返回null
     */
    public static byte[] decrypt(byte[] key, byte[] body, byte[] hmacKey) throws Exception {
        int signedLength = body.length - 1 - HMAC_LENGTH;
        if (signedLength <= IV_LENGTH) {
            return null;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
        mac.update(body, 1, signedLength);
        byte[] hmac = new byte[HMAC_LENGTH];
        System.arraycopy(body, 1 + signedLength, hmac, 0, HMAC_LENGTH);
        if (!MessageDigest.isEqual(mac.doFinal(), hmac)) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(body, 1, IV_LENGTH));
        byte[] plain = cipher.doFinal(body, 1 + IV_LENGTH, signedLength - IV_LENGTH);
        byte[] result = new byte[plain.length + 1];
        result[0] = body[0];
        System.arraycopy(plain, 0, result, 1, plain.length);
        return result;
    }
}
