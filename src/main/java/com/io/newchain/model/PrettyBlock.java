/*
 * Display form of a block that, unlike BlockPrettyView, has a confirmations count and uses the
 * TxPrettyView nested in TxViews.
 */
package com.io.newchain.model;

import com.io.newchain.core.TxViews;

import java.util.List;

public record PrettyBlock(
        String hash,
        String previousHash,
        long nonce,
        long timestamp,
        String difficulty,
        long height,
        long confirmations,
        List<TxViews.TxPrettyView> transactions
) { }
