package com.io.newchain;

import com.io.newchain.consensus.RewardSchedule;
import com.io.newchain.core.Blockchain;
import com.io.newchain.crypto.Signatures;
import com.io.newchain.crypto.TxHash;
import com.io.newchain.model.Block;
import com.io.newchain.model.TxIn;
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
    /**
     * One client shared by every test and node.
     */
    public static final TestRestTemplate HTTP = new TestRestTemplate();

    private TestNodes() {
    }

    /** A node on a free port (unless args name one) with a one-character difficulty prefix and a fresh data/&lt;id&gt;. */
    public static ConfigurableApplicationContext start(String nodeId, boolean fresh, String... args) {
        // Without fresh the data directory stays, which is how a restart reloads its state.
        if (fresh) FileSystemUtils.deleteRecursively(new File("data", nodeId));
        // Port 0 lets the server pick a free port; when args name a port the empty string is
        // dropped by the filter below.
        String port = Stream.of(args).anyMatch(a -> a.startsWith("--server.port=")) ? "" : "--server.port=0";
        // Difficulty prefix "0" matches the difficulty that block() declares.
        String[] all = Stream.concat(Stream.of(port, "--node.id=" + nodeId,
                "--chain.difficulty-prefix=0", "--node.wait.stableSeconds=1", "--node.wait.pollMs=100"),
                Stream.of(args)).filter(a -> !a.isEmpty()).toArray(String[]::new);
        return new SpringApplicationBuilder(NewchainApplication.class).run(all);
    }

    public static String url(ConfigurableApplicationContext ctx) {
        // Spring Boot sets local.server.port to the port actually bound, which differs from 0.
        return "http://localhost:" + ctx.getEnvironment().getProperty("local.server.port");
    }

    /** Mines a block on the node's tip (coinbase to coinbaseTo, then txs) and posts it to /api/peer/block. */
    public static ResponseEntity<Void> mine(String base, String coinbaseTo, List<UtxoTx> txs) {
        Block tip = HTTP.getForObject(base + "/api/chain/raw/latest", Block.class);
        return HTTP.postForEntity(base + "/api/peer/block", block(tip, coinbaseTo, txs, System.currentTimeMillis()), Void.class);
    }

    /** A block with a valid proof of work on parent, stamped with timestamp. */
    public static Block block(Block parent, String coinbaseTo, List<UtxoTx> txs, long timestamp) {
        // The coinbase comes first and always pays subsidyAt(), whatever the height.
        List<UtxoTx> all = new ArrayList<>(List.of(coinbase(coinbaseTo, RewardSchedule.subsidyAt())));
        all.addAll(txs);
        return block(parent, all, "0", timestamp);
    }

    /** A block of exactly these txs whose hash starts with difficulty, and which declares it. */
    public static Block block(Block parent, List<UtxoTx> all, String difficulty, long timestamp) {
        long nonce = 0;
        while (!Blockchain.calculateHash(parent.hash(), nonce, all).startsWith(difficulty)) nonce++;
        // The hash is recomputed for the found nonce; height is parent height plus one.
        return new Block(Blockchain.calculateHash(parent.hash(), nonce, all), parent.hash(), nonce,
                timestamp, all, difficulty, parent.height() + 1);
    }

    public static UtxoTx coinbase(String to, long amount) {
        // No inputs; hashed with an empty hash and no authority signature.
        return withHash(new UtxoTx(UUID.randomUUID().toString(), System.currentTimeMillis(), List.of(),
                List.of(new TxOut(to, amount, "NCX")), "BLOCK_REWARD", "", null));
    }

    /** A payment of these inputs, each signed with key as SendController signs them. */
    public static UtxoTx payment(List<TxIn> inputs, List<TxOut> outputs, String key) {
        // Hashed before the inputs carry signatures.
        UtxoTx unsigned = withHash(new UtxoTx(UUID.randomUUID().toString(), System.currentTimeMillis(), inputs,
                outputs, "", "", null));
        // Signature followed by the public key; every input gets the same string.
        String sig = Signatures.sign(unsigned, key) + Signatures.publicKeyOf(key);
        return new UtxoTx(unsigned.id(), unsigned.timestamp(),
                inputs.stream().map(in -> new TxIn(in.prevTxId(), in.prevIndex(), sig)).toList(),
                outputs, unsigned.memo(), unsigned.hash(), null);
    }

    /** Mines the node's whole mempool into a block. */
    public static ResponseEntity<Void> mineMempool(String base, String coinbaseTo) {
        // The mempool as listed, in its order, after the coinbase.
        return mine(base, coinbaseTo, List.of(HTTP.getForObject(base + "/api/mempool/raw-list", UtxoTx[].class)));
    }

    public static UtxoTx withHash(UtxoTx tx) {
        // Only the hash changes; the authority signature is kept.
        return new UtxoTx(tx.id(), tx.timestamp(), tx.inputs(), tx.outputs(), tx.memo(), TxHash.of(tx), tx.authSigHex());
    }
}
