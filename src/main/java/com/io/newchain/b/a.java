package com.io.newchain.b;

import com.io.newchain.model.WalletResponse;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/** Wallet keys and addresses. */
public final class a {
    private static final SecureRandom RANDOM = new SecureRandom();

    private a() {
    }

    /** A new key pair with its address. */
    public static WalletResponse a() {
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, b.DOMAIN.getN().subtract(BigInteger.ONE), RANDOM);
        String privateKeyHex = Hex.toHexString(BigIntegers.asUnsignedByteArray(32, d));
        return new WalletResponse(a(privateKeyHex), b.d(privateKeyHex), privateKeyHex);
    }

    /** The address of a private key's public key. */
    public static String a(String privateKeyHex) {
        return ofPublicKey(b.d(privateKeyHex));
    }

    /** "0x" + the last 20 bytes of the Keccak-256 of the public key's X || Y (hex of 04 || X || Y). */
    public static String ofPublicKey(String publicKeyHex) {
        byte[] pub = Hex.decode(publicKeyHex);
        KeccakDigest keccak = new KeccakDigest(256);
        keccak.update(pub, 1, pub.length - 1);
        byte[] hash = new byte[32];
        keccak.doFinal(hash, 0);
        return "0x" + Hex.toHexString(hash, 12, 20);
    }
}
