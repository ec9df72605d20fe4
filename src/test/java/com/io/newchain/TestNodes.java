package com.io.newchain;

import com.io.newchain.b.c;
import com.io.newchain.consensus.RewardSchedule;
import com.io.newchain.core.Blockchain;
import com.io.newchain.model.Block;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.util.FileSystemUtils;

/** Starts nodes as the jar does, and mines blocks the way a miner's GossipService posts them. */
public final class TestNodes {
    /** The development mint authority of application.properties (README). */
    public static final String AUTHORITY_KEY = "e4bbff28b338fcffcd7bff94aecbcf3a006e3d74d36e33fb96b9f41ff4803dcf";
    public static final TestRestTemplate HTTP = new TestRestTemplate();

    private TestNodes() {
    }

    /** A node on a free port with a one-character difficulty prefix and a fresh data/&lt;id&gt;. */
    public static ConfigurableApplicationContext start(String nodeId, boolean fresh, String... args) {
        if (fresh) FileSystemUtils.deleteRecursively(new File("data", nodeId));
        String[] all = Stream.concat(Stream.of("--server.port=0", "--node.id=" + nodeId,
                "--chain.difficulty-prefix=0", "--node.wait.stableSeconds=1", "--node.wait.pollMs=100"),
                Stream.of(args)).toArray(String[]::new);
        return new SpringApplicationBuilder(NewchainApplication.class).run(all);
    }

    public static String url(ConfigurableApplicationContext ctx) {
        return "http://localhost:" + ctx.getEnvironment().getProperty("local.server.port");
    }

    /** Mines a block on the node's tip (coinbase to coinbaseTo, then txs) and posts it to /api/peer/block. */
    public static ResponseEntity<Void> mine(String base, String coinbaseTo, List<UtxoTx> txs) {
        Block tip = HTTP.getForObject(base + "/api/chain/raw/latest", Block.class);
        return HTTP.postForEntity(base + "/api/peer/block", block(tip, coinbaseTo, txs, System.currentTimeMillis()), Void.class);
    }

    /** A block with a valid proof of work on parent, stamped with timestamp. */
    public static Block block(Block parent, String coinbaseTo, List<UtxoTx> txs, long timestamp) {
        UtxoTx coinbase = withHash(new UtxoTx(UUID.randomUUID().toString(), System.currentTimeMillis(), List.of(),
                List.of(new TxOut(coinbaseTo, RewardSchedule.subsidyAt(), "NCX")), "BLOCK_REWARD", "", null));
        List<UtxoTx> all = new ArrayList<>(List.of(coinbase));
        all.addAll(txs);
        long nonce = 0;
        while (!Blockchain.calculateHash(parent.hash(), nonce, all).startsWith("0")) nonce++;
        return new Block(Blockchain.calculateHash(parent.hash(), nonce, all), parent.hash(), nonce,
                timestamp, all, "0", parent.height() + 1);
    }

    /** Mines the node's whole mempool into a block. */
    public static ResponseEntity<Void> mineMempool(String base, String coinbaseTo) {
        return mine(base, coinbaseTo, List.of(HTTP.getForObject(base + "/api/mempool/raw-list", UtxoTx[].class)));
    }

    public static UtxoTx withHash(UtxoTx tx) {
        return new UtxoTx(tx.id(), tx.timestamp(), tx.inputs(), tx.outputs(), tx.memo(), c.b(tx), tx.authSigHex());
    }
}
