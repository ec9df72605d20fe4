/*
 * Builds a readable record of a block, rendering each transaction through TxViews in block order.
 * When that rendering needs an output, it is looked up first in the block's own transactions and
 * then in the chain.
 */
package com.io.newchain.core;

import com.io.newchain.model.Block;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Pretty, human-friendly representations of blocks/transactions.
 */
public final class BlockViews {
    private BlockViews() {
    }

    /**
     * Carries the block's header fields as stored, plus one transaction view per transaction.
     */
    public static record BlockPrettyView(
            String hash,
            String previousHash,
            long nonce,
            long timestamp,
            String difficulty,
            long height,
            List<TxViews.TxPrettyView> transactions
    ) {
    }

    private static BlockPrettyView toPrettyView(Block b, Blockchain chain) {
        // A block transaction supplies the output only when its id matches and the index is in
        // range. Otherwise, including an out-of-range index on a matching id, the chain is asked.
        TxViews.TxOutLookup res = (txId, idx) -> {
            // Prefer in-block outputs then fall back to the chain's blocks.
            for (UtxoTx tx : b.transactions()) {
                if (tx.id().equals(txId) && idx >= 0 && idx < tx.outputs().size()) {
                    return Optional.of(tx.outputs().get(idx));
                }
            }
            return chain.findTxOut(txId, idx);
        };

        List<TxViews.TxPrettyView> txs = new ArrayList<>();
        for (UtxoTx tx : b.transactions()) {
            txs.add(TxViews.pretty(tx, res));
        }
        return new BlockPrettyView(
                b.hash(),
                b.previousHash(),
                b.nonce(),
                b.timestamp(),
                b.difficulty(),
                b.height(),
                txs
        );
    }
}
