package com.io.newchain.core;

import com.io.newchain.model.Block;
import com.io.newchain.model.UtxoTx;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.availability.AvailabilityChangeEvent;
import org.springframework.boot.availability.ReadinessState;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Reports node readiness only when mining is DISABLED.
 *
 * On {@link ApplicationStartedEvent}, it marks readiness as REFUSING_TRAFFIC so the node won't accept traffic.
 * On {@link ApplicationReadyEvent}, it spins a background watcher that polls the chain height every
 * {@code node.wait.pollMs} milliseconds. Once the height hasn't changed for a continuous window of
 * {@code node.wait.stableSeconds} seconds, the watcher marks the node as ready (ACCEPTING_TRAFFIC)
 * and logs success.
 */
@Component
@ConditionalOnProperty(prefix = "mining", name = "enabled", havingValue = "false", matchIfMissing = false)
public class StartupReporter {
  private static final Logger log = LoggerFactory.getLogger(StartupReporter.class);

  private final Blockchain blockchain;
  private final UtxoMempool mempool;
  private final String nodeId;
  private final ApplicationEventPublisher publisher;

  @Value("${node.wait.pollMs:500}")
  private long pollMs;

  @Value("${node.wait.stableSeconds:10}")
  private long stableSeconds;

  @Value("${node.id:unknown}")
  private String configuredNodeId;

  private final AtomicBoolean watcherStarted = new AtomicBoolean(false);
  private volatile boolean chainStable = false;

  public StartupReporter(Blockchain blockchain,
                         UtxoMempool mempool,
                         @Value("${node.id:unknown}") String nodeId,
                         ApplicationEventPublisher publisher) {
    this.blockchain = blockchain;
    this.mempool = mempool;
    this.nodeId = nodeId;
    this.publisher = publisher;
  }

  @EventListener(ApplicationStartedEvent.class)
  public void onStarted() {
    // Ensure we don't accept traffic until the chain has been loaded/stable
    AvailabilityChangeEvent.publish(publisher, this, ReadinessState.REFUSING_TRAFFIC);
    log.info("[MAIN] Readiness set to REFUSING_TRAFFIC while blockchain loads...");
  }

  // Spring Boot publishes ACCEPTING_TRAFFIC right after ApplicationReadyEvent: refuse again until the chain is stable
  @EventListener
  public void holdReadiness(AvailabilityChangeEvent<ReadinessState> event) {
    if (!chainStable && event.getState() == ReadinessState.ACCEPTING_TRAFFIC) {
      AvailabilityChangeEvent.publish(publisher, this, ReadinessState.REFUSING_TRAFFIC);
    }
  }

  @EventListener(ApplicationReadyEvent.class)
  public void onReady() {
    if (!watcherStarted.compareAndSet(false, true)) {
      return; // already started (guards against double-firing)
    }
    final String effectiveNodeId = (nodeId != null && !nodeId.isBlank()) ? nodeId : configuredNodeId;
    final long poll = Math.max(100L, pollMs);
    final Duration stable = Duration.ofSeconds(Math.max(1L, stableSeconds));

    Thread t = new Thread(() -> {
      try {
        long lastHeight = -1L;
        Instant lastChange = Instant.now();

        while (true) {
          long h = safeHeight();

          if (h != lastHeight) {
            lastHeight = h;
            lastChange = Instant.now();
          }

          // If height identical for at least stableSeconds -> consider chain loaded and stable
          if (Duration.between(lastChange, Instant.now()).compareTo(stable) >= 0) {
            String tip = safeTipHash();
            int mempoolSize = safeMempoolSize();

            log.info("[MAIN] Blockchain loaded successfully: nodeId={}, height={}, tipHash={}, mempoolSize={}",
                    effectiveNodeId, lastHeight, tip, mempoolSize);

            chainStable = true;
            AvailabilityChangeEvent.publish(publisher, this, ReadinessState.ACCEPTING_TRAFFIC);
            log.info("[MAIN] Readiness set to ACCEPTING_TRAFFIC.");
            break;
          }

          Thread.sleep(poll);
        }
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        log.warn("[MAIN] Startup wait interrupted.");
      } catch (Exception e) {
        log.warn("[MAIN] Startup wait failed: {}", e.getMessage());
      }
    }, "startup-chain-watcher");

    t.start();
  }

  private long safeHeight() {
    try { return blockchain.height(); } catch (Exception e) { return -1L; }
  }

  private String safeTipHash() {
    try {
      Block b = blockchain.latest();
      return b != null ? b.hash() : "GENESIS/EMPTY";
    } catch (Exception e) {
      return "UNAVAILABLE";
    }
  }

  private int safeMempoolSize() {
    try {
      List<UtxoTx> list = mempool.topologicallySorted();
      return list != null ? list.size() : 0;
    } catch (Exception e) {
      return 0;
    }
  }
}
