/*
 * Builds up a node's state (a mined block, a mint, a second block and a pending payment), restarts
 * the node from its data directory and checks that the HTTP view is unchanged after the stored
 * UTXO set was rewritten into a single legacy map. It then posts a longer competing branch to
 * check that block 2, loaded from disk, can still be reverted.
 */
package com.io.newchain;

import static com.io.newchain.TestNodes.AUTHORITY_KEY;
import static com.io.newchain.TestNodes.HTTP;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.io.newchain.consensus.RewardSchedule;
import com.io.newchain.model.Block;
import com.io.newchain.model.Utxo;
import com.io.newchain.model.WalletResponse;
import com.io.newchain.net.UtxoShardStore;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.springframework.context.ConfigurableApplicationContext;

class RestartTest {

    /**
     * Joins height, latest hash, the address's assets and the raw mempool into one string, so a
     * single equality compares all four.
     */
    static String view(String base, String address) {
        return String.join("\n", HTTP.getForObject(base + "/api/chain/height", String.class),
                HTTP.getForObject(base + "/api/chain/latest", JsonNode.class).get("hash").asText(),
                HTTP.getForObject(base + "/api/assets?address=" + address, String.class),
                HTTP.getForObject(base + "/api/mempool/raw-list", String.class));
    }

    @Test
    void aRestartedNodeHasTheSameChainBalancesAndMempool_evenFromAnOldSingleMapSnapshot() throws Exception {
        ConfigurableApplicationContext node = TestNodes.start("t-restart", true);
        String base = TestNodes.url(node);
        WalletResponse a = HTTP.getForObject(base + "/api/wallet/generate", WalletResponse.class);
        TestNodes.mine(base, a.address(), List.of());
        Block first = HTTP.getForObject(base + "/api/chain/raw/latest", Block.class);
        HTTP.postForEntity(base + "/api/txn/send", Map.of("to", a.address(), "amount", "1", "currency", "NCX",
                "senderPrivateKeyHex", a.privateKey()), String.class);
        // Mints a KEPT asset signed with the authority key, giving the snapshot a non-NCX UTXO.
        HTTP.postForEntity(base + "/api/txn/mint", Map.of("to", a.address(), "amount", 7, "currency", "KEPT",
                "tokenName", "Kept", "type", "NFT", "privateKeyHex", AUTHORITY_KEY), String.class);
        TestNodes.mineMempool(base, a.address());
        // This second send is never mined, so the mempool must survive the restart too.
        HTTP.postForEntity(base + "/api/txn/send", Map.of("to", a.address(), "amount", "1", "currency", "NCX",
                "senderPrivateKeyHex", a.privateKey()), String.class);
        String before = view(base, a.address());
        assertThat(before).contains("KEPT").contains("\"inputs\":[{");
        node.close();

        // turn the snapshot into the old single map, as an older node left it
        DB db = DBMaker.fileDB(new File("data/t-restart/state.db")).transactionEnable().make();
        ObjectMapper om = new ObjectMapper();
        UtxoShardStore shards = new UtxoShardStore(db, om);
        // Reads every UTXO out of the shard store, then empties it so only the legacy map holds
        // them.
        List<Utxo> utxos = shards.loadAll();
        shards.saveAll(List.of());
        // The old layout: one map named utxoSnapshot, from outpoint to the UTXO's JSON.
        var legacy = db.hashMap("utxoSnapshot", Serializer.STRING, Serializer.STRING).createOrOpen();
        for (Utxo u : utxos) legacy.put(u.outpoint(), om.writeValueAsString(u));
        db.commit();
        db.close();

        // fresh false keeps data/t-restart, so the node loads the rewritten snapshot.
        node = TestNodes.start("t-restart", false);
        base = TestNodes.url(node);
        assertThat(view(base, a.address())).isEqualTo(before);

        // a longer branch from block 1 reverts block 2, loaded at the start: its payment gives back block 1's coin
        String other = "0x00000000000000000000000000000000000000b2";
        Block sibling = TestNodes.block(first, other, List.of(), System.currentTimeMillis());
        HTTP.postForEntity(base + "/api/peer/block", sibling, Void.class);
        // A second block on the sibling makes that branch longer than the node's chain, so the
        // node switches to it.
        HTTP.postForEntity(base + "/api/peer/block", TestNodes.block(sibling, other, List.of(), System.currentTimeMillis()),
                Void.class);
        assertThat(HTTP.getForObject(base + "/api/chain/raw/block/2", Block.class).hash()).isEqualTo(sibling.hash());
        // With block 2 reverted, a's NCX falls back to block 1's single reward.
        assertThat(HTTP.getForObject(base + "/api/balanceByCurrency?currency=NCX&address=" + a.address(), JsonNode.class)
                .get("balance").asLong()).isEqualTo(RewardSchedule.subsidyAt());
        node.close();
    }
}
