/*
 * Display form of one transaction: its input and output legs, and its totals and fee both as raw
 * numbers and as formatted text, with currency, memo and hash.
 */
package com.io.newchain.model;

import java.util.List;

public record TxPrettyView(
        String id,
        long timestamp,
        List<TxLegView> from,
        List<TxLegView> to,
        long totalIn,
        String totalInFormatted,
        long totalOut,
        String totalOutFormatted,
        long fee,
        String feeFormatted,
        String currency,
        String memo,
        String hash
) { }
