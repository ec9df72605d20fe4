/*
 * Mines one block on a fresh node, then posts a competing block on genesis from another address,
 * followed by that block's child. The node must end on the two-block branch. Block 1 becomes the
 * sibling, the node's own reward disappears, and the other address holds both subsidies.
 */
package com.io.newchain;

import static com.io.newchain.TestNodes.HTTP;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.io.newchain.consensus.RewardSchedule;
import com.io.newchain.model.Block;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/** Two miners that find a block at the same height: the loser must follow the longer branch. */
class ForkTest {

    @Test
    void aNodeTakesAnOlderSiblingOfItsTipThenItsChild_andEndsOnThatBranch() {
        ConfigurableApplicationContext node = TestNodes.start("t-fork", true);
        try {
            String base = TestNodes.url(node);
            String own = "0x00000000000000000000000000000000000000a1";
            String other = "0x00000000000000000000000000000000000000b2";
            Block genesis = HTTP.getForObject(base + "/api/chain/raw/block/0", Block.class);
            // Built on genesis, so it competes at height 1 with the block mined next. Its
            // timestamp is a second older.
            Block sibling = TestNodes.block(genesis, other, List.of(), System.currentTimeMillis() - 1000);
            assertThat(TestNodes.mine(base, own, List.of()).getStatusCode().value()).isEqualTo(202);

            // Accepted although it does not extend the current tip.
            assertThat(HTTP.postForEntity(base + "/api/peer/block", sibling, Void.class).getStatusCode().value())
                    .isEqualTo(202);
            Block child = TestNodes.block(sibling, other, List.of(), System.currentTimeMillis());
            // This child gives the sibling's branch height 2 against the local branch's 1, which
            // makes it the longer one.
            assertThat(HTTP.postForEntity(base + "/api/peer/block", child, Void.class).getStatusCode().value())
                    .isEqualTo(202);

            assertThat(HTTP.getForObject(base + "/api/chain/raw/latest", Block.class).hash()).isEqualTo(child.hash());
            assertThat(HTTP.getForObject(base + "/api/chain/raw/block/1", Block.class).hash()).isEqualTo(sibling.hash());
            // The coinbase of the abandoned block no longer counts.
            assertThat(HTTP.getForObject(base + "/api/balance?address=" + own, JsonNode.class).get("balance").asLong())
                    .isZero();
            assertThat(HTTP.getForObject(base + "/api/balance?address=" + other, JsonNode.class).get("balance").asLong())
                    .isEqualTo(2 * RewardSchedule.subsidyAt());
        } finally {
            // In finally, so the node stops even when an assertion fails.
            node.close();
        }
    }
}
