/*
 * Groups a block list, a UTXO list and a list of pending transactions into one state payload.
 */
package com.io.newchain.model;

import java.util.List;

public record UploadedStateContent(List<Block> chain, List<Utxo> txn, List<UtxoTx> mempool) {
}
