package com.io.newchain.core;

import com.io.newchain.config.NodeProperties;
import com.io.newchain.model.TxIn;
import com.io.newchain.model.UtxoTx;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Service
public class MempoolSyncer {
    private final NodeProperties props;
    private final RestTemplate http;
    private final UtxoSet utxoSet;
    private final UtxoTxService txService;
    private final Blockchain chain;

    // Backoff control when we make no progress
    private Instant nextAllowedPoll = Instant.EPOCH;
    private Duration backoff = Duration.ofSeconds(5);
    private static final Duration MAX_BACKOFF = Duration.ofMinutes(5);

    public MempoolSyncer(NodeProperties props,
                         RestTemplate http,
                         UtxoSet utxoSet,
                         UtxoTxService txService,
                         Blockchain chain) {
        this.props = props;
        this.http = http;
        this.utxoSet = utxoSet;
        this.txService = txService;
        this.chain = chain;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() { trySync(); }

    @Scheduled(fixedDelay = 1_000, initialDelay = 1_000)
    public void periodic() { trySync(); }

    private void trySync() {
        if (Instant.now().isBefore(nextAllowedPoll)) return;

        List<String> peers = props.getPeers();
        if (peers == null || peers.isEmpty()) return;

        boolean progressed = false;

        for (String peer : peers) {
            try {
                Long peerHeight = fetchPeerHeight(peer);
                if (peerHeight == null || chain.height() < peerHeight) continue;

                List<UtxoTx> peerNow = fetchPeerMempool(peer);
                if (peerNow == null) continue;

                // Build local index of peer mempool
                Map<String, UtxoTx> byId = new HashMap<>();
                for (UtxoTx t : peerNow) byId.put(t.id(), t);

                // Fixed-point multi-pass: accept only txs whose prevouts are met
                Set<String> acceptedThisRun = new HashSet<>();
                int passes = peerNow.size() * 2;
                boolean anyAccepted;
                do {
                    anyAccepted = false;
                    for (UtxoTx tx : peerNow) {
                        if (acceptedThisRun.contains(tx.id())) continue;
                        if (parentsSatisfied(tx, acceptedThisRun, byId)) {
                            if (txService.accept(tx, "hub")) {
                                acceptedThisRun.add(tx.id());
                                anyAccepted = true;
                            }
                        }
                    }
                    passes--;
                } while (anyAccepted && passes > 0);

                // If we got here without a fatal error, count it as progress
                progressed = true;

            } catch (ResourceAccessException e) {
                // Hub unreachable / not resolvable - treat as no-progress and back off
            } catch (Exception e) {
                // Any other error: also leads to backoff
            }
        }

        if (progressed) {
            backoff = Duration.ofSeconds(5);
            nextAllowedPoll = Instant.now().plusSeconds(1);
        } else {
            nextAllowedPoll = Instant.now().plus(backoff);
            backoff = backoff.multipliedBy(2);
            if (backoff.compareTo(MAX_BACKOFF) > 0) backoff = MAX_BACKOFF;
        }
    }

    /**
     * Accept only when every input either:
     *  - is present in local chain UTXOs, or
     *  - refers to a tx we've accepted in this run.
     */
    private boolean parentsSatisfied(UtxoTx tx, Set<String> acceptedThisRun, Map<String, UtxoTx> byId) {
        if (tx.inputs().isEmpty()) return true;
        for (TxIn in : tx.inputs()) {
            String key = in.prevTxId() + ":" + in.prevIndex();
            if (utxoSet.get(key).isPresent()) continue;                  // on-chain prev exists
            if (acceptedThisRun.contains(in.prevTxId())) continue;       // parent accepted this pass
            UtxoTx parent = byId.get(in.prevTxId());
            if (parent != null) {
                // Parent is in hub mempool; wait until parent is accepted in a later pass
                return false;
            }
            // Missing both on-chain and in mempool: this tx can't be accepted from this hub yet
            return false;
        }
        return true;
    }

    private List<UtxoTx> fetchPeerMempool(String base) {
        ResponseEntity<List<UtxoTx>> resp = http.exchange(
                base + "/api/mempool/raw-list",
                HttpMethod.GET, null,
                new ParameterizedTypeReference<List<UtxoTx>>() {}
        );
        if (!resp.getStatusCode().is2xxSuccessful()) return null;
        return resp.getBody() == null ? List.of() : resp.getBody();
    }

    private Long fetchPeerHeight(String base) {
        try {
            @SuppressWarnings({"rawtypes","unchecked"})
            ResponseEntity<Map> resp = http.getForEntity(base + "/api/chain/height", Map.class);
            Object h = resp.getBody() == null ? null : resp.getBody().get("height");
            if (h == null) return null;
            return (h instanceof Number) ? ((Number) h).longValue() : Long.parseLong(h.toString());
        } catch (Exception e) {
            return null;
        }
    }
}
