package com.io.newchain.crypto;

import com.io.newchain.model.WalletResponse;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/** Wallet keys and addresses. */
public final class Wallets {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Wallets() {
    }

    /** A new key pair with its address. */
    public static WalletResponse newWallet() {
        // The key comes from [1, n-1], the range checkPrivateKey accepts, so a new key never fails
        // its own check.
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, Signatures.DOMAIN.getN().subtract(BigInteger.ONE), RANDOM);
        // Padding to 32 bytes keeps the hex at 64 digits even when d has leading zero bytes.
        String privateKeyHex = Hex.toHexString(BigIntegers.asUnsignedByteArray(32, d));
        return new WalletResponse(addressOf(privateKeyHex), Signatures.publicKeyOf(privateKeyHex), privateKeyHex);
    }

    /** The address of a private key's public key. */
    public static String addressOf(String privateKeyHex) {
        return addressOfPublicKey(Signatures.publicKeyOf(privateKeyHex));
    }

    /** "0x" + the last 20 bytes of the Keccak-256 of the public key's X || Y (hex of 04 || X || Y). */
    public static String addressOfPublicKey(String publicKeyHex) {
        byte[] pub = Hex.decode(publicKeyHex);
        KeccakDigest keccak = new KeccakDigest(256);
        // This skips the leading 04 byte, so only the 64 bytes of X || Y are hashed.
        keccak.update(pub, 1, pub.length - 1);
        byte[] hash = new byte[32];
        keccak.doFinal(hash, 0);
        // Bytes 12 to 31 of the 32-byte hash give 40 hex digits after "0x".
        return "0x" + Hex.toHexString(hash, 12, 20);
    }
}
