package com.io.newchain.core;

import com.io.newchain.config.ChainProperties;
import com.io.newchain.consensus.RewardSchedule;
import com.io.newchain.crypto.TxHash;
import com.io.newchain.model.Block;
import com.io.newchain.model.MiningJob;
import com.io.newchain.model.MiningShare;
import com.io.newchain.model.TxIn;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;
import com.io.newchain.net.GossipService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Pooled mining orchestrator.
 *
 * This class assembles a pooled block from the current tip, the mempool (topologically sorted),
 * and a coinbase transaction that distributes the block reward automatically:
 *
 * - First registered address (master/operator address) receives floor(50%) of the block reward.
 * - All other registered addresses equally share the remaining part; any remainder goes to the first of them.
 *
 * Registry addresses are assembled from {@link PoolRegistry#getPayoutAddresses()}.
 * The operator address comes from {@code mining.minerAddress} (injected into {@link PoolRegistry}).
 */
@Service
public class MiningPoolService {
    private static final Logger log = LoggerFactory.getLogger(MiningPoolService.class);

    private final Blockchain blockchain;
    private final UtxoMempool mempool;
    private final UtxoValidator validator;
    private final UtxoSet utxoSet;
    private final MintQueue mintQueue;
    private final GossipService gossip;
    private final MiningSwitch miningSwitch;
    private final PoolRegistry poolRegistry;

    private final String difficultyPrefix;

    // A simple in-memory cache of jobs by jobId
    private final Map<String, MiningJob> jobs = new ConcurrentHashMap<>();

    public MiningPoolService(
            Blockchain blockchain,
            UtxoMempool mempool,
            UtxoValidator validator,
            UtxoSet utxoSet,
            MintQueue mintQueue,
            GossipService gossip,
            MiningSwitch miningSwitch,
            PoolRegistry poolRegistry,
            ChainProperties chainProperties
    ) {
        this.blockchain = blockchain;
        this.mempool = mempool;
        this.validator = validator;
        this.utxoSet = utxoSet;
        this.mintQueue = mintQueue;
        this.gossip = gossip;
        this.miningSwitch = miningSwitch;
        this.poolRegistry = poolRegistry;
        // Resolve difficulty from properties only.
        this.difficultyPrefix = chainProperties.getDifficultyPrefix();
    }

    /**
     * Creates a new MiningJob containing a prebuilt template for pooled mining:
     * previousHash (tip), height (tip+1), difficulty prefix, and transaction list with coinbase first.
     *
     * Note: Miners must run proof-of-work themselves and hand the nonce back via {@link #submitShare(MiningShare)}.
     *
     * @return a new MiningJob instance
     */
    public synchronized MiningJob createJob() {
        // Checked up front so a disabled node never builds a template or touches the mempool.
        if (!miningSwitch.isEnabled()) throw new IllegalStateException("Mining is disabled on this node");

        String tipHash = blockchain.tipHash();
        long tipHeight = blockchain.height();

        // 1) Gather user transactions from mempool (topologically)
        List<UtxoTx> mempoolTxs = mempool.topologicallySorted();

        // 2) Compute total fees: sum(inputs) - sum(outputs)
        long fees = 0;
        for (UtxoTx tx : mempoolTxs) {
            // Checked again on every transaction so switching mining off while a large mempool is
            // summed stops the job before it is stored.
            if (!miningSwitch.isEnabled()) throw new IllegalStateException("Mining was disabled");

            // Skip coinbase-like txs if any (no inputs)
            if (tx.inputs().isEmpty()) continue;

            long sumIn = 0;
            // Duplicate input references inside the same tx are invalid (double-spend within tx)
            java.util.HashSet<String> seenInRefs = new java.util.HashSet<>();
            // Runs before any amount is summed, so an input listed twice is never counted twice
            // towards the fees.
            tx.inputs().forEach(in -> {
                // Same "prevTxId:prevIndex" form as the UtxoSet key built below, so both checks
                // refer to one output the same way.
                String ref = in.prevTxId() + ":" + in.prevIndex();
                if (!seenInRefs.add(ref)) {
                    throw new IllegalStateException("Duplicate input " + ref);
                }
            });
            for (TxIn in : tx.inputs()) {
                String inKey = in.prevTxId() + ":" + in.prevIndex();
                // Confirmed outputs are tried first; the mempool is used only when the UTXO set
                // has no entry.
                var u = utxoSet.get(inKey);
                if (u.isPresent()) {
                    sumIn += u.get().amount();
                } else {
                    // Allow chained spend from mempool outputs
                    var fromMempool = mempool.findMempoolOutput(in.prevTxId(), in.prevIndex());
                    if (fromMempool.isPresent()) {
                        sumIn += fromMempool.get().amount();
                    } else {
                        // One unresolved input aborts the whole job, and nothing is stored in
                        // jobs.
                        throw new IllegalStateException("Missing input " + inKey);
                    }
                }
            }
            long sumOut = tx.outputs().stream().mapToLong(TxOut::amount).sum();
            // A transaction paying out more than it takes in would lower the fee total, so it
            // aborts the job instead.
            if (sumIn < sumOut) {
                throw new IllegalStateException("Inputs < outputs " + tx.id());
            }
            fees += (sumIn - sumOut);
        }

        // 3) Build coinbase with enforced distribution rule (master keeps floor(50%), miners split the rest)
        long blockReward = RewardSchedule.subsidyAt() + fees;
        List<TxOut> rewardOutputs = buildRewardOutputs(blockReward);
        // No inputs, so a later fee pass skips this coinbase as it skips other input-less
        // transactions.
        UtxoTx coinbaseUnsigned = new UtxoTx(
                java.util.UUID.randomUUID().toString(),
                System.currentTimeMillis(),
                List.of(),
                rewardOutputs,
                "BLOCK_REWARD",
                "",
                null
        );
        // Rebuild the coinbase with the value derived from its unsigned form
        UtxoTx coinbase = new UtxoTx(
                coinbaseUnsigned.id(),
                coinbaseUnsigned.timestamp(),
                coinbaseUnsigned.inputs(),
                coinbaseUnsigned.outputs(),
                coinbaseUnsigned.memo(),
                TxHash.of(coinbaseUnsigned),
                null
        );

        // 4) Take queued mints (system transactions pending broadcast); they stay queued until a block
        // holds them, so every job at this tip carries them
        List<UtxoTx> mints = mintQueue.forNextBlock(100, blockchain, mempool); // cap per job

        // 5) Assemble block transactions (coinbase first; then mints; then mempool)
        List<UtxoTx> txs = new ArrayList<>(1 + mints.size() + mempoolTxs.size());
        // The coinbase always sits at index 0, then mints, then mempool transactions in
        // topological order.
        txs.add(coinbase);
        txs.addAll(mints);
        txs.addAll(mempoolTxs);

        // 6) Create and store the job template
        long height = tipHeight + 1;
        String jobId = java.util.UUID.randomUUID().toString();
        // The job keeps this exact transaction list, and submitShare hashes and publishes that
        // list unchanged.
        MiningJob job = new MiningJob(jobId, tipHash, height, difficultyPrefix, txs);
        // Keeps only jobs built on the current tip, so the map cannot grow across heights; jobs at
        // the same tip accumulate until the tip moves.
        jobs.values().removeIf(j -> !j.previousHash().equals(tipHash)); // stale jobs can no longer be mined
        jobs.put(jobId, job);

        log.debug("Created mining job {} at height {}", jobId, height);
        return job;
    }

    /**
     * Accepts a share (miner-found nonce) for a given job. The method recomputes the hash using
     * {@link Blockchain#calculateHash} and checks the difficulty condition. If valid, constructs
     * the {@link Block}, hands it to the local chain for acceptance, and broadcasts it to peers.
     * <p>
     * A job whose previousHash no longer matches the current tip is discarded as stale.
     *
     * @param share job id and nonce produced by the miner
     * @return the assembled block if accepted locally, else throws IllegalArgumentException or IllegalStateException
     */
    public synchronized Block submitShare(MiningShare share) {
        if (!miningSwitch.isEnabled()) throw new IllegalStateException("Mining is disabled on this node");

        // Jobs dropped as stale or already turned into a block come back here as unknown.
        MiningJob job = jobs.get(share.jobId());
        if (job == null) throw new IllegalArgumentException("Unknown jobId: " + share.jobId());

        // Stale check: job must be based on current tip
        if (!blockchain.tipHash().equals(job.previousHash())) {
            // Dropped at once, because a job built on an old tip can never become valid again.
            jobs.remove(share.jobId());
            throw new IllegalStateException("Job is stale (tip changed)");
        }

        long nonce = share.nonce();
        // Recompute PoW hash using the chain's hashing rule
        String hash = Blockchain.calculateHash(job.previousHash(), nonce, job.transactions());
        // Difficulty is a plain string prefix match on the hash text.
        if (!hash.startsWith(job.difficultyPrefix())) {
            throw new IllegalArgumentException("Invalid nonce for job " + share.jobId());
        }

        Block block = new Block(
                hash,
                job.previousHash(),
                nonce,
                System.currentTimeMillis(),
                job.transactions(),
                job.difficultyPrefix(),
                job.height()
        );
        // Attempt to accept locally with reorg support
        boolean added = blockchain.acceptOrReorg(block, validator, utxoSet, mempool);
        // A rejected job stays in jobs, so a further share for it is still checked until the tip
        // moves.
        if (!added) {
            throw new IllegalStateException("Block rejected by node");
        }
        // Cleanup and broadcast
        jobs.remove(share.jobId());
        gossip.broadcastBlock(block);
        log.info("Accepted pooled block {} at height {}", hash, block.height());
        return block;
    }

    /**
     * Builds coinbase reward outputs according to pool rule:
     * - out[0] = (masterAddress, floor(reward/2))
     * - other miners share the remaining ceil(reward/2), remainder goes to the first miner.
     * If there is only one payout address, it receives the full reward.
     */
    private List<TxOut> buildRewardOutputs(long reward) {
        List<String> addrs = poolRegistry.getPayoutAddresses();
        // With no payout addresses there is no coinbase to build, so job creation fails.
        if (addrs.isEmpty()) {
            throw new IllegalStateException("No payout addresses configured/registered for pool");
        }
        String master = addrs.get(0);
        // A view over the registry list, read only while the outputs are built.
        List<String> others = addrs.size() > 1 ? addrs.subList(1, addrs.size()) : List.of();

        List<TxOut> outs = new ArrayList<>();
        if (others.isEmpty()) {
            // Single recipient receives full reward
            outs.add(new TxOut(master, reward, "NCX"));
            return outs;
        }

        // Master gets floor(50%), others share the rest
        long masterShare = reward / 2; // floor
        long minersPool = reward - masterShare; // ceil
        int n = others.size();
        long each = minersPool / n;
        // Always below n, so only the first miner's share grows, by at most n-1.
        long rem = minersPool - each * n; // remainder to the first miner

        // Master output
        if (masterShare > 0) {
            outs.add(new TxOut(master, masterShare, "NCX"));
        }
        // Miners outputs
        for (int i = 0; i < n; i++) {
            long amt = each + (i == 0 ? rem : 0);
            if (amt > 0) {
                outs.add(new TxOut(others.get(i), amt, "NCX"));
            }
        }
        return outs;
    }
}
