/*
 * Looks up the signing key pair configured for a repository and returns it with its private key
 * and passphrase passed through the security service's decryption. A null result covers two cases:
 * no pair is configured, or the lookup throws PackageRepoDescriptorException, which is logged at
 * debug level rather than rethrown.
 */
package com.jalrenor.ph.rpm.utilities;

import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.model.KeyPair;
import com.jalrenor.ph.service.PackageHandlerService;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public class YumUtils {

    public static KeyPair getKeyPair(PackageHandlerService packageHandlerService, String repoKey) {
        try {
            KeyPair rsaKeyPair = packageHandlerService.configService().getRepoKeyPair(repoKey);
            if (rsaKeyPair != null) {
                // the private key and passphrase subject to protection (encryption)
                String privateKeyAfterDecryption = packageHandlerService.securityService().decryptIfNeeded(rsaKeyPair.getPrivateKey());
                String passphraseAfterDecryption = packageHandlerService.securityService().decryptIfNeeded(rsaKeyPair.getPassphrase());

                // The decrypted values are written back onto the same object the config service
                // returned, so the caller gets that instance carrying the decrypted fields.
                rsaKeyPair.setPrivateKey(privateKeyAfterDecryption);
                rsaKeyPair.setPassphrase(passphraseAfterDecryption);
                return rsaKeyPair;
            } else {
                log.debug("No key-pair configured for {}", repoKey);
            }
        } catch (PackageRepoDescriptorException e) {
            log.debug("No keypair found for repo: '{}'", repoKey);
        }

        // Callers must handle null here, since both the unconfigured case and the exception case
        // reach this line.
        return null;
    }
}
