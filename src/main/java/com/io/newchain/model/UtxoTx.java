package com.io.newchain.model;

import java.util.List;

public record UtxoTx(
        String id,               // stable transaction id
        long timestamp,
        List<TxIn> inputs,
        List<TxOut> outputs,
        String memo,
        String hash,
        String authSigHex        // optional auth signature
) {
}
