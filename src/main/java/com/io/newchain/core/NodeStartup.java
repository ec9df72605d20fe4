/*
 * Runs once the application is ready. It first restores local state through StateBootstrap, then
 * starts chain synchronization only when mining.enabled is true. That property defaults to true
 * when it is absent.
 */
package com.io.newchain.core;

import com.io.newchain.net.StateBootstrap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class NodeStartup {
    private final StateBootstrap stateBootstrap;
    private final ChainSyncer chainSyncer;

    @Value("${mining.enabled:true}")
    private boolean miningEnabled;

    public NodeStartup(StateBootstrap stateBootstrap, ChainSyncer chainSyncer) {
        this.stateBootstrap = stateBootstrap;
        this.chainSyncer = chainSyncer;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady(ApplicationReadyEvent ignored) {
        // Always restore local state
        stateBootstrap.restore();
        // Only start chain synchronization when mining is enabled for this node.
        if (miningEnabled) {
            // Reached only after restore has returned, so synchronization never starts before
            // local state is restored.
            chainSyncer.onReady();
        }
    }
}
