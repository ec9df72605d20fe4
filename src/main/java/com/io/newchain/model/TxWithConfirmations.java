package com.io.newchain.model;

import com.io.newchain.core.TxViews;

/** Simple history view with confirmations. */
public record TxWithConfirmations(
        TxViews.TxPrettyView tx,   // pretty view of the transaction
        int confirmations
) { }
