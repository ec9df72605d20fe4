/*
 * Derives secp256k1 public keys from hex private keys, and signs and verifies transactions with
 * ECDSA over the bytes of their TxHash hash. Every key-taking method first runs checkPrivateKey,
 * so a bad key fails with an IllegalArgumentException before any curve arithmetic. Signatures
 * travel as fixed-width r || s hex, and verify splits them back at byte 32. Because the hash is
 * recomputed from the transaction's canonical text, any change to its id, timestamp, inputs,
 * outputs or memo invalidates the signature.
 */
package com.io.newchain.crypto;

import com.io.newchain.model.UtxoTx;

import java.math.BigInteger;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/** secp256k1 keys and ECDSA signatures over transaction hashes. */
public final class Signatures {
    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    /**
     * Package-visible so Wallets can draw private keys in [1, n-1] against the same group order.
     */
    static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    private Signatures() {
    }

    /** Checks a private key: 64 hex digits, in [1, n-1]; throws IllegalArgumentException with the reason. */
    public static void checkPrivateKey(String privateKeyHex) {
        // The regex uses a star, so an empty string passes this step and is rejected by the length
        // check below.
        if (privateKeyHex == null || !privateKeyHex.matches("[0-9a-fA-F]*")) {
            throw new IllegalArgumentException("not hex");
        }
        if (privateKeyHex.length() != 64) {
            throw new IllegalArgumentException("expected 64 hex characters, got " + privateKeyHex.length());
        }
        // The digits are already known to be hex with no sign, so d is never negative.
        BigInteger d = new BigInteger(privateKeyHex, 16);
        // The key must lie in [1, n-1]. Zero, and any value at or above the group order n, are
        // refused.
        if (d.signum() == 0 || d.compareTo(DOMAIN.getN()) >= 0) {
            throw new IllegalArgumentException("outside the secp256k1 key range");
        }
    }

    /** Hex of the uncompressed public key (04 || X || Y) of a private key. */
    public static String publicKeyOf(String privateKeyHex) {
        checkPrivateKey(privateKeyHex);
        // G·d is normalized to affine coordinates before encoding. The uncompressed form is 65
        // bytes, which gives 130 hex digits starting with 04.
        return Hex.toHexString(DOMAIN.getG().multiply(new BigInteger(privateKeyHex, 16)).normalize().getEncoded(false));
    }

    /** Signs the transaction hash; the signature is r || s as 128 hex digits. */
    public static String sign(UtxoTx tx, String privateKeyHex) {
        checkPrivateKey(privateKeyHex);
        // The nonce k is derived deterministically with HMAC-SHA256 from the key and the message,
        // so the same key and transaction always yield the same signature.
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
        signer.init(true, new ECPrivateKeyParameters(new BigInteger(privateKeyHex, 16), DOMAIN));
        // The 32 raw hash bytes are signed, not the 64-character hex text.
        BigInteger[] rs = signer.generateSignature(Hex.decode(TxHash.of(tx)));
        // r and s are each left-padded to 32 bytes so the result is always 128 hex digits. verify
        // depends on that fixed split.
        return Hex.toHexString(BigIntegers.asUnsignedByteArray(32, rs[0]))
                + Hex.toHexString(BigIntegers.asUnsignedByteArray(32, rs[1]));
    }

    /** True only when the holder of that public key signed this same transaction. */
    public static boolean verify(UtxoTx tx, String sigHex, String publicKeyHex) {
        // Malformed hex, an invalid curve point or a wrong-length key all raise runtime
        // exceptions, and these become false instead of propagating.
        try {
            byte[] sig = Hex.decode(sigHex);
            if (sig.length != 64) return false;
            ECDSASigner verifier = new ECDSASigner();
            verifier.init(false, new ECPublicKeyParameters(DOMAIN.getCurve().decodePoint(Hex.decode(publicKeyHex)), DOMAIN));
            return verifier.verifySignature(Hex.decode(TxHash.of(tx)),
                    new BigInteger(1, java.util.Arrays.copyOfRange(sig, 0, 32)),
                    new BigInteger(1, java.util.Arrays.copyOfRange(sig, 32, 64)));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
