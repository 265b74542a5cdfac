// Part of the stand-in for the app's backend (see NotesServer). Reads the sheet bodies the app
// uploads: "zip_content" is Base64 of a password-protected zip archive (ApiClient.zipEncrypt) whose
// entry "content" holds the Base64 of the gzipped text (ApiClient.gzip). The password is
// md5(md5(userId)) followed by md5(userId), in lower-case hex. WinZip-AES, traditional PKWARE
// encryption and plain entries, stored or deflated, are read. The server keeps what it was sent;
// this reading is only used to answer with plain text where the app asks for it.
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class SheetZip {
    private SheetZip() {
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The sheet text inside zip_content, or null when it cannot be read. */
    static String decode(String zipContent, String userId) {
        if (zipContent == null || zipContent.isEmpty()) {
            return zipContent == null ? null : "";
        }
        try {
            byte[] archive = Base64.getDecoder().decode(zipContent.replace(' ', '+').trim());
            String keyHash = md5(userId == null ? "" : userId);
            byte[] inner = readEntry(archive, md5(keyHash) + keyHash);
            if (inner == null) {
                return null;
            }
            return ungzip(new String(inner, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** Base64 of gzip as ApiClient.gzip writes it; any other text is taken as it is. */
    static String ungzip(String text) {
        try {
            byte[] packed = Base64.getDecoder().decode(text.replace(' ', '+').trim());
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return text;
        }
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static long u32(byte[] b, int at) {
        return u16(b, at) | (long) u16(b, at + 2) << 16;
    }

    /** The bytes of the entry named "content" (or the only entry), found through the central directory. */
    private static byte[] readEntry(byte[] zip, String password) throws Exception {
        int end = -1;
        for (int i = zip.length - 22; i >= 0; i--) {
            if (u32(zip, i) == 0x06054b50L) {
                end = i;
                break;
            }
        }
        if (end < 0) {
            return null;
        }
        int count = u16(zip, end + 10);
        int at = (int) u32(zip, end + 16);
        for (int n = 0; n < count && u32(zip, at) == 0x02014b50L; n++) {
            int flags = u16(zip, at + 8);
            int method = u16(zip, at + 10);
            int size = (int) u32(zip, at + 20);
            int nameLength = u16(zip, at + 28);
            int extraLength = u16(zip, at + 30);
            int commentLength = u16(zip, at + 32);
            int local = (int) u32(zip, at + 42);
            String name = new String(zip, at + 46, nameLength, StandardCharsets.UTF_8);
            int strength = 0;
            int realMethod = method;
            for (int e = at + 46 + nameLength; e + 4 <= at + 46 + nameLength + extraLength; ) {
                int id = u16(zip, e);
                int length = u16(zip, e + 2);
                if (id == 0x9901 && length >= 7) {
                    strength = zip[e + 8] & 0xff;
                    realMethod = u16(zip, e + 9);
                }
                e += 4 + length;
            }
            at += 46 + nameLength + extraLength + commentLength;
            if (!"content".equals(name) && count > 1) {
                continue;
            }
            int data = local + 30 + u16(zip, local + 26) + u16(zip, local + 28);
            byte[] raw = new byte[size];
            System.arraycopy(zip, data, raw, 0, size);
            if (method == 99) {
                raw = aesDecrypt(raw, strength, password);
            } else if ((flags & 1) != 0) {
                raw = pkDecrypt(raw, password);
            }
            return realMethod == 8 ? inflate(raw) : raw;
        }
        return null;
    }

    private static byte[] aesDecrypt(byte[] raw, int strength, String password) throws Exception {
        int keyLength = 8 + 8 * strength;
        int saltLength = keyLength / 2;
        byte[] salt = new byte[saltLength];
        System.arraycopy(raw, 0, salt, 0, saltLength);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] derived = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, (2 * keyLength + 2) * 8)).getEncoded();
        if (derived[2 * keyLength] != raw[saltLength] || derived[2 * keyLength + 1] != raw[saltLength + 1]) {
            throw new IllegalArgumentException("wrong password");
        }
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, 0, keyLength, "AES"));
        int start = saltLength + 2;
        int length = raw.length - start - 10;
        byte[] out = new byte[length];
        byte[] counter = new byte[16];
        byte[] stream = new byte[16];
        for (int i = 0; i < length; i++) {
            if (i % 16 == 0) {
                // Little-endian block counter, starting at 1.
                for (int k = 0; k < 16 && ++counter[k] == 0; k++) {
                }
                stream = aes.doFinal(counter);
            }
            out[i] = (byte) (raw[start + i] ^ stream[i % 16]);
        }
        return out;
    }

    private static byte[] pkDecrypt(byte[] raw, String password) {
        int[] keys = {0x12345678, 0x23456789, 0x34567890};
        for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
            pkUpdate(keys, b);
        }
        byte[] out = new byte[raw.length];
        for (int i = 0; i < raw.length; i++) {
            int temp = (keys[2] | 2) & 0xffff;
            byte plain = (byte) (raw[i] ^ ((temp * (temp ^ 1)) >>> 8));
            pkUpdate(keys, plain);
            out[i] = plain;
        }
        byte[] body = new byte[Math.max(0, raw.length - 12)];
        System.arraycopy(out, 12, body, 0, body.length);
        return body;
    }

    private static void pkUpdate(int[] keys, byte b) {
        keys[0] = crc(keys[0], b);
        keys[1] = (keys[1] + (keys[0] & 0xff)) * 134775813 + 1;
        keys[2] = crc(keys[2], (byte) (keys[1] >>> 24));
    }

    private static int crc(int crc, byte b) {
        int c = (crc ^ b) & 0xff;
        for (int k = 0; k < 8; k++) {
            c = (c & 1) != 0 ? (c >>> 1) ^ 0xedb88320 : c >>> 1;
        }
        return (crc >>> 8) ^ c;
    }

    private static byte[] inflate(byte[] raw) throws Exception {
        Inflater inflater = new Inflater(true);
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                break;
            }
            out.write(buffer, 0, n);
        }
        inflater.end();
        return out.toByteArray();
    }
}
