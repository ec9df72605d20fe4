/*
 * Runs a hub and a pool node that peers with it, and drives the pool node's mining endpoints as
 * workers would: register, fetch a job, search a nonce locally, submit it. Both nodes live for the
 * whole class, so worker registrations and the chain tip carry over between tests. The nonce
 * helper reuses Blockchain.calculateHash, so a share's proof matches what the node checks.
 */
package com.io.newchain;

import static com.io.newchain.TestNodes.HTTP;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.io.newchain.core.Blockchain;
import com.io.newchain.core.MintQueue;
import com.io.newchain.crypto.Signatures;
import com.io.newchain.model.MiningJob;
import com.io.newchain.model.MiningShare;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;

/** A pool worker mining through a node synced to the hub (no solo mining window in the test's time). */
class PoolMiningTest {
    static final String OPERATOR = "0x00000000000000000000000000000000000000a1";
    static final String W1 = "0x00000000000000000000000000000000000000b1";
    static final String W2 = "0x00000000000000000000000000000000000000b2";
    static ConfigurableApplicationContext hub;
    static ConfigurableApplicationContext node;
    static String hubUrl;
    static String nodeUrl;

    @BeforeAll
    static void startHubAndPoolNode() {
        hub = TestNodes.start("t-phub", true);
        hubUrl = TestNodes.url(hub);
        // The cron expression fires only at midnight once a year, so the node's own scheduled
        // mining stays out of the way.
        node = TestNodes.start("t-pool", true, "--node.peers=" + hubUrl, "--mining.enabled=true",
                "--mining.minerAddress=" + OPERATOR, "--mining.cron=0 0 0 1 1 *");
        nodeUrl = TestNodes.url(node);
        // Waits up to 30 seconds until the pool node answers a job request with a 2xx status.
        await().atMost(Duration.ofSeconds(30)).until(() -> job().getStatusCode().is2xxSuccessful());
    }

    @AfterAll
    static void stop() {
        node.close();
        hub.close();
    }

    static ResponseEntity<MiningJob> job() {
        return HTTP.getForEntity(nodeUrl + "/api/mining/job", MiningJob.class);
    }

    /**
     * Counts up from 0 and returns the first nonce whose hash does (valid true) or does not (valid
     * false) start with the job's prefix; the false case gives a share that must be refused.
     */
    static long nonce(MiningJob job, boolean valid) {
        long n = 0;
        while (Blockchain.calculateHash(job.previousHash(), n, job.transactions()).startsWith(job.difficultyPrefix()) != valid) n++;
        return n;
    }

    static ResponseEntity<String> submit(MiningJob job, long nonce) {
        return HTTP.postForEntity(nodeUrl + "/api/mining/submit", new MiningShare(job.jobId(), nonce), String.class);
    }

    /**
     * Only the HTTP status code comes back.
     */
    static int register(String path, String workerId, String address) {
        return HTTP.postForEntity(nodeUrl + "/api/mining/" + path, Map.of("workerId", workerId, "walletAddress", address),
                String.class).getStatusCode().value();
    }

    @Test
    void workersShareTheRewardOfABlockThatReachesTheHub() throws Exception {
        assertThat(register("register", "w1", W1)).isEqualTo(200);
        assertThat(register("register", "w2", W2)).isEqualTo(200);
        MiningJob job = job().getBody();
        // The job must build on the node's current tip.
        assertThat(job.previousHash()).isEqualTo(HTTP.getForObject(nodeUrl + "/api/chain/raw/latest", Map.class).get("hash"));
        // 237822500 + 237822500 = 475645000, so the operator takes half the coinbase and the two
        // registered workers split the rest evenly.
        assertThat(job.transactions().get(0).outputs()).containsExactly(
                new TxOut(OPERATOR, 475645000L, "NCX"), new TxOut(W1, 237822500L, "NCX"), new TxOut(W2, 237822500L, "NCX"));

        Map<String, Object> accepted = new ObjectMapper().readValue(submit(job, nonce(job, true)).getBody(), Map.class);
        // Jackson reads small JSON numbers into a Map as Integer, hence the int cast.
        assertThat(accepted).containsEntry("status", "accepted").containsEntry("height", (int) job.height());
        // The accepted block must reach the hub: poll for up to 10 seconds until the hub's latest
        // hash is the one the node reported.
        await().atMost(Duration.ofSeconds(10)).until(() ->
                accepted.get("hash").equals(HTTP.getForObject(hubUrl + "/api/chain/raw/latest", Map.class).get("hash")));
        // W2's balance on the hub is exactly its coinbase share.
        assertThat(HTTP.getForObject(hubUrl + "/api/balance?address=" + W2, Map.class)).containsEntry("balance", 237822500);

        // After w2 leaves, the next job's coinbase pays only the operator and w1.
        assertThat(register("unregister", "w2", "")).isEqualTo(200);
        assertThat(job().getBody().transactions().get(0).outputs()).extracting(TxOut::address).containsExactly(OPERATOR, W1);
        // Leaves no workers registered on the shared node for the other tests.
        assertThat(register("unregister", "w1", "")).isEqualTo(200);
    }

    @Test
    void everyJobAtATipCarriesTheQueuedMints_andTheyLeaveWithTheBlock() {
        UtxoTx unsigned = TestNodes.withHash(new UtxoTx(UUID.randomUUID().toString(), System.currentTimeMillis(),
                List.of(), List.of(new TxOut(W1, 5, "QUEUED")), "{}", "", null));
        UtxoTx mint = new UtxoTx(unsigned.id(), unsigned.timestamp(), unsigned.inputs(), unsigned.outputs(),
                unsigned.memo(), unsigned.hash(), Signatures.sign(unsigned, TestNodes.AUTHORITY_KEY));
        node.getBean(MintQueue.class).enqueue(mint); // as LeafTxSubscriber queues a mint the hub pushes
        // Two jobs at the same tip must both carry the queued mint, not just the first one handed
        // out.
        MiningJob first = job().getBody();
        MiningJob second = job().getBody();
        assertThat(first.transactions()).contains(mint);
        assertThat(second.transactions()).contains(mint);
        // The accepted share puts the mint in a block, so the following job drops it.
        assertThat(submit(second, nonce(second, true)).getStatusCode().value()).isEqualTo(200);
        assertThat(job().getBody().transactions()).doesNotContain(mint);
    }

    @Test
    void badSharesStaleJobsAndNodesThatDoNotMineAreRefused() {
        assertThat(register("register", " ", W1)).isEqualTo(400);
        // Both jobs are issued at the same tip.
        MiningJob stale = job().getBody();
        MiningJob fresh = job().getBody();
        // A nonce that misses the prefix gets 400, as does a share for an unknown job id.
        assertThat(submit(fresh, nonce(fresh, false)).getStatusCode().value()).isEqualTo(400);
        assertThat(submit(new MiningJob("no-such-job", null, 0, "0", null), 1).getStatusCode().value()).isEqualTo(400);
        assertThat(submit(fresh, nonce(fresh, true)).getStatusCode().value()).isEqualTo(200);
        // Once fresh's block moved the tip, a share for stale answers 409.
        assertThat(submit(stale, nonce(stale, true)).getStatusCode().value()).isEqualTo(409);
        // The hub was started without mining enabled, and its job endpoint answers 500.
        assertThat(HTTP.getForEntity(hubUrl + "/api/mining/job", String.class).getStatusCode().value()).isEqualTo(500);
    }
}
