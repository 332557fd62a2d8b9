package com.jalrenor.ph.acl.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A signing key configured for a repository; the key and passphrase may be stored encrypted. */
@Getter
@Setter
@NoArgsConstructor
public class KeyPair {
    private String alias;
    private String privateKey;
    private String passphrase;
}
