package com.io.newchain.model;

public record Utxo(
        String txId,          // id of the transaction that created this output
        int index,            // output index within that tx
        String address,       // recipient address
        long amount,          // in smallest unit
        String currency       // currency code
) {
    public String outpoint() {
        return txId + ":" + index;
    }
}
