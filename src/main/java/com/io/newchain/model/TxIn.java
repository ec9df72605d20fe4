package com.io.newchain.model;

import jakarta.validation.constraints.NotBlank;

public record TxIn(
        @NotBlank String prevTxId,   // the funding tx id (from UTXO)
        int prevIndex,               // output index in that funding tx
        String signature             // signature of this input
) {}
