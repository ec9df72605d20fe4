/*
 * Keeps the local chain caught up with the configured peers over HTTP and decides whether mining
 * may run. Each trySync run, started by onReady or the scheduled periodic tick, visits the peers
 * in order. For each peer it reads the height, backfills from genesis or pulls forward batches
 * when behind, then compares the peer's latest block with the local tip and refetches a window or
 * the whole chain if the hashes differ at equal height. Every fetched block goes through
 * blockchain.acceptOrReorg with the shared validator, UTXO set and mempool. Mining is turned off
 * whenever a peer is missing, unreachable or failing, and turned back on only after the chain
 * reaches the peer's height or tip.
 */
package com.io.newchain.core;

import com.io.newchain.config.NodeProperties;
import com.io.newchain.model.Block;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ChainSyncer {
    private static final Logger log = LoggerFactory.getLogger(ChainSyncer.class);

    /**
     * These are JVM -D system properties read through Integer.getInteger, not Spring properties,
     * so they are fixed once the class loads. BACKSTEP is how far to step back to refetch
     * ancestors, BATCH_LIMIT caps the blocks per range request, and MAX_FULL_FETCH caps a refetch
     * from genesis.
     */
    private static final int BACKSTEP = Integer.getInteger("sync.chain.backstep", 50);
    private static final int BATCH_LIMIT = Integer.getInteger("sync.chain.batchLimit", 500);
    private static final int MAX_FULL_FETCH = Integer.getInteger("sync.chain.maxFullFetch", 20000);

    private final Blockchain blockchain;
    private final UtxoValidator validator;
    private final UtxoSet utxoSet;
    private final UtxoMempool mempool;
    private final NodeProperties props;
    private final RestTemplate http;
    private final MiningSwitch miningSwitch;

    @Value("${server.port:8080}")
    private int serverPort;

    public ChainSyncer(Blockchain blockchain,
                       UtxoValidator validator,
                       UtxoSet utxoSet,
                       UtxoMempool mempool,
                       NodeProperties props,
                       RestTemplate http,
                       MiningSwitch miningSwitch) {
        this.blockchain = blockchain;
        this.validator = validator;
        this.utxoSet = utxoSet;
        this.mempool = mempool;
        this.props = props;
        this.http = http;
        this.miningSwitch = miningSwitch;
    }

    /**
     * These flags live for the whole bean, not one run, so each "Deprecated network" warning is
     * logged at most once per process. volatile makes a write from one calling thread visible to
     * the next.
     */
    private volatile boolean warnedNetworkReset = false;
    private volatile boolean warnedAheadOfHub = false;

	/**
	 * Local height minus peer height at or above this value triggers the ahead warning; a negative
	 * setting is treated as 0.
	 */
	@Value("${sync.chain.aheadThreshold:2}")
	private int aheadThreshold;

    /**
     * Runs with reason "startup", which lets progress messages log; only the reason "periodic"
     * (any case) silences them.
     */
    public void onReady() { trySync("startup"); }

    /**
     * A fixed delay counts from the end of one run to the start of the next, so scheduled runs of
     * this method never overlap; both delays default to 2000 ms.
     */
    @Scheduled(
            fixedDelayString = "${sync.chain.fixedDelay:2000}",
            initialDelayString = "${sync.chain.initialDelay:2000}"
    )
    public void periodic() { trySync("periodic"); }

    /**
     * announced and completed are per run, so the progress messages and the enabling of mining
     * happen at most once per run even across several peers. height and tip are re-read after each
     * phase that applies blocks.
     */
    private void trySync(String reason) {
        List<String> peers = props.getPeers();
        long height = blockchain.height();
        String tip = blockchain.tipHash();
        boolean periodic = "periodic".equalsIgnoreCase(reason); // quiet polling mode
        boolean announced = false;
        boolean completed = false;

        // With no peers there is nothing to check parity against, so mining stays paused.
        if (peers == null || peers.isEmpty()) {
            // We can't auto-sync; pause mining to respect safe-sync policy.
            miningSwitch.disable();
            return;
        }

        for (String base : peers) {
            if (base == null || base.isBlank()) {
                log.info("skipping blank peer entry: '{}'", base);
                miningSwitch.disable();
                continue;
            }

            try {
                // Query peer height
                Long heightObj = fetchHeight(base);
                // fetchHeight turns every error or non-2xx response into null, so a bad peer is
                // skipped instead of ending the run.
                if (heightObj == null) {
                    // Peer unreachable or not reporting height
                    miningSwitch.disable();
                    continue;
                }

                // Fresh peer (hub reset) while we're ahead -> recommend wipe and pause mining
                if (heightObj.longValue() == 0L && height > 0L && !warnedNetworkReset) {
                    // The flag is set before logging, so later peers that also report 0 stay
                    // silent.
                    warnedNetworkReset = true;
                    miningSwitch.disable();
                    log.info("Deprecated network, wipe data and restart.");
                }

                // Warn & pause if we are materially ahead of the hub
                if (!warnedAheadOfHub && (height - heightObj.longValue()) >= Math.max(0, aheadThreshold)) {
                    // With aheadThreshold 2, local 12 and peer 10 gives 12 - 10 = 2 >= 2 and
                    // warns. With a threshold of 0, equal heights also warn, because 0 >= 0.
                    warnedAheadOfHub = true;
                    miningSwitch.disable();
                    log.info("Deprecated network, wipe data and restart. localHeight={}, peerHeight={}",
                            height, heightObj);
                }

                // Initial backfill from genesis
                if (height == 0L && heightObj.longValue() > 0L) {
                    // Pause mining while we bootstrap
                    miningSwitch.disable();
                    if (!announced && !periodic) {
                        log.info("Synching to the main node now ...");
                        announced = true;
                    }
                    // next advances by the number of blocks actually returned, so a peer that
                    // returns fewer than BATCH_LIMIT is still walked correctly. With peer height
                    // 1200 and full batches of 500, requests start at 0, 500 and 1000, then next =
                    // 1500 ends the loop. A null or empty batch stops the backfill early.
                    for (long next = 0L; next <= heightObj; ) {
                        List<Block> blocks = fetchRange(base, next, BATCH_LIMIT);
                        if (blocks == null || blocks.isEmpty()) {
                            log.info("empty batch from peer={} at from={}, breaking.", base, next);
                            break;
                        }
                        for (Block b : blocks) {
                            blockchain.acceptOrReorg(b, validator, utxoSet, mempool);
                        }
                        next += blocks.size();
                    }
                    // recompute after backfill
                    height = blockchain.height();
                    tip = blockchain.tipHash();
                    if (height >= heightObj && !completed) {
                        if (!periodic) {
                            log.info("Sync complete: local height={}, tip={}", height, tip);
                            log.info("Click here to view the explorer: http://explorer.example", serverPort);
                        }
                        completed = true;
                        // Only now is it safe to allow mining
                        miningSwitch.enable();
                    }
                }

                // Forward progress
                if (heightObj > height) {
                    // Pause mining while catching up
                    miningSwitch.disable();

                    if (!announced && !periodic) {
                        log.info("Synching to the main node now ...");
                        announced = true;
                    }

                    // Also runs right after a partial backfill if the peer is still ahead.
                    // Starting one above the local tip with local 100 and peer 130, next = 101,
                    // and a single batch of 30 ends with next = 131.
                    long next = height + 1;
                    while (next <= heightObj) {
                        List<Block> fwd = fetchRange(base, next, BATCH_LIMIT);
                        if (fwd == null || fwd.isEmpty()) {
                            log.info("empty batch at next={}, breaking.", next);
                            break;
                        }
                        for (Block b : fwd) {
                            boolean ok = blockchain.acceptOrReorg(b, validator, utxoSet, mempool);
                            if (!ok) {
                                long h = b.height();
                                // On a rejection, up to BACKSTEP ancestors are refetched and
                                // replayed so that a missing parent or a competing branch can be
                                // applied, then the block is retried once. With h = 120 and
                                // BACKSTEP 50: from = 70 and lim = min(50, 500) = 50, covering
                                // heights 70..119. At h = 10, from = 0 and lim = 10. At h = 0, lim
                                // = 0 and nothing is fetched.
                                int from = (int) Math.max(0L, h - Math.max(1, BACKSTEP));
                                int lim = (int) Math.min(h - from, BATCH_LIMIT);
                                log.warn("failed at height {}, attempting parents from={} lim={}", h, from, lim);
                                if (lim > 0) {
                                    List<Block> window = fetchRange(base, from, lim);
                                    if (window != null) {
                                        for (Block wb : window) {
                                            blockchain.acceptOrReorg(wb, validator, utxoSet, mempool);
                                        }
                                    }
                                }
                                ok = blockchain.acceptOrReorg(b, validator, utxoSet, mempool);
                                if (!ok) {
                                    log.warn("Sync forward failed at height {} (will retry later)", h);
                                    // Stop syncing here; allow future ticks to try again.
                                    // Keep mining disabled; we are not at parity.
                                    miningSwitch.disable();
                                    // Explicitly skip enabling mining and exit the sync loop.
                                    log.info("ChainSyncer.trySync: [FORWARD_SYNC] aborting sync due to repeated failure at height={}", h);
                                    // A second rejection ends the whole run, including any
                                    // remaining peers, with mining off until a later tick.
                                    return;
                                }
                            }
                            next += 1;
                        }
                    }

                    // recompute after forward sync
                    height = blockchain.height();
                    tip = blockchain.tipHash();
                    // completed keeps this branch from enabling mining again if the backfill
                    // branch already did.
                    if (height >= heightObj && !completed) {
                        if (!periodic) {
                            log.info("Sync complete: local height={}, tip={}", height, tip);
                            log.info("Click here to view the explorer: http://explorer.example", serverPort);
                        }
                        completed = true;
                        // Safe to allow mining now
                        miningSwitch.enable();
                    }
                }

                // Tip/height consistency check & window refresh
                Block peerLatest = fetchLatest(base);
                if (peerLatest == null) {
                    log.warn("peerLatest is null for peer={}, disabling mining and continuing.", base);
                    miningSwitch.disable();
                    continue;
                }


                long peerH = peerLatest.height();
                String peerTip = peerLatest.hash();

                // Equal height but a different hash means the chains diverged. The last BACKSTEP +
                // 1 blocks are refetched so acceptOrReorg can switch branches. With peerH 300 and
                // BACKSTEP 50: from = 250 and lim = 51, covering heights 250..300.
                if (peerH == height && !Objects.equals(peerTip, tip)) {
                    // We are not at parity; hold mining.
                    miningSwitch.disable();

                    int from = (int) Math.max(0L, peerH - BACKSTEP);
                    int lim = Math.min(BACKSTEP + 1, BATCH_LIMIT);
                    List<Block> window = fetchRange(base, from, lim);
                    if (window != null && !window.isEmpty()) {
                        for (Block wb : window) {
                            blockchain.acceptOrReorg(wb, validator, utxoSet, mempool);
                        }
                    }

                    // If we still don't match, do one full rebuild attempt (capped)
                    if (!Objects.equals(blockchain.tipHash(), peerTip)) {
                        // This fallback fetches from genesis. With the default cap and a peer at
                        // height 30000, only the first 20000 blocks are requested.
                        int capped = Math.min((int) peerH + 1, MAX_FULL_FETCH);
                        log.warn("window not enough, fetching full from=0 lim={}", capped);
                        List<Block> full = fetchRange(base, 0, capped);
                        if (full != null && !full.isEmpty()) {
                            for (Block fb : full) {
                                blockchain.acceptOrReorg(fb, validator, utxoSet, mempool);
                            }
                        }
                    }

                    // Finally update local state and (re)check for parity & completion
                    height = blockchain.height();
                    tip = blockchain.tipHash();

                    // This branch also requires announced, so a peer that was level in height from
                    // the start does not complete here; the check below covers that case when the
                    // tips now match.
                    if (announced && !completed && height >= heightObj) {
                        if (!periodic) {
                            log.info("Sync complete: local height={}, tip={}", height, tip);
                            log.info("Click here to view the explorer: http://explorer.example", serverPort);
                        }
                        completed = true;
                        // We are at parity now; safe to mine
                        miningSwitch.enable();
                    }
                }

                // If at-parity from the outset (no catch-up needed), enable mining once.
                if (!completed && peerH == height && Objects.equals(peerTip, tip)) {
                    if (!periodic) {
                        log.info("Sync complete: local height={}, tip={}", height, tip);
                        log.info("Click here to view the explorer: http://explorer.example", serverPort);
                    }
                    completed = true;
                    miningSwitch.enable();
                }

            } catch (Exception e) {
                // Exceptions from fetchRange, which catches nothing itself, and from acceptOrReorg
                // end up here. The loop then continues with the next peer.
                log.warn("Sync error talking to {}: {} (reason={})", base, e.getMessage(), reason);
                // Any exception means we're not confidently at parity; disable mining temporarily.
                miningSwitch.disable();
            }
        }
    }

    /**
     * Accepts "height" as a JSON number or as a string that parses as a long. A missing field
     * becomes the string "null", fails to parse, and returns null like any other error.
     */
    private Long fetchHeight(String base) {
        try {
            @SuppressWarnings({"rawtypes","unchecked"})
            ResponseEntity<Map> resp = http.getForEntity(base + "/api/chain/raw/height", Map.class);
            if (!resp.getStatusCode().is2xxSuccessful() || resp.getBody() == null) return null;
            Object h = resp.getBody().get("height");
            return h instanceof Number ? ((Number) h).longValue() : Long.parseLong(String.valueOf(h));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Transport and decode errors both return null, which the caller treats as an unusable peer.
     */
    private Block fetchLatest(String base) {
        try {
            return http.getForObject(base + "/api/chain/latest", Block.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With RestTemplate's default error handler, 4xx and 5xx responses throw before the status
     * check. A missing body comes back as null.
     */
    private List<Block> fetchRange(String base, long from, int limit) {
        String url = base + "/api/chain/raw/range?from=" + from + "&limit=" + limit;
        ResponseEntity<List<Block>> resp = http.exchange(
                url, HttpMethod.GET, null,
                new ParameterizedTypeReference<List<Block>>() {}
        );
        if (!resp.getStatusCode().is2xxSuccessful()) return null;
        return resp.getBody();
    }
}
