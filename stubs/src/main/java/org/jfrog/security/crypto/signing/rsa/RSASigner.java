// Stand-in for the maker's RSA signing library: PKCS#1 v1.5 SHA1withRSA through java.security.
package org.jfrog.security.crypto.signing.rsa;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

public final class RSASigner {
    private RSASigner() {
    }

    public static byte[] signDataWithSha1(byte[] data, PrivateKey key) throws IOException {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to sign data: " + e.getMessage(), e);
        }
    }
}
