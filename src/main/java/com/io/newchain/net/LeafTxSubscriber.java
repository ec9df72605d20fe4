/*
 * Keeps a STOMP-over-WebSocket subscription to the first configured peer's /topic/utxo and feeds
 * each received transaction into this node. Spring's lifecycle calls start(), which sets the
 * running flag and opens the connection. Jackson decodes incoming frames into UtxoTx, and each one
 * is routed either to the mint queue or straight to the transaction service. A transport error
 * schedules a single reconnect after five seconds for as long as running stays true, and stop()
 * clears that flag before closing the session and client.
 */
package com.io.newchain.net;

import com.io.newchain.config.NodeProperties;
import com.io.newchain.core.MintQueue;
import com.io.newchain.core.UtxoTxService;
import com.io.newchain.model.UtxoTx;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

@Component
public class LeafTxSubscriber implements SmartLifecycle {
    static final Logger log = LoggerFactory.getLogger(LeafTxSubscriber.class);
    private final NodeProperties props;
    final UtxoTxService txService;
    final MintQueue mintQueue;

    /**
     * Read by the retry callback on other threads, so it is volatile; stop() clears it to end
     * reconnect attempts.
     */
    private volatile boolean running = false;
    /**
     * True while a reconnect is pending, so a burst of transport errors schedules only one retry.
     */
    private final AtomicBoolean retrying = new AtomicBoolean();
    private WebSocketStompClient client;
    /**
     * Set from the connect callback and read in stop() to disconnect.
     */
    StompSession session;

    public LeafTxSubscriber(NodeProperties props, UtxoTxService txService, MintQueue mintQueue) {
        this.props = props;
        this.txService = txService;
        this.mintQueue = mintQueue;
    }

    @Override
    public void start() {
        if (running) return;
        // Set before connecting so that a transport error on the very first attempt already
        // triggers a retry.
        running = true;
        connect();
    }

    @Override
    public void stop() {
        running = false;
        // A failure while disconnecting is swallowed so that client.stop() below still runs.
        try { if (session != null && session.isConnected()) session.disconnect(); } catch (Throwable ignore) {}
        try { if (client != null) client.stop(); } catch (Throwable ignore) {}
    }

    @Override public boolean isRunning() { return running; }

    private void connect() {
        String peer = firstPeer();
        // With no peer, connect() is never attempted, so the node runs with no subscription and no
        // retries.
        if (peer == null) {
            log.info("LeafTxSubscriber: no peer configured; not connecting");
            return;
        }
        String wsUrl = peer.replaceFirst("^http", "ws") + "/ws";
        log.info("LeafTxSubscriber: connecting to {}", wsUrl);

        client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new MappingJackson2MessageConverter());

        // 1) Give the client a TaskScheduler
        client.setTaskScheduler(new ConcurrentTaskScheduler());

        // 2) Enable heartbeats (10s out / 10s in)
        client.setDefaultHeartbeat(new long[]{10000, 10000});

        client.connectAsync(wsUrl, new StompSessionHandlerAdapter() {
            @Override
            public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
                LeafTxSubscriber.this.session = session;   // store for stop()
                log.info("LeafTxSubscriber: connected, subscribing to /topic/utxo");

                session.subscribe("/topic/utxo", new StompFrameHandler() {
                    @Override
                    public Type getPayloadType(StompHeaders headers) {
                        return UtxoTx.class; // auto-map to the DTO
                    }

                    @Override
                    public void handleFrame(StompHeaders headers, Object payload) {
                        // getPayloadType returns UtxoTx.class, so the Jackson converter has
                        // already built this record from the JSON body.
                        UtxoTx tx = (UtxoTx) payload;
                        try {
                            // Mints (no inputs) are queued; regular transactions are accepted directly
                            if (tx.inputs() == null || tx.inputs().isEmpty()) {
                                mintQueue.enqueue(tx);
                            } else {
                                txService.accept(tx, "hub");
                            }
                        } catch (Exception e) {
                            // Errors from accepting or enqueuing one transaction are logged here
                            // rather than rethrown out of the frame handler.
                            log.warn("LeafTxSubscriber: accept/enqueue failed: {}", e.toString());
                        }
                    }
                });
            }

            @Override
            public void handleTransportError(StompSession session, Throwable exception) {
                // the hub was not there or went away: connect again while the node runs
                if (!running || !retrying.compareAndSet(false, true)) return;
                log.warn("LeafTxSubscriber: {}; connecting again in 5s", exception.toString());
                // The delayed task clears the flag first, so a failure of the new attempt can
                // schedule the next retry. Inside this lambda, this is the same handler, so a
                // reconnect subscribes again through afterConnected.
                CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS).execute(() -> {
                    retrying.set(false);
                    if (running) client.connectAsync(wsUrl, this);
                });
            }
        });
    }

    /**
     * Only the first entry of the peer list is used; a null list, an empty list, or a null or
     * blank first entry all yield null.
     */
    private String firstPeer() {
        List<String> peers = props.getPeers();
        if (peers == null || peers.isEmpty()) return null;
        String p = peers.get(0);
        return (p == null || p.isBlank()) ? null : p;
    }
}
