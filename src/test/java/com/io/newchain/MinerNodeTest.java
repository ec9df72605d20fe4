/*
 * Starts a hub, funds a wallet with a mined coinbase and leaves one payment pending. It then
 * starts a miner that peers with the hub and mines every second. The ordered tests share the
 * static nodes and state. They check, in turn, that the miner syncs and its blocks reach the hub,
 * that transactions submitted to the hub get mined, that the hub's peer count follows the miner,
 * and that a node started while the hub is down connects once the hub returns. Test 3 closes the
 * miner and test 4 restarts the hub, so the order is required.
 */
package com.io.newchain;

import static com.io.newchain.TestNodes.AUTHORITY_KEY;
import static com.io.newchain.TestNodes.HTTP;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.io.newchain.model.WalletResponse;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.ConfigurableApplicationContext;

/** A hub and a miner node started against it, as the README starts them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MinerNodeTest {
    static final String MINER_ADDRESS = "0x00000000000000000000000000000000000000aa";
    static ConfigurableApplicationContext hub;
    static ConfigurableApplicationContext miner;
    static String hubUrl;
    static String minerUrl;
    static WalletResponse funded;
    static String syncedPaymentHash;

    @BeforeAll
    static void startHubThenMiner() {
        hub = TestNodes.start("t-mhub", true);
        hubUrl = TestNodes.url(hub);
        // A hub running alone reports 503 on its readiness probe.
        assertThat(HTTP.getForEntity(hubUrl + "/actuator/health/readiness", String.class).getStatusCode().value())
                .isEqualTo(503);
        funded = HTTP.getForObject(hubUrl + "/api/wallet/generate", WalletResponse.class);
        TestNodes.mine(hubUrl, funded.address(), List.of());
        // pending on the hub before the miner exists: only its mempool sync can bring it over
        syncedPaymentHash = pay("1").get("hash").asText();

        // A six-field Spring cron of all stars fires every second.
        miner = TestNodes.start("t-miner", true, "--node.peers=" + hubUrl, "--mining.enabled=true",
                "--mining.minerAddress=" + MINER_ADDRESS, "--mining.cron=* * * * * *");
        minerUrl = TestNodes.url(miner);
    }

    @AfterAll
    static void stop() {
        // Test 3 may already have closed the miner.
        if (miner.isActive()) miner.close();
        hub.close();
    }

    static JsonNode pay(String amount) {
        return HTTP.postForObject(hubUrl + "/api/txn/send", Map.of("to", MINER_ADDRESS, "amount", amount,
                "currency", "NCX", "senderPrivateKeyHex", funded.privateKey()), JsonNode.class);
    }

    static JsonNode get(String base, String path) {
        return HTTP.getForObject(base + path, JsonNode.class);
    }

    static boolean confirmedOnHub(String hash) {
        return get(hubUrl, "/api/txn/by-hash?hash=" + hash).path("confirmed").asBoolean();
    }

    @Test
    @Order(1)
    void minerSyncsMinesAndItsBlocksReachTheHub() {
        // Waits until the hub has at least 3 blocks and both nodes share the same tip, which shows
        // the miner's blocks reached the hub.
        await().atMost(Duration.ofSeconds(60)).until(() -> get(hubUrl, "/api/chain/height").get("height").asLong() >= 3
                && get(minerUrl, "/api/chain/raw/latest").get("hash").equals(get(hubUrl, "/api/chain/raw/latest").get("hash")));
        assertThat(get(minerUrl, "/api/chain/raw/block/1")).isEqualTo(get(hubUrl, "/api/chain/raw/block/1"));
        assertThat(get(hubUrl, "/api/chain/latest").get("transactions").get(0).get("memo").asText()).isEqualTo("BLOCK_REWARD");
        assertThat(get(hubUrl, "/api/balance?address=" + MINER_ADDRESS).get("balance").asLong()).isPositive();
        // This payment existed before the miner did, so only the miner's mempool sync could get it
        // mined.
        await().atMost(Duration.ofSeconds(30)).until(() -> confirmedOnHub(syncedPaymentHash));
    }

    @Test
    @Order(2)
    void transactionsAcceptedOnTheHubAreMinedByTheMiner() {
        // Submitted to the hub while the miner runs, so the miner must receive it and mine it.
        String payment = pay("2").get("hash").asText();
        String mint = HTTP.postForObject(hubUrl + "/api/txn/mint", Map.of("to", MINER_ADDRESS, "amount", 3,
                "currency", "PUSHED", "tokenName", "Pushed", "type", "TOKEN", "privateKeyHex", AUTHORITY_KEY),
                JsonNode.class).get("hash").asText();
        await().atMost(Duration.ofSeconds(30)).until(() -> confirmedOnHub(payment) && confirmedOnHub(mint));
        assertThat(get(hubUrl, "/api/mempool/raw-list")).isEmpty();
        // Each transaction must be confirmed exactly once.
        assertThat(get(hubUrl, "/api/txn/confirmed?limit=100").findValuesAsText("hash")).containsOnlyOnce(mint, payment);
    }

    @Test
    @Order(3)
    void peerCountFollowsTheMinersConnection() {
        // The miner is the hub's only peer.
        assertThat(get(hubUrl, "/api/chain/node/count").get("connected").asInt()).isEqualTo(1);
        miner.close();
        await().atMost(Duration.ofSeconds(10)).until(() -> get(hubUrl, "/api/chain/node/count").get("connected").asInt() == 0);
    }

    @Test
    @Order(4)
    void aNodeStartedWhileTheHubIsDownTakesItsPushesOnceTheHubIsBack() {
        // Keeps the port so the restarted hub answers at the same hubUrl that the leaf names as
        // its peer.
        String port = hub.getEnvironment().getProperty("local.server.port");
        hub.close();
        ConfigurableApplicationContext leaf = TestNodes.start("t-leaf", true, "--node.peers=" + hubUrl);
        try {
            hub = TestNodes.start("t-mhub", false, "--server.port=" + port);
            // The count reaches 1 only when the leaf, started while the hub was down, connects
            // after the restart.
            await().atMost(Duration.ofSeconds(30)).until(() -> get(hubUrl, "/api/chain/node/count").get("connected").asInt() == 1);
        } finally {
            // The leaf closes even if the wait times out.
            leaf.close();
        }
    }
}
