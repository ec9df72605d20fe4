/*
 * Holds a wallet's address together with its public and private key strings.
 */
package com.io.newchain.model;

public record WalletResponse(String address, String publicKey, String privateKey) {}
