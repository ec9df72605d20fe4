package com.io.newchain.core;

import com.io.newchain.config.MiningProperties;
import com.io.newchain.config.NodeProperties;
import com.io.newchain.model.Block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Fixed-window miner that attempts to mine exactly once per configured cron window
 * (default: every 5 minutes). If no block is found within the window, it waits for the
 * next window instead of continuously mining.
 */
@Component
public class MiningScheduler {
    private static final Logger log = LoggerFactory.getLogger(MiningScheduler.class);
    private final Miner miner;
    private final String minerAddress;

    private final Blockchain blockchain;
    private final NodeProperties props;
    private final RestTemplate restTemplate;
    
    private final MiningProperties miningProperties;

    private final AtomicBoolean running = new AtomicBoolean(false);

    private boolean requireMainReady = true;

    public MiningScheduler(Miner miner, MiningProperties miningProperties,
                           Blockchain blockchain, NodeProperties props,
                           RestTemplate restTemplate,
                           @Value("${mining.minerAddress:}") String minerAddress) {
        this.miner = miner;
        this.blockchain = blockchain;
        this.minerAddress = minerAddress;
        this.props = props;
        this.restTemplate = restTemplate;
        this.miningProperties = miningProperties;
    }


    // Runs every 5 minutes at second 0. Cron can be overridden via mining.cron.
    @Scheduled(cron = "${mining.cron:0 */5 * * * *}")
    public void mineEveryFiveMinutes() {
        if (!miningProperties.isEnabled()) return;

        // prevent re-entrancy if multiple schedules coincide or a previous attempt lingers
        if (!running.compareAndSet(false, true)) return;
        try {
            // 1) Wait for at least one peer to be READY
            if (requireMainReady && !anyPeerReady()) {
                log.info("Mining paused: waiting for a peer readiness.");
                return; // skip if no ready peer
            }

            // 2) Ensure we're at tip vs the network
            final long localHeight = blockchain.height();
            long networkHeight = -1L;

            int reachablePeers = 0;
            for (String peer : props.getPeers()) {
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> resp = (Map<String, Object>) restTemplate.getForObject(
                            safeJoin(peer, "/api/chain/height"), Map.class);
                    if (resp != null && resp.get("height") != null) {
                        long h = Long.parseLong(String.valueOf(resp.get("height")));
                        if (h > networkHeight) networkHeight = h;
                        reachablePeers++;
                    }
                } catch (Exception ignore) {
                    // not reachable
                }
            }

            if (miningProperties.isRequirePeerAtTip()) {
                if (reachablePeers == 0) {
                    log.info("Mining error: no reachable peers.");
                    return; // skip if no visibility into network
                }
                if (networkHeight > localHeight) {
                    log.info("Mining disabled: not at tip (local={}, network={}).", localHeight, networkHeight);
                    return; // behind network; skip this window
                }
            }

            // 3) Attempt a single-window mine
            log.info("Mining window opened. Height {}", (localHeight + 1));
            Block mined = miner.mineOnce(minerAddress);
            if (mined != null) {
                log.info("New block mined at height {}: {}", mined.height(), mined.hash());
            } else {
                log.info("No block found in this interval; will try again at the next schedule.");
            }
        } catch (Exception e) {
            log.warn("Mining attempt failed: {}", e.getMessage());
        } finally {
            running.set(false);
        }
    }


    private boolean anyPeerReady() {
        List<String> peers = props.getPeers();
        if (peers == null || peers.isEmpty()) return false;
        for (String peer : peers) {
            final String url = safeJoin(peer, "/actuator/health/readiness");
            try {
                String body = restTemplate.getForObject(url, String.class);
                if (body != null && body.contains("\"status\":\"UP\"")) {
                    return true;
                }
            } catch (Exception ignore) {
                // unreachable or not ready
            }
        }
        return false;
    }

    // Joins base and path with exactly one '/' between them; null parts count as empty.
    private static String safeJoin(String base, String path) {
        if (base == null) base = "";
        if (path == null) path = "";
        boolean baseSlash = base.endsWith("/");
        boolean pathSlash = path.startsWith("/");
        if (baseSlash && pathSlash) return base + path.substring(1);
        if (!baseSlash && !pathSlash) return base + "/" + path;
        return base + path;
    }

}
