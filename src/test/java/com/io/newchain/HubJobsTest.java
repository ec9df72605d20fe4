/*
 * Runs one hub node, started once and shared by every test, and drives it only over HTTP: wallets,
 * minting, payments, peer transactions and blocks, balances, explorer pages and state-file checks.
 * Blocks arrive through TestNodes.mine and POST /api/peer/block. Chain and mempool state pile up
 * across tests in no fixed order, so each test uses fresh wallets and compares against the tip or
 * height it reads first.
 */
package com.io.newchain;

import static com.io.newchain.TestNodes.AUTHORITY_KEY;
import static com.io.newchain.TestNodes.HTTP;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.io.newchain.consensus.RewardSchedule;
import com.io.newchain.crypto.Signatures;
import com.io.newchain.model.Block;
import com.io.newchain.model.TxIn;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;
import com.io.newchain.model.WalletResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/** The jobs of one hub with no miner: blocks come in as POST /api/peer/block. */
class HubJobsTest {
    /**
     * Static so the node is started once and its chain is shared by all tests in the class.
     */
    static ConfigurableApplicationContext hub;
    static String base;

    @BeforeAll
    static void startHub() {
        hub = TestNodes.start("t-hub", true);
        base = TestNodes.url(hub);
    }

    @AfterAll
    static void stopHub() {
        hub.close();
    }

    /**
     * Each call makes a new empty address, which keeps one test's balances out of another's.
     */
    static WalletResponse wallet() {
        return HTTP.getForObject(base + "/api/wallet/generate", WalletResponse.class);
    }

    static ResponseEntity<JsonNode> post(String path, Object body) {
        return HTTP.postForEntity(base + path, body, JsonNode.class);
    }

    static JsonNode get(String path) {
        return HTTP.getForObject(base + path, JsonNode.class);
    }

    /**
     * The 1000 here later lists as 100000000000, that is 1000 × 10^8 base units.
     */
    static ResponseEntity<JsonNode> mint(String to, String currency, String key) {
        return post("/api/txn/mint", Map.of("to", to, "amount", 1000, "currency", currency,
                "tokenName", "Gold", "type", "TOKEN", "privateKeyHex", key));
    }

    /**
     * The amount is decimal text in whole units. The sender's key travels in the body.
     */
    static ResponseEntity<JsonNode> send(WalletResponse from, String to, String amount, String currency) {
        return post("/api/txn/send", Map.of("to", to, "amount", amount, "currency", currency,
                "memo", "m", "senderPrivateKeyHex", from.privateKey()));
    }

    @Test
    void walletIsMadeAndDerivedAgainFromItsKey() {
        WalletResponse w = wallet();
        // 0x followed by 40 hex digits: the 20 address bytes.
        assertThat(w.address()).matches("0x[0-9a-f]{40}");
        // Deriving from the key returns the same address and public key, with the private key
        // field left null.
        assertThat(derive(w.privateKey()).getBody()).isEqualTo(new WalletResponse(w.address(), w.publicKey(), null));
        assertThat(derive("xyz").getStatusCode().value()).isEqualTo(400);
        // a key in the URL would stay in logs and histories
        assertThat(HTTP.getForEntity(base + "/api/wallet/generate?privateKeyHex=" + w.privateKey(), String.class)
                .getStatusCode().value()).isEqualTo(400);
    }

    /**
     * The key is sent as a form field in a POST body.
     */
    static ResponseEntity<WalletResponse> derive(String key) {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("privateKeyHex", key);
        return HTTP.postForEntity(base + "/api/wallet/generate", form, WalletResponse.class);
    }

    @Test
    void mintNeedsTheAuthorityKeyAndATokenName() {
        String to = wallet().address();
        // Only the authority key is accepted, and the minted transaction must then appear in the
        // mempool under its hash.
        ResponseEntity<JsonNode> ok = mint(to, "MINTED", AUTHORITY_KEY);
        assertThat(ok.getStatusCode().value()).isEqualTo(200);
        assertThat(get("/api/mempool/list").findValuesAsText("hash")).contains(ok.getBody().get("hash").asText());

        // Any other wallet's key is refused with 409.
        assertThat(mint(to, "OTHER", wallet().privateKey()).getStatusCode().value()).isEqualTo(409);
        // Without tokenName and type, even the authority key gets 400.
        assertThat(post("/api/txn/mint", Map.of("to", to, "amount", 1, "currency", "X", "privateKeyHex", AUTHORITY_KEY))
                .getStatusCode().value()).isEqualTo(400);
    }

    @Test
    void peerTxAndPeerBlock() {
        // A mint built by hand: no inputs, one output of 5 PEERTOKEN. The signature is added after
        // withHash. That order works because the canonical text leaves out both the hash and the
        // signatures.
        UtxoTx base0 = TestNodes.withHash(new UtxoTx(UUID.randomUUID().toString(), System.currentTimeMillis(), List.of(),
                List.of(new TxOut(wallet().address(), 5, "PEERTOKEN")), "{}", "", null));
        UtxoTx mint = new UtxoTx(base0.id(), base0.timestamp(), base0.inputs(), base0.outputs(), base0.memo(),
                base0.hash(), Signatures.sign(base0, AUTHORITY_KEY));
        HttpHeaders h = new HttpHeaders();
        h.set("X-Origin-Node", "peer-1");
        // The first submission, carrying an origin header, is accepted with 202.
        assertThat(HTTP.postForEntity(base + "/api/peer/tx", new HttpEntity<>(mint, h), Void.class)
                .getStatusCode().value()).isEqualTo(202);
        // Resending the same transaction gets 409.
        assertThat(HTTP.postForEntity(base + "/api/peer/tx", mint, Void.class).getStatusCode().value()).isEqualTo(409);

        assertThat(TestNodes.mine(base, wallet().address(), List.of(mint)).getStatusCode().value()).isEqualTo(202);
        // Once the mint is mined, it must leave the mempool.
        assertThat(get("/api/mempool/raw-list").findValuesAsText("id")).doesNotContain(mint.id());

        JsonNode tip = get("/api/chain/raw/latest");
        // A hash that does not match the block's contents is refused with 400.
        Map<String, Object> forged = Map.of("hash", "0bad", "previousHash", tip.get("hash").asText(), "nonce", 1,
                "timestamp", System.currentTimeMillis(), "transactions", List.of(), "difficulty", "0", "height", 99);
        assertThat(HTTP.postForEntity(base + "/api/peer/block", forged, Void.class).getStatusCode().value()).isEqualTo(400);
        Map<String, Object> orphan = new java.util.HashMap<>(forged);
        // A block with an unknown parent is refused too, not held back.
        orphan.put("previousHash", "unknown");
        assertThat(HTTP.postForEntity(base + "/api/peer/block", orphan, Void.class).getStatusCode().value()).isEqualTo(400);

        // a block is refused, and leaves no trace, when its proof of work is below the chain's difficulty,
        // its coinbase pays more than the subsidy, it holds an unsigned mint, or a payment in it fails
        Block parent = HTTP.getForObject(base + "/api/chain/raw/latest", Block.class);
        String x = wallet().address();
        UtxoTx unsignedMint = TestNodes.coinbase(x, 5);
        // Tries to spend the mint's output 0 with a key unrelated to its owner.
        UtxoTx stolen = TestNodes.payment(List.of(new TxIn(mint.id(), 0, "")), List.of(new TxOut(x, 5, "PEERTOKEN")),
                wallet().privateKey());
        // All four blocks sit on the same parent. The first differs from the others in the
        // difficulty it claims.
        for (Block bad : List.of(TestNodes.block(parent, List.of(TestNodes.coinbase(x, 1)), "1", System.currentTimeMillis()),
                TestNodes.block(parent, List.of(TestNodes.coinbase(x, 2 * RewardSchedule.subsidyAt())), "0",
                        System.currentTimeMillis()),
                TestNodes.block(parent, x, List.of(unsignedMint), System.currentTimeMillis()),
                TestNodes.block(parent, x, List.of(stolen), System.currentTimeMillis()))) {
            assertThat(HTTP.postForEntity(base + "/api/peer/block", bad, Void.class).getStatusCode().value()).isEqualTo(400);
        }
        // The tip must be unchanged and x must own nothing, so no refused block left state behind.
        assertThat(get("/api/chain/raw/latest").get("hash").asText()).isEqualTo(parent.hash());
        assertThat(get("/api/balance?address=" + x).get("balance").asLong()).isZero();
    }

    @Test
    void aPaymentSpendsOnlyItsOwnersOutputs_inTheirCurrency_withoutOverflow() {
        // Each bad payment below spends a's coinbase coin. Only the last one, with the right
        // owner, currency and amount, is accepted.
        WalletResponse a = wallet();
        String thief = wallet().address();
        JsonNode coin = minedCoin(a);
        List<TxIn> in = List.of(spend(coin));
        long amount = coin.get("amount").asLong();

        // Signed by a key that does not own the coin.
        assertThat(peerTx(TestNodes.payment(in, List.of(new TxOut(thief, amount, "NCX")), wallet().privateKey())))
                .isEqualTo(409);
        // The coin is NCX, so an output in GOLD is refused.
        assertThat(peerTx(TestNodes.payment(in, List.of(new TxOut(thief, amount, "GOLD")), a.privateKey()))).isEqualTo(409);
        // Two Long.MAX_VALUE outputs sum to -2 in long arithmetic, yet the payment must still be
        // refused.
        assertThat(peerTx(TestNodes.payment(in, List.of(new TxOut(thief, Long.MAX_VALUE, "NCX"),
                new TxOut(thief, Long.MAX_VALUE, "NCX")), a.privateKey()))).isEqualTo(409);
        assertThat(peerTx(TestNodes.payment(in, List.of(new TxOut(thief, amount, "NCX")), a.privateKey()))).isEqualTo(202);
    }

    /** Mines a block whose coinbase pays a, and returns that coin. */
    static JsonNode minedCoin(WalletResponse a) {
        TestNodes.mine(base, a.address(), List.of());
        // The wallet is fresh, so its first listed coin is the coinbase just mined.
        return get("/api/list?address=" + a.address()).get(0);
    }

    static TxIn spend(JsonNode coin) {
        return new TxIn(coin.get("txId").asText(), coin.get("index").asInt(), "");
    }

    static int peerTx(UtxoTx tx) {
        return HTTP.postForEntity(base + "/api/peer/tx", tx, Void.class).getStatusCode().value();
    }

    @Test
    void aBlockThatSpendsAPendingPaymentsInputDropsThatPaymentAndItsChild() {
        WalletResponse a = wallet();
        String b = wallet().address();
        JsonNode coin = minedCoin(a);
        // The second send has only the first send's unconfirmed change left to spend.
        String first = send(a, b, "1", "NCX").getBody().get("id").asText();
        String second = send(a, b, "2", "NCX").getBody().get("id").asText();

        // Spends a's coin directly. Mining it takes away the first payment's input, and with it
        // the output the second payment relies on.
        UtxoTx conflict = TestNodes.payment(List.of(spend(coin)), List.of(new TxOut(b, coin.get("amount").asLong(), "NCX")),
                a.privateKey());
        assertThat(TestNodes.mine(base, wallet().address(), List.of(conflict)).getStatusCode().value()).isEqualTo(202);
        assertThat(get("/api/mempool/raw-list").findValuesAsText("id")).doesNotContain(first, second);
    }

    @Test
    void balancesAfterACoinbaseAndAMint() {
        WalletResponse a = wallet();
        TestNodes.mine(base, a.address(), List.of());
        mint(a.address(), "GOLD", AUTHORITY_KEY);
        // The mint is mined with another address as miner, so a receives exactly one coinbase.
        TestNodes.mineMempool(base, wallet().address());

        String q = "?address=" + a.address();
        // 951290000 base units print as 9.5129, which implies 8 decimals. The currency is also
        // matched in lowercase.
        assertThat(get("/api/balanceByCurrency" + q + "&currency=ncx").get("balanceFormatted").asText()).isEqualTo("9.5129");
        // The plain balance adds across currencies: 951290000 NCX plus 100000000000 GOLD.
        assertThat(get("/api/balance" + q).get("balance").asLong()).isEqualTo(951290000L + 100000000000L);
        assertThat(get("/api/list" + q)).hasSize(2);
        assertThat(get("/api/listByCurrency" + q + "&currency=GOLD").findValuesAsText("amount")).containsExactly("100000000000");
        assertThat(get("/api/assets" + q).findValuesAsText("currency")).containsExactlyInAnyOrder("NCX", "GOLD");
    }

    @Test
    void sendPaysAndReturnsChange_andChainedPaymentsStayInOrderUntilMined() {
        WalletResponse a = wallet();
        String b = wallet().address();
        TestNodes.mine(base, a.address(), List.of());

        ResponseEntity<JsonNode> first = send(a, b, "1", "NCX");
        assertThat(first.getStatusCode().value()).isEqualTo(200);
        // 9.5129 minus 1 leaves change of 8.5129, paid back to a as the second output.
        assertThat(first.getBody().get("to").findValuesAsText("amountFormatted")).containsExactly("1", "8.5129");
        assertThat(first.getBody().get("to").get(1).get("address").asText()).isEqualTo(a.address());
        // the second payment can only spend the first one's unconfirmed change
        ResponseEntity<JsonNode> second = send(a, b, "2", "NCX");
        assertThat(second.getStatusCode().value()).isEqualTo(200);
        String firstId = first.getBody().get("id").asText();
        String secondId = second.getBody().get("id").asText();

        ResponseEntity<JsonNode> tooMuch = send(a, b, "100", "NCX");
        assertThat(tooMuch.getStatusCode().value()).isEqualTo(400);
        // The error must quote the figure 951290000 in base units.
        assertThat(tooMuch.getBody().get("message").asText()).contains("951290000");
        // An address that is too short is refused.
        assertThat(send(a, "0x12", "1", "NCX").getStatusCode().value()).isEqualTo(400);
        assertThat(post("/api/txn/send", Map.of("to", b, "amount", "1", "currency", "NCX", "senderPrivateKeyHex", "zz"))
                .getStatusCode().value()).isEqualTo(400);

        List<String> raw = get("/api/mempool/raw-list").findValuesAsText("id");
        // The mempool must keep the chained payments parent first.
        assertThat(raw.indexOf(firstId)).isLessThan(raw.indexOf(secondId));
        assertThat(get("/api/mempool/list").findValuesAsText("id")).containsSubsequence(firstId, secondId);
        assertThat(get("/api/txn/unconfirmed").findValuesAsText("id")).containsSubsequence(firstId, secondId);
        assertThat(get("/api/txn/unconfirmed").findValuesAsText("memo")).noneMatch(m -> m.contains("tokenName"));

        String hash = second.getBody().get("hash").asText();
        assertThat(get("/api/txn/by-hash?hash=" + hash).get("confirmed").asBoolean()).isFalse();
        // Mines every pending transaction, including both payments, into the new tip block.
        TestNodes.mineMempool(base, wallet().address());
        JsonNode found = get("/api/txn/by-hash?hash=" + hash);
        assertThat(found.get("confirmed").asBoolean()).isTrue();
        // The payment's block is the tip, so its height equals the chain height.
        assertThat(found.get("blockHeight").asLong()).isEqualTo(get("/api/chain/height").get("height").asLong());
        assertThat(HTTP.getForEntity(base + "/api/txn/by-hash?hash=nope", String.class).getStatusCode().value()).isEqualTo(404);

        // b received 1 + 2 = 3.
        assertThat(get("/api/balanceByCurrency?address=" + b + "&currency=NCX").get("balanceFormatted").asText()).isEqualTo("3");
        JsonNode confirmed = get("/api/txn/confirmed?limit=3");
        assertThat(confirmed).hasSize(3);
        // The newest confirmed entry is the latest block's coinbase.
        assertThat(confirmed.get(0).get("memo").asText()).isEqualTo("BLOCK_REWARD");
        assertThat(confirmed.findValuesAsText("id")).contains(firstId, secondId);
    }

    @Test
    void explorerAndRawChain() {
        // Two blocks make sure the height is at least 2, which the h - 1 and h - 2 pages below
        // need.
        TestNodes.mine(base, wallet().address(), List.of());
        TestNodes.mine(base, wallet().address(), List.of());
        long h = get("/api/chain/height").get("height").asLong();
        JsonNode latest = get("/api/chain/latest");
        assertThat(latest.get("height").asLong()).isEqualTo(h);
        assertThat(latest.get("hash").asText()).isEqualTo(get("/api/chain/raw/latest").get("hash").asText());

        JsonNode page = get("/api/chain/blocks?size=2");
        assertThat(page.get("items").findValuesAsText("height")).containsExactly(String.valueOf(h), String.valueOf(h - 1));
        // Pages run newest first. With size 2 from h, the next cursor is h - 2.
        assertThat(page.get("nextCursor").asLong()).isEqualTo(h - 2);
        JsonNode next = get("/api/chain/blocks?size=2&cursor=" + (h - 2));
        assertThat(next.get("items").get(0).get("height").asLong()).isEqualTo(h - 2);

        // Genesis carries the literal hash GENESIS, and block 1 points to it.
        assertThat(get("/api/chain/block/1").get("previousHash").asText()).isEqualTo("GENESIS");
        assertThat(HTTP.getForEntity(base + "/api/chain/block/" + (h + 1), String.class).getStatusCode().value()).isEqualTo(404);
        // The chain ends at h, so a limit of 5 from h - 1 gives only two blocks.
        assertThat(get("/api/chain/range?from=" + (h - 1) + "&limit=5").findValuesAsText("height"))
                .containsExactly(String.valueOf(h - 1), String.valueOf(h));

        assertThat(get("/api/chain/raw/height").get("height").asLong()).isEqualTo(h);
        assertThat(get("/api/chain/raw/block/" + h).get("hash").asText()).isEqualTo(latest.get("hash").asText());
        assertThat(get("/api/chain/raw/range?from=0&limit=2").get(0).get("hash").asText()).isEqualTo("GENESIS");
    }

    @Test
    void checkStateReadsACopyOfTheNodesStateDb() throws Exception {
        TestNodes.mine(base, wallet().address(), List.of());
        // The mint leaves at least one pending transaction, so the copy's mempool has something to
        // compare.
        mint(wallet().address(), "STATECHECK", AUTHORITY_KEY);
        Path copy = Files.createTempFile("state-copy", ".db");
        Files.copy(Path.of("data", "t-hub", "state.db"), copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        JsonNode state = upload(new FileSystemResource(copy)).getBody();
        // Heights 0..h make h + 1 blocks.
        assertThat(state.get("chain")).hasSize(get("/api/chain/height").get("height").asInt() + 1);
        assertThat(state.get("txn").size()).isGreaterThan(0);
        assertThat(state.get("mempool").findValuesAsText("id"))
                .containsAll(get("/api/mempool/raw-list").findValuesAsText("id"));

        ResponseEntity<JsonNode> junk = upload(namedBytes("not a store".getBytes()));
        assertThat(junk.getStatusCode().value()).isEqualTo(400);
        assertThat(junk.getBody().get("error").asText()).isEqualTo("failed to read uploaded state.db");
        ResponseEntity<JsonNode> empty = upload(namedBytes(new byte[0]));
        // An empty upload is reported against the form field file.
        assertThat(empty.getBody().get("field").asText()).isEqualTo("file");
        Files.delete(copy);
    }

    static ResponseEntity<JsonNode> upload(Object file) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", file);
        return post("/api/chain/check-state", form);
    }

    /**
     * Spring's form converter only sends a resource as a file part when it has a file name, and
     * ByteArrayResource has none by default.
     */
    static ByteArrayResource namedBytes(byte[] bytes) {
        return new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return "state.db";
            }
        };
    }
}
