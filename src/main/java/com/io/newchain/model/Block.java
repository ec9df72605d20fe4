/*
 * Immutable block holding header fields, its transactions and a confirmations count. Null fields
 * are left out of JSON, but the compact constructor turns a null confirmations into zero, so that
 * field is always written. The seven-argument constructor and withConfirmations both build their
 * result through the canonical constructor.
 */
package com.io.newchain.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record Block(
        String hash,
        String previousHash,
        long nonce,
        long timestamp,
        List<UtxoTx> transactions,
        String difficulty,
        long height,
        Long confirmations
) {
    // Convenience ctor without confirmations
    public Block(String hash,
                 String previousHash,
                 long nonce,
                 long timestamp,
                 List<UtxoTx> transactions,
                 String difficulty,
                 long height) {
        // Delegates with confirmations 0L, the same value a null would become.
        this(hash, previousHash, nonce, timestamp, transactions, difficulty, height, 0L);
    }

    // Ensure confirmations is never null
    public Block {
        if (confirmations == null) confirmations = 0L;
    }

    // Return a copy with confirmations set (since records are immutable)
    public Block withConfirmations(long conf) {
        // The transactions list is passed on as the same reference, so the copy shares it with
        // this block.
        return new Block(hash, previousHash, nonce, timestamp, transactions, difficulty, height, conf);
    }
}
