// Stand-in for the maker's RSA key library: PEM private keys (PKCS#1, PKCS#8, encrypted PKCS#8, legacy
// DEK-Info) through java.security; every failure is an IOException.
package org.jfrog.security.crypto.signing.rsa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class RSAKeyParser {
    private static final Pattern PEM = Pattern.compile(
            "-----BEGIN ([A-Z ]+)-----\\s*(.*?)-----END \\1-----", Pattern.DOTALL);
    private static final Pattern DEK_INFO = Pattern.compile("DEK-Info:\\s*([A-Z0-9-]+),([0-9A-Fa-f]+)");
    // DER prefix of a PKCS#8 PrivateKeyInfo for rsaEncryption, before the OCTET STRING length
    private static final byte[] RSA_ALGORITHM_ID = {0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86,
            0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};

    private RSAKeyParser() {
    }

    public static PrivateKey parsePrivateKey(String pemPrivateKey, String passphrase) throws IOException {
        if (pemPrivateKey == null) {
            throw new IOException("No private key given");
        }
        Matcher pem = PEM.matcher(pemPrivateKey);
        if (!pem.find()) {
            throw new IOException("No PEM private key found");
        }
        String type = pem.group(1);
        String body = pem.group(2);
        try {
            byte[] der = switch (type) {
                case "PRIVATE KEY" -> decode(body);
                case "RSA PRIVATE KEY" -> pkcs1ToPkcs8(legacyDecrypt(body, passphrase));
                case "ENCRYPTED PRIVATE KEY" -> decryptPkcs8(decode(body), passphrase);
                default -> throw new IOException("Unsupported PEM type: " + type);
            };
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Failed to parse the RSA private key: " + e.getMessage(), e);
        }
    }

    private static byte[] decode(String base64Lines) {
        return Base64.getMimeDecoder().decode(base64Lines.trim());
    }

    private static byte[] decryptPkcs8(byte[] der, String passphrase) throws IOException, GeneralSecurityException {
        if (passphrase == null || passphrase.isEmpty()) {
            throw new IOException("The private key is encrypted but no passphrase was given");
        }
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
        String algorithm = info.getAlgName();
        if ("PBES2".equals(algorithm) || "1.2.840.113549.1.5.13".equals(algorithm)) {
            algorithm = info.getAlgParameters().toString();
        }
        SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new PBEKeySpec(passphrase.toCharArray())),
                info.getAlgParameters());
        return info.getKeySpec(cipher).getEncoded();
    }

    // PKCS#1 body, decrypted first when it carries "Proc-Type: 4,ENCRYPTED" and a DEK-Info header
    private static byte[] legacyDecrypt(String body, String passphrase) throws IOException, GeneralSecurityException {
        Matcher dek = DEK_INFO.matcher(body);
        if (!dek.find()) {
            return decode(body);
        }
        if (passphrase == null || passphrase.isEmpty()) {
            throw new IOException("The private key is encrypted but no passphrase was given");
        }
        String cipherName = dek.group(1);
        byte[] iv = HexFormat.of().parseHex(dek.group(2));
        String transformation;
        String keyAlgorithm;
        int keyLength;
        if (cipherName.matches("AES-(128|192|256)-CBC")) {
            transformation = "AES/CBC/PKCS5Padding";
            keyAlgorithm = "AES";
            keyLength = Integer.parseInt(cipherName.substring(4, 7)) / 8;
        } else if (cipherName.equals("DES-EDE3-CBC")) {
            transformation = "DESede/CBC/PKCS5Padding";
            keyAlgorithm = "DESede";
            keyLength = 24;
        } else {
            throw new IOException("Unsupported PEM encryption: " + cipherName);
        }
        byte[] key = bytesToKey(passphrase.getBytes(StandardCharsets.UTF_8), iv, keyLength);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyAlgorithm), new IvParameterSpec(iv));
        String base64 = body.substring(body.indexOf("\n", dek.end()) + 1);
        return cipher.doFinal(decode(base64));
    }

    // OpenSSL EVP_BytesToKey with MD5, one iteration, the first 8 IV bytes as salt
    private static byte[] bytesToKey(byte[] password, byte[] iv, int keyLength) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        byte[] previous = new byte[0];
        while (key.size() < keyLength) {
            md5.update(previous);
            md5.update(password);
            md5.update(iv, 0, 8);
            previous = md5.digest();
            key.writeBytes(previous);
        }
        byte[] result = new byte[keyLength];
        System.arraycopy(key.toByteArray(), 0, result, 0, keyLength);
        return result;
    }

    private static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        inner.writeBytes(RSA_ALGORITHM_ID);
        inner.write(0x04);
        inner.writeBytes(derLength(pkcs1.length));
        inner.writeBytes(pkcs1);
        ByteArrayOutputStream outer = new ByteArrayOutputStream();
        outer.write(0x30);
        outer.writeBytes(derLength(inner.size()));
        outer.writeBytes(inner.toByteArray());
        return outer.toByteArray();
    }

    private static byte[] derLength(int length) {
        if (length < 0x80) {
            return new byte[] {(byte) length};
        }
        if (length < 0x100) {
            return new byte[] {(byte) 0x81, (byte) length};
        }
        if (length < 0x10000) {
            return new byte[] {(byte) 0x82, (byte) (length >> 8), (byte) length};
        }
        return new byte[] {(byte) 0x83, (byte) (length >> 16), (byte) (length >> 8), (byte) length};
    }
}
