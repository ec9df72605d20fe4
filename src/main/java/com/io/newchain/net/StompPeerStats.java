/*
 * Spring session events keep a set of live session ids: a connect adds an id, a disconnect removes
 * it, and the PeerStats methods report its size or a snapshot.
 */
package com.io.newchain.net;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionConnectedEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

/** Counts the STOMP sessions (peers' LeafTxSubscribers) connected to this node's /ws. */
@Component
public class StompPeerStats implements PeerStats {
    /**
     * A concurrent set lets event threads and stats readers run at once, and a repeated id is
     * stored only once.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    @EventListener
    public void onConnected(SessionConnectedEvent event) {
        sessions.add(SimpMessageHeaderAccessor.getSessionId(event.getMessage().getHeaders()));
    }

    @EventListener
    public void onDisconnect(SessionDisconnectEvent event) {
        sessions.remove(event.getSessionId());
    }

    @Override
    public int connectedCount() {
        return sessions.size();
    }

    @Override
    public List<String> connectedIds() {
        // Callers get an unmodifiable copy that later connects or disconnects do not change.
        return List.copyOf(sessions);
    }
}
