package draravik.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密工具：用固定的 128 位密钥加密设备的 MU 值，作为入库请求的 s-key 请求头。
 */
public class AESUtil {
    // 16 字节，即 128 位密钥
    private static final String KEY = "draravik-hub-key";

    /**
     * AES/ECB/PKCS5Padding 加密 UTF-8 文本，返回 Base64 文本。
     */
    public static String encrypt(String content) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key must be 16 UTF-8 bytes for AES-128. ECB gives the same output for the same MU,
        // which the server relies on when it re-encrypts and compares.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }
}
