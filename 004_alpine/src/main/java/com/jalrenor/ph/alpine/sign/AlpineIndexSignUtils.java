/*
 * Signs an Alpine APKINDEX.tar.gz with the repository's RSA key. signIndexFile is the entry point:
 * it fetches and decrypts the key pair, then calls signApkIndex, which signs the raw archive
 * bytes. The signature is packed into its own tar.gz and joined in front of the index into a new
 * temp file. Intermediate temp files and the input index are deleted along the way. Any signing
 * failure or missing key leaves the caller with the unsigned file it passed in.
 */
package com.jalrenor.ph.alpine.sign;

import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.model.KeyPair;
import com.jalrenor.ph.alpine.util.TarGzUtils;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.jfrog.security.crypto.signing.rsa.RSAKeyParser;
import org.jfrog.security.crypto.signing.rsa.RSASigner;

/**
 * This utility class is used to sign the Alpine apk index
 */
@Slf4j
@UtilityClass
public class AlpineIndexSignUtils {
    /**
     * Sign the APKINDEX file
     *
     * @return The signed APKINDEX file
     */
    public File signApkIndex(File apkIndexTarGz, KeyPair keyPair, Path tempDir) throws IOException {
        // The key text and passphrase must already be decrypted; signIndexFile does that before
        // calling here.
        PrivateKey privateKey = RSAKeyParser.parsePrivateKey(keyPair.getPrivateKey(), keyPair.getPassphrase());
        byte[] apkIndexBytes = FileUtils.readFileToByteArray(apkIndexTarGz);

        // The signature covers the compressed archive bytes exactly as stored, not the unpacked
        // index inside it.
        byte[] signature = RSASigner.signDataWithSha1(apkIndexBytes, privateKey);
        File signTarGz = archiveSignature(keyPair, tempDir, signature);
        return concatenateSignWithApkIndex(apkIndexTarGz, tempDir, signTarGz);
    }

    /**
     * Archive the signature bytes with sign name and return the tar.gz archive
     */
    private File archiveSignature(KeyPair rsaKeyPair, Path tempDir, byte[] signature) throws IOException {
        log.debug("Archiving signature into a tar.gz file");
        // The prefix is not a file name. createTempFile adds a random part, so parallel signings
        // in the same directory do not collide.
        File signFile = Files.createTempFile(tempDir, "signature", "").toFile();
        FileUtils.writeByteArrayToFile(signFile, signature);
        // Create the signature.tar.gz
        File signTarGz = Files.createTempFile(tempDir, "signature.tar.gz", "").toFile();
        // The entry name carries the key alias, so alias "main" gives ".SIGN.RSA.main.rsa.pub".
        TarGzUtils.compressOneFileIntoTarGz(signTarGz, signFile, ".SIGN.RSA." + rsaKeyPair.getAlias() + ".rsa.pub", true);
        // The raw signature now lives inside the archive, so the loose file is no longer needed.
        FileUtils.deleteQuietly(signFile);
        return signTarGz;
    }

    private File concatenateSignWithApkIndex(File apkIndexTarGz, Path tempDir, File signTarGz) throws IOException {
        log.debug("Concatenate the signature.tar.gz and APKINDEX.unsigned.tar.gz into one APKINDEX.tar.gz");
        // Concatenate the signature.tar.gz and APKINDEX.unsigned.tar.gz into one APKINDEX.tar.gz
        File signedIndexTarGz = Files.createTempFile(tempDir, "APKINDEX.tar.gz", "").toFile();
        // The signature archive goes first and the unsigned index second, matching the order named
        // in the log line.
        TarGzUtils.concatTwoTarGz(signedIndexTarGz, signTarGz, apkIndexTarGz);
        FileUtils.deleteQuietly(signTarGz);
        // On success the caller's input file is removed, so only the returned file should be used
        // afterwards.
        FileUtils.deleteQuietly(apkIndexTarGz);
        return signedIndexTarGz;
    }

    /**
     * Returns either the newly signed file or the original unsigned one. Callers should always
     * store the returned reference.
     */
    public File signIndexFile(PackageHandlerService packageHandlerService, String repoKey, String indexPath, File apkIndexTarGz) {
        try {
            // Retrieve the key pair of the hosted repo if not a null
            KeyPair rsaKeyPair = packageHandlerService.configService().getRepoKeyPair(repoKey);
            if (rsaKeyPair != null) {
                // Configuration values should be decrypted before using if needed
                String decryptedPrivateKey = packageHandlerService.securityService().decryptIfNeeded(rsaKeyPair.getPrivateKey());
                String decryptedPassphrase = packageHandlerService.securityService().decryptIfNeeded(rsaKeyPair.getPassphrase());
                // The decrypted values are written back into the KeyPair object obtained from the
                // config service.
                rsaKeyPair.setPrivateKey(decryptedPrivateKey);
                rsaKeyPair.setPassphrase(decryptedPassphrase);

                Path tempDir = packageHandlerService.uploadService().getTempUploadDir().toPath();
                log.debug("Signing the APKINDEX.tar.gz at {}/{}", repoKey, indexPath);
                // Reassigning here means a later failure path still returns whatever file this
                // variable last held.
                apkIndexTarGz = signApkIndex(apkIndexTarGz, rsaKeyPair, tempDir);
            } else {
                log.debug("No key-pair configured for {}, saving the unsigned APKINDEX.tar.gz", repoKey);
            }
        } catch (IOException e) {
            // IO failures are logged rather than rethrown, so indexing carries on with an unsigned
            // index.
            log.error("Failed to sign APKINDEX.tar.gz at {}/{}: {}. Keeping the unsigned index.", repoKey, indexPath, e.getMessage());
            log.debug("", e);
        } catch (PackageRepoDescriptorException e) {
            log.debug("No keypair found for repo: '{}', Keeping the unsigned index.", repoKey);
        }
        return apkIndexTarGz;
    }
}
