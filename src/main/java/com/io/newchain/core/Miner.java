/*
 * Builds one block on the current tip and searches for a nonce whose hash starts with the
 * configured difficulty prefix. mineOnce snapshots the tip and prices every mempool transaction to
 * total the fees. It then creates a coinbase paying subsidy plus fees to the given address and
 * appends queued mint transactions and the mempool. Hashing tries nonces from 1 upward and returns
 * null if the mining switch turns off or the tip moves. A found block is gossiped only if
 * acceptOrReorg takes it.
 */
package com.io.newchain.core;

import com.io.newchain.config.ChainProperties;
import com.io.newchain.consensus.RewardSchedule;
import com.io.newchain.crypto.TxHash;
import com.io.newchain.model.Block;
import com.io.newchain.model.TxIn;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.Utxo;
import com.io.newchain.model.UtxoTx;
import com.io.newchain.net.GossipService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class Miner {
    private static final Logger log = LoggerFactory.getLogger(Miner.class);

    private final Blockchain blockchain;
    private final UtxoMempool mempool;
    private final UtxoValidator validator;
    private final UtxoSet utxoSet;
    private final GossipService gossip;
    private final MintQueue mintQueue;
    /**
     * Read once at construction, so later configuration changes do not reach this miner.
     */
    private final String difficultyPrefix;

    // Safe-sync switch
    private final MiningSwitch miningSwitch;

    public Miner(Blockchain blockchain,
                 UtxoMempool mempool,
                 UtxoValidator validator,
                 UtxoSet utxoSet,
                 GossipService gossip,
                 MintQueue mintQueue,
                 ChainProperties chainProps,
                 MiningSwitch miningSwitch) {
        this.blockchain = blockchain;
        this.mempool = mempool;
        this.validator = validator;
        this.utxoSet = utxoSet;
        this.gossip = gossip;
        this.mintQueue = mintQueue;
        this.difficultyPrefix = chainProps.getDifficultyPrefix();
        this.miningSwitch = miningSwitch;
    }

    /**
     * synchronized, so calls on the same Miner run one at a time. null means no block was added,
     * for any of several reasons.
     */
    public synchronized Block mineOnce(String minerAddress) {
        if (!miningSwitch.isEnabled()) return null; // do not mine during safe-sync

        // Snapshot base
        String baseTipHash = blockchain.tipHash();
        // Both version and hash are checked at every nonce; a change in either means the chain
        // moved and the work is stale.
        long baseTipVersion = blockchain.tipVersion();
        long height = blockchain.height();

        // Collect fees for the coinbase
        List<UtxoTx> mempoolSnapshot = mempool.topologicallySorted();
        long fees = 0L;
        for (UtxoTx tx : mempoolSnapshot) {
            if (!miningSwitch.isEnabled()) return null; // early-exit if mining was disabled
            if (tx.inputs().isEmpty()) continue;
            long inSum = 0L;
            // Each input is priced from the confirmed UTXO set, or else from an unconfirmed
            // mempool output. A duplicate input, a missing input, or outputs above inputs throws
            // out of mineOnce. For example, inputs 70 + 40 = 110 against outputs of 100 add 10 to
            // fees.
            Set<String> seen = new HashSet<>();
            for (TxIn in : tx.inputs()) {
                String key = in.prevTxId() + ":" + in.prevIndex();
                if (!seen.add(key)) throw new IllegalStateException("Duplicate input " + key);
                Utxo u = utxoSet.get(key).orElse(null);
                if (u != null) { inSum += u.amount(); continue; }
                TxOut pmo = mempool.findMempoolOutput(in.prevTxId(), in.prevIndex())
                        .orElseThrow(() -> new IllegalStateException("Missing input " + key));
                inSum += pmo.amount();
            }
            long outSum = tx.outputs().stream().mapToLong(TxOut::amount).sum();
            if (inSum < outSum) throw new IllegalStateException("Inputs < outputs " + tx.id());
            fees += (inSum - outSum);
        }

        // The subsidy call takes no height, so every block gets the same amount from this code.
        long subsidy = RewardSchedule.subsidyAt();
        long coinbaseAmount = subsidy + fees;
        UtxoTx coinbaseUnsigned = new UtxoTx(UUID.randomUUID().toString(),
                System.currentTimeMillis(),
                List.of(),
                List.of(new TxOut(minerAddress, coinbaseAmount, "NCX")),
                "BLOCK_REWARD", "", null);
        // Copies the unsigned coinbase but fills the sixth argument, empty before, with TxHash of
        // the unsigned copy, so the hash never covers itself.
        UtxoTx coinbaseTx = new UtxoTx(coinbaseUnsigned.id(), coinbaseUnsigned.timestamp(), coinbaseUnsigned.inputs(),
                coinbaseUnsigned.outputs(), coinbaseUnsigned.memo(), TxHash.of(coinbaseUnsigned), null);

        // The list order is coinbase, up to 100 queued mints, then the mempool in dependency
        // order; this ordered list is what calculateHash receives.
        List<UtxoTx> queued = mintQueue.forNextBlock(100, blockchain, mempool);
        List<UtxoTx> txs = new ArrayList<>(1 + queued.size() + mempoolSnapshot.size());
        txs.add(coinbaseTx);
        txs.addAll(queued);
        txs.addAll(mempoolSnapshot);

        long nextHeight = height + 1;
        long nonce = 0L;
        String hash;
        do {
            // Checked before every hash, so a pause for sync or a new tip stops the search within
            // one iteration.
            if (!miningSwitch.isEnabled()) return null; // stop if mining was disabled
            if (blockchain.tipVersion() != baseTipVersion || !blockchain.tipHash().equals(baseTipHash)) {
                log.info("Mining aborted: tip changed.");
                return null;
            }
            nonce++;
            hash = Blockchain.calculateHash(baseTipHash, nonce, txs);
        } while (!hash.startsWith(difficultyPrefix));

        Block newBlock = new Block(hash, baseTipHash, nonce, System.currentTimeMillis(), txs, difficultyPrefix, nextHeight);

        // A block whose nonce was found can still be rejected here; in that case it is not
        // broadcast and null is returned.
        boolean accepted = blockchain.acceptOrReorg(newBlock, validator, utxoSet, mempool);
        if (accepted) {
            gossip.broadcastBlock(newBlock);
            return newBlock;
        }
        return null;
    }
}
