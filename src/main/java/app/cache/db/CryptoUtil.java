/*
 * Helpers for the comma-separated KEY<value text the app exchanges, for random tokens, MD5 hex
 * digests and block-wise RSA with OAEP SHA-1 padding. loadConfig has to run before the RSA
 * methods: it reads a key description through parseParams and getParam and fills config with hex
 * modulus and exponents and a block size. encryptRsa and decryptRsa rebuild the key from those hex
 * strings for every block.
 */
package app.cache.db;

import android.util.Base64;

import app.text.StringUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;

public class CryptoUtil {

    /**
     * One parsed parameter; the command name itself is stored with an empty key.
     */
    public static class TagEntry {
        public String key;
        public String value;
        public TagEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Outcome of decryptRsa: code 0 with the plain text, 1 with the exception message, or 2 when
     * the input length is not a whole number of blocks.
     */
    public static class CryptoResult {
        public int code;
        public String message;
        public CryptoResult() {
            code = 0;
            message = "";
        }
    }

    /**
     * Key material held as hex strings, plus keySize, the byte length of one cipher block; the
     * default 256 matches a 2048-bit modulus.
     */
    public static class RsaKeyPair {
        public int keySize;
        public String modulus;
        public String privateExponent;
        public String publicExponent;
        public RsaKeyPair() {
            keySize = 256;
            modulus = "";
            privateExponent = "";
            publicExponent = "";
        }
    }

    public RsaKeyPair config;
    // ------------------------------------------------------------------
    public CryptoUtil() {
        config = new RsaKeyPair();
    }
    // ------------------------------------------------------------------
    public static String padLeft(String text, String symbol, int len) {
        // Loops from the current length up to len, calling concatTwo(symbol, text) once per step;
        // text that is already at least len long comes back unchanged.
        for (int length = text.length(); length < len; length++) {
            text = StringUtil.concatTwo(symbol, text);
        }
        return text;
    }
    // ------------------------------------------------------------------
    public static ArrayList<CryptoUtil.TagEntry> parseParams(String text) {
        ArrayList<CryptoUtil.TagEntry> result = new ArrayList<CryptoUtil.TagEntry>();
        // Input such as "GETSTREAM,LANG<#en,FROMID<#5" gives ("",GETSTREAM), (LANG,en),
        // (FROMID,5); it splits only on commas, so ';'-separated commands must be split apart
        // first.
        String[] items = text.split(",");
        boolean command = true;
        for (String item : items) {
            String[] pair = item.split("\\<");
            // Only the first item without '<' becomes the command name; later items without '<',
            // or items with more than one '<', are dropped.
            if (command && pair.length == 1) {
                command = false;
                result.add(new CryptoUtil.TagEntry("", pair[0].trim()));
            } else {
                if (pair.length == 2) {
                    // A value starting with '#' is taken as plain text after the '#'; anything
                    // else is Base64-decoded and read with the platform default charset; an empty
                    // value gives an empty string.
                    if (pair[1].length() == 0) {
                        result.add(new CryptoUtil.TagEntry(pair[0].trim(), ""));
                    } else if (pair[1].substring(0, 1).equals("#")) {
                        result.add(new CryptoUtil.TagEntry(pair[0].trim(), pair[1].substring(1).trim()));
                    } else {
                        result.add(new CryptoUtil.TagEntry(pair[0].trim(), new String(Base64.decode(pair[1].trim(), Base64.NO_WRAP))));
                    }
                }
            }
        }
        return result;
    }
    // ------------------------------------------------------------------
    public static String getParam(ArrayList<CryptoUtil.TagEntry> params, String key) {
        for (CryptoUtil.TagEntry entry : params) {
            // Returns the first match, so a repeated key yields its first value; a missing key
            // yields "", which callers cannot tell from an empty value.
            if (entry.key.equals(key)) return entry.value;
        }
        return "";
    }
    // ------------------------------------------------------------------
    public static String randomToken(long size) {
        String token;
        int code;

        token = "";
        // Each step appends the decimal digits of a code in 32..127, two or three characters, so
        // size 32 gives 64 to 96 digits before the whole string is Base64-encoded; size 0 gives an
        // empty result.
        for (int i = 0; i < size; i++) {
            SecureRandom random = new SecureRandom();
            code = random.nextInt(96) + 32;
            token = StringUtil.newBuilder(token).append(String.valueOf(code)).toString();
        }
        return Base64.encodeToString(token.getBytes(), Base64.NO_WRAP).trim();
    }
    // ------------------------------------------------------------------
    public static final String md5(String source) {
        try {
            MessageDigest MD5 = MessageDigest.getInstance("MD5");
            MD5.update(source.getBytes());
            byte[] digestReference = MD5.digest();

            StringBuilder stringBuilder = new StringBuilder();
            for (byte single : digestReference) {
                // Masking with 0xFF turns negative bytes into 0..255, and the padding keeps two
                // hex digits per byte, so the result is 32 lowercase characters, or "" if the
                // digest throws.
                String digest = Integer.toHexString(0xFF & single);
                while (digest.length() < 2) {
                    digest = "0" + digest;
                }
                stringBuilder.append(digest);
            }
            return stringBuilder.toString();
        }
        catch (Exception e) {
            return "";
        }
    }
    // ------------------------------------------------------------------
    public CryptoResult decryptRsa(String data) {
        // Decode data from base64  & check size limit
        byte[] byteArray = Base64.decode(data.getBytes(), Base64.NO_WRAP);
        CryptoResult result = new CryptoResult();
        // Cipher text must be a whole number of keySize blocks. With keySize 256, 512 decoded
        // bytes pass as two blocks, while 300 bytes return code 2 without any decryption attempt.
        if (byteArray.length % config.keySize != 0) {
            result.code = 2;
            return result;
        }

        // Decrypt by blocks
        PrivateKey key;
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < byteArray.length; i += config.keySize) {
                // After the length check every block is exactly keySize bytes; a bad hex value in
                // config fails inside the try and is reported as code 1.
                int blockSize = (byteArray.length - i < config.keySize) ? (byteArray.length - i) : config.keySize;
                byte[] message = new byte[blockSize];
                System.arraycopy(byteArray, i, message, 0, blockSize);

                BigInteger modulus = new BigInteger(config.modulus, 16);
                BigInteger privateExponent = new BigInteger(config.privateExponent, 16);
                RSAPrivateKeySpec spec = new RSAPrivateKeySpec(modulus, privateExponent);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                key = keyFactory.generatePrivate(spec);

                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] codeBlock = cipher.doFinal(message);
                code.write(codeBlock);
            }
            // Decrypted blocks are joined before conversion, so the text is decoded once with the
            // platform default charset.
            result.message = code.toString();
        }
        catch (Exception e) {
            result.code = 1;
            result.message = e.getMessage();
        }

        return result;
    }
    // ------------------------------------------------------------------
    public String encryptRsa(byte[] data) {
        try {
            PublicKey key;
            ByteArrayOutputStream code = new ByteArrayOutputStream();
            // Plain data is cut into 32-byte chunks whatever keySize is: 70 bytes give chunks of
            // 32, 32 and 6, each encrypted to one modulus-sized block, which is the whole-block
            // length decryptRsa checks.
            for (int i = 0; i < data.length; i += 32) {
                int blockSize = (data.length - i < 32) ? (data.length - i) : 32;
                byte[] message = new byte[blockSize];
                System.arraycopy(data, i, message, 0, blockSize);

                BigInteger modulus = new BigInteger(config.modulus, 16);
                BigInteger publicExponent = new BigInteger(config.publicExponent, 16);
                RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                key = keyFactory.generatePublic(spec);

                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] codeBlock = cipher.doFinal(message);
                code.write(codeBlock);
            }
            byte[] byteArray = code.toByteArray();
            // Any failure is logged under the tag DBX and returns an empty string instead of
            // throwing.
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        }
        catch (Exception e) {
            StringUtil.logError(e, StringUtil.newBuilder("ENCRYPT ERROR: "), "DBX");
            return "";
        }
    }
    // ------------------------------------------------------------------
    public void loadConfig(String keyText) {
        // Parse configuration data
        ArrayList<CryptoUtil.TagEntry> parameters = parseParams(keyText);
        // The empty key holds the command name; names other than PUBLICKEY and PRIVATEKEY leave
        // config untouched.
        String configName = getParam(parameters, "");
        if (configName.equals("PUBLICKEY")) {
            try {
                // A missing or non-numeric SIZE keeps the previous keySize because the parse error
                // is ignored; MODULUS and the exponents must be hex, as the RSA methods read them
                // with radix 16.
                config.keySize = Integer.parseInt(getParam(parameters, "SIZE"));
            }
            catch (Exception e) {
            }
            config.modulus = getParam(parameters, "MODULUS");
            config.publicExponent = getParam(parameters, "PUBLICEXP");
        }
        else if (configName.equals("PRIVATEKEY")) {
            // A PUBLICKEY description leaves any earlier privateExponent in place, while
            // PRIVATEKEY sets all three hex fields.
            try {
                config.keySize = Integer.parseInt(getParam(parameters, "SIZE"));
            }
            catch (Exception e) {
            }
            config.modulus = getParam(parameters, "MODULUS");
            config.publicExponent = getParam(parameters, "PUBLICEXP");
            config.privateExponent = getParam(parameters, "PRIVATEEXP");
        }
    }
}
