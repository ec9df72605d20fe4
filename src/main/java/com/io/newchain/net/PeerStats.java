package com.io.newchain.net;

import java.util.List;

/** Minimal contract for peer discovery hints. */
public interface PeerStats {
    int connectedCount();
    List<String> connectedIds();
}
