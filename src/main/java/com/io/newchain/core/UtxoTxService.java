/*
 * Admits a UTXO transaction into the local mempool and, on its first sighting, relays it to
 * websocket subscribers and gossip peers. accept checks the seen cache, validates the transaction
 * against the UTXO set and mempool, inserts it unless it conflicts, saves a mempool snapshot, and
 * then publishes. Because accept is synchronized, validation and insertion run as one step per
 * service instance.
 */
package com.io.newchain.core;

import com.io.newchain.config.NodeProperties;
import com.io.newchain.model.UtxoTx;
import com.io.newchain.net.GossipService;
import com.io.newchain.net.StateStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class UtxoTxService {
    private static final Logger log = LoggerFactory.getLogger(UtxoTxService.class);
    private final UtxoValidator validator;
    private final UtxoSet utxoSet;
    private final UtxoMempool mempool;
    private final SimpMessagingTemplate ws;
    private final GossipService gossip;
    private final NodeProperties props;
    private final SeenCache seen;
    private final StateStore stateStore;

    public UtxoTxService(UtxoValidator validator,
            UtxoSet utxoSet,
            UtxoMempool mempool,
            SimpMessagingTemplate ws,
            GossipService gossip,
            NodeProperties props,
            SeenCache seen,
            StateStore stateStore) {
        this.validator = validator;
        this.utxoSet = utxoSet;
        this.mempool = mempool;
        this.ws = ws;
        this.gossip = gossip;
        this.props = props;
        this.seen = seen;
        this.stateStore = stateStore;
    }

    /**
     * Returns true only after the transaction is validated, inserted and saved; a mempool
     * duplicate, a conflict or any exception gives false.
     */
    public synchronized boolean accept(UtxoTx tx, String originNodeId) {
        // The id is marked before validation, so a transaction that fails validation still counts
        // as seen on later calls.
        boolean first = seen.markIfNew(tx.id());
        // If already seen but no longer in the mempool, re-validate and add
        if (!first && mempool.contains(tx.id())) {
            log.debug("[TxService] accept tx={} already in mempool; ignoring", tx.id());
            return false;
        }
        try {
            validator.validateForMempoolAccept(tx, utxoSet, mempool);
            if (!mempool.addChainedIfNoConflict(tx)) {
                return false; // conflict
            }
            stateStore.saveMempool(mempool.snapshot()); // a restart keeps pending transactions
            // Only a first sighting is published, so a seen transaction that is re-added is not
            // broadcast again.
            if (first) {
                if (ws != null) {
                    // Publish failures are swallowed so they cannot turn an accepted transaction
                    // into a false result.
                    try {
                        ws.convertAndSend("/topic/utxo", tx);
                    } catch (Throwable ignored) {
                    }
                }
                if (gossip != null) {
                    // A null origin is replaced by this node's own id.
                    String origin = originNodeId == null ? props.getId() : originNodeId;
                    try {
                        gossip.broadcastUtxo(tx, origin);
                    } catch (Throwable ignored) {
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            log.warn("[TxService] accept tx={} FAILED: {}", tx.id(), ex.getMessage());
            return false;
        }
    }
}
