/*
 * Display form of a block, with its header fields and TxPrettyView transactions but no
 * confirmations count.
 */
package com.io.newchain.model;

import java.util.List;

public record BlockPrettyView(
        String hash,
        String previousHash,
        long nonce,
        long timestamp,
        String difficulty,
        long height,
        List<TxPrettyView> transactions
) {}
