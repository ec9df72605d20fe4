/*
 * Checks the transaction signing, hashing and key helpers against a fixed private key and fixed
 * transactions. Signatures and hashes cover amount, memo and key but not the transaction's own
 * hash and signature fields, and hashes survive a JSON round trip.
 */
package com.io.newchain.crypto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.io.newchain.model.TxIn;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;

import java.util.List;

import org.junit.jupiter.api.Test;

class CryptoTest {
    static final String KEY = "4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318";

    /**
     * Everything but amount, memo, hash and signature is fixed, so each assertion changes one
     * field at a time.
     */
    static UtxoTx tx(long amount, String memo, String hash, String sig) {
        return new UtxoTx("id-1", 1700000000000L, List.of(new TxIn("prev", 1, "")),
                List.of(new TxOut("0x2c7536e3605d9c16a7a3d7b1898e529396a65c23", amount, "NCX")), memo, hash, sig);
    }

    @Test
    void signatureHoldsOnlyForTheSameTransactionAndKey() {
        String pub = Signatures.publicKeyOf(KEY);
        String sig = Signatures.sign(tx(5, "m", "", null), KEY);
        // A signature made with no hash and no signature still verifies when those fields differ,
        // so signing leaves them out.
        assertThat(Signatures.verify(tx(5, "m", "any-hash", "any-sig"), sig, pub)).isTrue();
        assertThat(Signatures.verify(tx(6, "m", "", null), sig, pub)).isFalse();
        assertThat(Signatures.verify(tx(5, "other", "", null), sig, pub)).isFalse();
        assertThat(Signatures.verify(tx(5, "m", "", null), sig, Signatures.publicKeyOf(Wallets.newWallet().privateKey()))).isFalse();
        // Prefixing the signature breaks it.
        assertThat(Signatures.verify(tx(5, "m", "", null), "zz" + sig, pub)).isFalse();
    }

    @Test
    void hashIsStableAcrossJsonAndIgnoresHashAndSignature() throws Exception {
        UtxoTx original = tx(5, null, "", null);
        ObjectMapper om = new ObjectMapper();
        UtxoTx travelled = om.readValue(om.writeValueAsString(tx(5, null, TxHash.of(original), "sig")), UtxoTx.class);
        assertThat(TxHash.canonicalText(travelled)).isEqualTo(TxHash.canonicalText(original));
        // A JSON round trip with hash and signature filled in gives the same 64-character hash.
        assertThat(TxHash.of(travelled)).isEqualTo(TxHash.of(original)).hasSize(64);
        assertThat(TxHash.of(tx(50, null, "", null))).isNotEqualTo(TxHash.of(original));
    }

    @Test
    void privateKeysAreCheckedAndGiveEthereumStyleAddresses() {
        assertThat(Wallets.addressOf(KEY)).isEqualTo("0x2c7536e3605d9c16a7a3d7b1898e529396a65c23");
        // Keys must be hex, 64 characters long and within range; the all-f and all-zero keys fail
        // the range check.
        assertThatThrownBy(() -> Signatures.checkPrivateKey("xy" + KEY.substring(2))).hasMessage("not hex");
        assertThatThrownBy(() -> Signatures.checkPrivateKey(KEY.substring(2))).hasMessageContaining("64 hex");
        assertThatThrownBy(() -> Signatures.checkPrivateKey("f".repeat(64))).hasMessageContaining("range");
        assertThatThrownBy(() -> Signatures.checkPrivateKey("0".repeat(64))).hasMessageContaining("range");
    }
}
