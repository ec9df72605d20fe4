/*
 * Rebuilds the in-memory chain, UTXO set and mempool from the persisted store when restore() is
 * called. A stored UTXO snapshot lets the active chain be loaded directly; without one, each block
 * after genesis is re-validated through acceptOrReorg, which rebuilds the UTXO set as it goes. Any
 * exception aborts startup with an IllegalStateException.
 */
package com.io.newchain.net;

import com.io.newchain.core.Blockchain;
import com.io.newchain.core.UtxoMempool;
import com.io.newchain.core.UtxoSet;
import com.io.newchain.core.UtxoValidator;
import com.io.newchain.model.Block;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Bootstraps chain, UTXO and mempool from MapDB on startup.
 */
@Component
public class StateBootstrap {
    private static final Logger log = LoggerFactory.getLogger(StateBootstrap.class);

    private final StateStore store;
    private final Blockchain chain;
    private final UtxoSet utxoSet;
    private final UtxoMempool mempool;
    private final UtxoValidator validator;

    public StateBootstrap(StateStore store,
                          Blockchain chain,
                          UtxoSet utxoSet,
                          UtxoMempool mempool,
                          UtxoValidator validator) {
        this.store = store;
        this.chain = chain;
        this.utxoSet = utxoSet;
        this.mempool = mempool;
        this.validator = validator;
    }

    /**
     * Restores persisted state.
     * Prefers fast loading from snapshots. Falls back to full re-accept replay if snapshot is missing.
     */
    public void restore() {
        try {
            List<Block> active = store.loadActiveChain();
            // A null, empty or genesis-only chain has no blocks to apply, so only pending
            // transactions are restored.
            if (active == null || active.size() <= 1) {
                mempool.loadSnapshot(store.loadMempool()); // pending transactions before the first block
                return;
            }

            // 1) Fast path – prefer snapshots
            var snapshot = store.loadUtxoSnapshot();
            if (snapshot != null && !snapshot.isEmpty()) {
                // The UTXO and mempool state are installed before the chain is hydrated, and no
                // block is re-validated on this path.
                utxoSet.loadSnapshot(snapshot);

                var pendingTx = store.loadMempool();
                mempool.loadSnapshot(pendingTx);

                chain.fastLoadActiveChain(active);

                var tip = active.get(active.size() - 1);
                log.info("StateBootstrap: loaded snapshot ({} entries) and mempool; chain hydrated to height={}, tip={}.",
                        snapshot.size(), tip.height(), tip.hash());
                return;
            }

            // 2) Fallback – replay active blocks after genesis
            log.info("StateBootstrap: no snapshot found; falling back to full replay of {} blocks", active.size() - 1);
            // Index 0 is genesis and is skipped; with 5 stored blocks, i runs from 1 to 4 and the
            // log above reports 4.
            for (int i = 1; i < active.size(); i++) {
                var stored = active.get(i);
                boolean ok = chain.acceptOrReorg(stored, this.validator, this.utxoSet, this.mempool);
                // The first rejected block ends the restore here, leaving later blocks and the
                // stored mempool unapplied; the logged height is the list index.
                if (!ok) {
                    log.warn("Restore: failed re-accept at height {}", i);
                    return;
                }
            }

            // Pending transactions are loaded only after every block has been replayed, on top of
            // the rebuilt UTXO set.
            var pending = store.loadMempool();
            mempool.loadSnapshot(pending);

            log.info("StateBootstrap: replay complete; UTXO and mempool restored.");
        } catch (Exception e) {
            log.error("StateBootstrap: restore failed: {}", e.getMessage(), e);
            throw new IllegalStateException("restore failed; the node does not start on a partial state", e);
        }
    }
}
