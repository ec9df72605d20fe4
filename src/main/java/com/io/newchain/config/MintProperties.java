/*
 * Holds the mint authority's public and private keys as hex strings, bound from properties under
 * the mint prefix.
 */
package com.io.newchain.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Both keys have no default and stay null when their properties are absent. The getters return the
 * raw hex exactly as it was bound, without decoding it.
 */
@ConfigurationProperties(prefix = "mint")
public class MintProperties {
    /** Hex-encoded public key for the mint authority. */
    private String authorityPublicKeyHex;
    /** Hex-encoded private key for the mint authority. */
    private String authorityPrivateKeyHex;

    public String getAuthorityPublicKeyHex() {
        return authorityPublicKeyHex;
    }

    public void setAuthorityPublicKeyHex(String authorityPublicKeyHex) {
        this.authorityPublicKeyHex = authorityPublicKeyHex;
    }

    public String getAuthorityPrivateKeyHex() {
        return authorityPrivateKeyHex;
    }

    public void setAuthorityPrivateKeyHex(String authorityPrivateKeyHex) {
        this.authorityPrivateKeyHex = authorityPrivateKeyHex;
    }
}
