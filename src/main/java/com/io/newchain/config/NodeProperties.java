package com.io.newchain.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "node")
public class NodeProperties {
    /** This node's id; its state lives in data/<id>/state.db. */
    private String id;
    /** Base URLs of the peers this node syncs from and gossips to (e.g. http://localhost:8080). */
    private List<String> peers = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getPeers() {
        return peers;
    }

    public void setPeers(List<String> peers) {
        this.peers = peers;
    }
}
