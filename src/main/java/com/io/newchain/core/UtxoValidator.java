/*
 * Checks UTXO transactions before they enter the mempool and before a block applies them. Both
 * entry points run the same output checks and then resolve every input, first against the on-chain
 * UtxoSet and then against outputs of unconfirmed mempool parents. A transaction with no inputs is
 * a mint and needs a signature from the configured authority key.
 */
package com.io.newchain.core;

import com.io.newchain.crypto.Signatures;
import com.io.newchain.crypto.Wallets;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UtxoValidator {
    /**
     * Read from mint.authority-public-key-hex; a blank value only fails when a mint is actually
     * validated.
     */
    private final String mintAuthorityPubKeyHex;

    public UtxoValidator(@Value("${mint.authority-public-key-hex}") String mintAuthorityPubKeyHex) {
        this.mintAuthorityPubKeyHex = mintAuthorityPubKeyHex;
    }

    /**
     * Any failure surfaces as an exception; the computed fee is discarded on this path.
     */
    public void validateForMempoolAccept(UtxoTx tx, UtxoSet utxoSet, UtxoMempool mempool) {
        basicChecks(tx);
        sumsAndExistence(tx, utxoSet, mempool);
    }

    /** Validates a tx of a block and returns its fee: inputs less outputs (0 for a mint). */
    public long validateForBlockApply(UtxoTx tx, UtxoSet utxoSet, UtxoMempool mempool) {
        basicChecks(tx);
        return sumsAndExistence(tx, utxoSet, mempool);
    }

    private static void basicChecks(UtxoTx tx) {
        if (tx.outputs() == null || tx.outputs().isEmpty())
            throw new IllegalArgumentException("no outputs");
        tx.outputs().forEach(o -> {
            // Only negative amounts are rejected, so zero-amount outputs pass.
            if (o.amount() < 0)
                throw new IllegalArgumentException("negative output");
            if (o.address() == null || o.address().isBlank())
                throw new IllegalArgumentException("blank output address");
            if (o.currency() == null || o.currency().isBlank())
                throw new IllegalArgumentException("blank currency");
        });
    }

    private long sumsAndExistence(UtxoTx tx, UtxoSet utxoSet, UtxoMempool mempool) {
        if (tx.inputs() == null)
            throw new IllegalArgumentException("inputs null");
        // A mint returns fee 0 and skips the currency and sum checks, so its outputs may hold any
        // amounts and currencies.
        if (tx.inputs().isEmpty()) {
            // Mint. Allow only authorized mint key to create from zero inputs
            if (mintAuthorityPubKeyHex == null || mintAuthorityPubKeyHex.isBlank())
                throw new IllegalStateException("mint.authority-public-key-hex is not configured");
            if (tx.authSigHex() == null || tx.authSigHex().isBlank())
                throw new IllegalArgumentException("missing mint auth signature");
            if (!Signatures.verify(tx, tx.authSigHex(), mintAuthorityPubKeyHex))
                throw new IllegalArgumentException("invalid mint auth signature");
            return 0L;
        }
        java.util.Set<String> spent = new java.util.HashSet<>();
        long totalIn = 0L;
        String currencyRef = null;
        for (var in : tx.inputs()) {
            String ref = in.prevTxId() + ":" + in.prevIndex();
            // Spending the same outpoint twice within one transaction is caught here, before any
            // lookup.
            if (!spent.add(ref))
                throw new IllegalArgumentException("duplicate input");
            Optional<TxOut> referenced = utxoSet.get(ref)
                    .map(u -> new TxOut(u.address(), u.amount(), u.currency()));
            // A miss in the chain set falls back to the mempool, which lets chained children spend
            // unconfirmed parents.
            if (referenced.isEmpty()) {
                // maybe referencing a mempool parent output
                referenced = mempool.findMempoolOutput(in.prevTxId(), in.prevIndex());
            }
            if (referenced.isEmpty())
                throw new IllegalArgumentException("input not found: " + ref);
            var out = referenced.get();
            // The first input fixes the currency; every later input and every output must match
            // it.
            if (currencyRef == null)
                currencyRef = out.currency();
            if (!currencyRef.equals(out.currency()))
                throw new IllegalArgumentException("mixed currencies in inputs");
            // the input's signature: r || s (128 hex) over the tx hash, then the owner's public key
            String sig = in.signature() == null ? "" : in.signature();
            // At least one character of key must follow the signature; the address derived from
            // that key must match the spent output's owner, ignoring case.
            if (sig.length() <= 128 || !Wallets.addressOfPublicKey(sig.substring(128)).equalsIgnoreCase(out.address())
                    || !Signatures.verify(tx, sig.substring(0, 128), sig.substring(128)))
                throw new IllegalArgumentException("input not signed by its owner: " + ref);
            // addExact throws ArithmeticException on overflow instead of wrapping to a negative
            // total.
            totalIn = Math.addExact(totalIn, out.amount());
        }
        for (TxOut o : tx.outputs())
            if (!o.currency().equals(currencyRef))
                throw new IllegalArgumentException("outputs must be in the inputs' currency " + currencyRef);
        long totalOut = tx.outputs().stream().mapToLong(TxOut::amount).reduce(0L, Math::addExact);
        if (totalIn < totalOut)
            throw new IllegalArgumentException("inputs < outputs");
        // For example, inputs of 100 and outputs of 90 give a fee of 10.
        return totalIn - totalOut;
    }
}
