/*
 * Pushes transactions and blocks to every configured peer by HTTP POST as JSON. Both public
 * methods funnel into postToPeers, which builds one request, optionally tagged with an
 * X-Origin-Node header, and sends it to each peer URL in turn. Any failure is swallowed, so one
 * unreachable peer does not stop the rest. Transactions carry the origin id given by the caller,
 * while blocks always carry this node's own id.
 */
package com.io.newchain.net;

import com.io.newchain.config.NodeProperties;
import com.io.newchain.model.Block;
import com.io.newchain.model.UtxoTx;

import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class GossipService {
    private final NodeProperties props;
    private final RestTemplate http;

    public GossipService(NodeProperties props, RestTemplate http) {
        this.props = props;
        this.http = http;
    }

    /**
     * A null or blank origin id sends the request without the origin header.
     */
    public void broadcastUtxo(UtxoTx tx, String originNodeId) {postToPeers("/api/peer/tx", tx, originNodeId);}

    public void broadcastBlock(Block b) {postToPeers("/api/peer/block", b, props.getId());}

    private void postToPeers(String path, Object body, String originNodeId) {
        List<String> peers = props.getPeers();
        if (peers == null || peers.isEmpty()) return; // single node
        HttpHeaders h = new HttpHeaders();
        h.setContentType(MediaType.APPLICATION_JSON);
        if (originNodeId != null && !originNodeId.isBlank()) {
            h.set("X-Origin-Node", originNodeId);
        }
        // One entity is reused for all peers, and the calls run one after another, so a slow peer
        // delays the peers after it.
        HttpEntity<Object> req = new HttpEntity<>(body, h);
        for (String peer : peers) {
            try {
                http.exchange(peer + path, HttpMethod.POST, req, Void.class);
            } catch (Exception ignored) {
                // best effort: unreachable peers are skipped
            }
        }
    }
}
