package com.io.newchain.core;

import com.io.newchain.config.ChainProperties;
import com.io.newchain.consensus.RewardSchedule;
import com.io.newchain.crypto.TxHash;
import com.io.newchain.model.Block;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;
import com.io.newchain.net.StateStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class Blockchain {
    // DAG storage (all known blocks)
    private final Map<String, Block> blocks = new ConcurrentHashMap<>();
    /**
     * Maps a block hash to its previousHash; GENESIS maps to "0".
     */
    private final Map<String, String> parent = new ConcurrentHashMap<>();
    private final Map<String, List<String>> children = new ConcurrentHashMap<>();
    private final Map<String, Long> heights = new ConcurrentHashMap<>();

    // Active chain for this node + helpers
    private volatile List<Block> active = new ArrayList<>();
    private volatile String tipHash;    // current active tip (deterministic)
    /**
     * Not volatile; it is read and written only inside synchronized methods or the constructor.
     */
    private long tipVersion = 0L;       // bumps when tip changes

    private final String difficultyPrefix;
    private final long genesisTimestampMillis;
    private final StateStore stateStore;

    // Global mempool & UTXO set
    private final UtxoSet utxoSet;
    private final UtxoMempool mempool;

    // Snapshot of applied TxOuts per txId for revert path
    private final Map<String, List<TxOut>> appliedTxOutIndex = new HashMap<>();

    // Minimum spacing between blocks (default 5m), overridable via system property chain.blockIntervalMs
    private static final long BLOCK_INTERVAL_MS = Long.getLong("chain.blockIntervalMs", 5 * 60 * 1000L);

    public Blockchain(ChainProperties chainProps, StateStore stateStore,
                      UtxoSet utxoSet, UtxoMempool mempool) {
        this.difficultyPrefix = chainProps.getDifficultyPrefix();
        this.genesisTimestampMillis = parseMillis(chainProps.getRewardStartEpoch());
        this.stateStore = stateStore;
        this.utxoSet = utxoSet;
        this.mempool = mempool;

        // GENESIS
        Block g = new Block("GENESIS", "0", 0L, genesisTimestampMillis, List.of(), difficultyPrefix, 0L);
        addToDag(g);
        setActiveTip(g.hash());
        rebuildActiveFromTip();

        // An existing saved chain is kept as is; this constructor does not load it into memory.
        List<Block> saved = stateStore.loadActiveChain();
        if (saved == null || saved.isEmpty()) {
            stateStore.saveActiveChain(getChain());
        }
    }

    /**
     * Linear scan. The active chain is searched first, so its copy of a transaction wins over one
     * on a side branch. An out-of-range index ends the search with empty.
     */
    public synchronized Optional<TxOut> findTxOut(String txId, int index) {
        // fast path: search active first (newest outputs)
        for (int i = active.size() - 1; i >= 0; i--) {
            Block b = active.get(i);
            for (UtxoTx tx : b.transactions()) {
                if (tx.id().equals(txId)) {
                    if (index < 0 || index >= tx.outputs().size()) return Optional.empty();
                    return Optional.of(tx.outputs().get(index));
                }
            }
        }
        // then search entire DAG
        for (Block b : blocks.values()) {
            for (UtxoTx tx : b.transactions()) {
                if (tx.id().equals(txId)) {
                    if (index < 0 || index >= tx.outputs().size()) return Optional.empty();
                    return Optional.of(tx.outputs().get(index));
                }
            }
        }
        return Optional.empty();
    }

    private void persistAll(UtxoSet utxoSet, UtxoMempool mempool) {
        stateStore.saveActiveChain(getChain());
        if (utxoSet != null) stateStore.saveUtxoSnapshot(utxoSet.snapshot());
        if (mempool != null) stateStore.saveMempool(mempool.snapshot());
    }

    // ===== Public API =====

    /** Active tip (stable, not based on arrival order). */
    public synchronized Block latest() {
        if (active.isEmpty()) return blocks.get("GENESIS");
        return active.get(active.size() - 1);
    }

    /** Active chain from GENESIS to tip (oldest at index 0). */
    public synchronized List<Block> getChain() {
        return new ArrayList<>(active);
    }

    public synchronized long height() {
        if (active.isEmpty()) return 0L;
        return active.get(active.size() - 1).height();
    }

    public synchronized String tipHash() { return tipHash; }
    public synchronized long tipVersion() { return tipVersion; }

    /**
     * Accept a new block into DAG. If its previousHash exists, update active tip
     * if this block gives a better tip. On a tip switch, rebuild active chain & persist.
     */
    public synchronized boolean acceptOrReorg(Block b, UtxoValidator validator, UtxoSet utxoSet, UtxoMempool mempool) {
        String prev = b.previousHash();
        
        // Blocks whose parent is unknown are rejected, not buffered, so parents must arrive first.
        if (!"0".equals(prev) && !blocks.containsKey(prev)) return false;
        if (b.difficulty() == null || b.difficulty().isBlank()) return false;
        // The cheap prefix test runs before the SHA-256 recomputation.
        if (!b.hash().startsWith(difficultyPrefix)) return false;

        // Verify PoW hash correctness
        String recomputed = calculateHash(b.previousHash(), b.nonce(), b.transactions());
        if (!b.hash().equals(recomputed)) return false;

        // Timestamp sanity: require spacing between parent and this block
        if (!"0".equals(prev)) {
            Block parentBlock = blocks.get(prev);
            if (parentBlock != null) {
                // With the default 300000 ms interval and a parent at 1000000 ms, the child needs
                // a timestamp of at least 1300000.
                if (b.timestamp() < parentBlock.timestamp() + BLOCK_INTERVAL_MS) {
                    return false;
                }
            }
        }

        Block withHeight = withHeight(b, computeHeightFor(b.previousHash()));
        addToDag(withHeight);

        String oldTip = this.tipHash;
        // A block that loses the tip contest stays in the DAG and can win later once its branch
        // grows longer.
        if (!setActiveTipIfBetter(withHeight.hash())) {
            // Not a better tip; keep current active chain
            return true; // we still accept into DAG
        }

        // Tip switched: compute path diff and revert/apply UTXOs along the switched path only
        String newTip = this.tipHash;
        // Only blocks between the old tip, the new tip and their common ancestor are touched;
        // shared history is left alone.
        String lca = lowestCommonAncestor(oldTip, newTip);

        // path from oldTip up to (but not including) LCA — rollback
        List<Block> toRevert = pathDownToExclusive(oldTip, lca);
        // path from LCA (exclusive) to newTip — apply
        List<Block> toApply = pathUpFromExclusive(lca, newTip);

        // Snapshots are taken before any mutation, so a failure during revert or apply restores
        // the whole state.
        var utxosBefore = utxoSet.snapshot();
        var mempoolBefore = mempool.snapshot();
        var appliedBefore = new HashMap<>(appliedTxOutIndex);
        try {
            // Rollback UTXOs
            for (Block r : toRevert) {
                revertBlock(r, utxoSet);
            }
            // Apply UTXOs
            for (Block a : toApply) {
                applyBlock(a, validator, utxoSet, mempool);
            }
        } catch (RuntimeException e) {
            // a block of the new branch is invalid: put the UTXO set, the mempool and the tip back
            utxoSet.loadSnapshot(utxosBefore);
            mempool.loadSnapshot(mempoolBefore);
            // The rejected block stays in the DAG. The active list needs no restore because it is
            // rebuilt only after success.
            appliedTxOutIndex.clear();
            appliedTxOutIndex.putAll(appliedBefore);
            // This bumps tipVersion again, so the version grows even when the tip returns to
            // oldTip.
            setActiveTip(oldTip);
            return false;
        }

        // Relink active chain from newTip back to GENESIS (canonical active order oldest->newest)
        rebuildActiveFromTip();
        persistAll(utxoSet, mempool);
        return true;
    }

    private void applyBlock(Block b, UtxoValidator validator, UtxoSet utxoSet, UtxoMempool mempool) {
        // Validate and apply all txs (the coinbase, first, is applied without validation but may pay
        // no more than the subsidy and the block's fees; other txs without inputs are mints)
        long reward = 0L, fees = 0L;
        for (UtxoTx tx : b.transactions()) {
            // Only the first transaction, matched by identity, counts as the coinbase. Later
            // input-less transactions go through the validator.
            if (tx.inputs().isEmpty() && tx == b.transactions().get(0)) {
                for (TxOut o : tx.outputs()) {
                    if (o.amount() < 0) throw new IllegalArgumentException("negative coinbase output");
                    // On overflow, addExact throws ArithmeticException, a RuntimeException, so the
                    // reorg rolls back.
                    reward = Math.addExact(reward, o.amount());
                }
                utxoSet.apply(tx);
                appliedTxOutIndex.put(tx.id(), tx.outputs());
                continue;
            }
            fees += validator.validateForBlockApply(tx, utxoSet, mempool);
            utxoSet.apply(tx);
            appliedTxOutIndex.put(tx.id(), tx.outputs());
        }
        // Checked after every transaction, once all fees are known. A subsidy S plus 1000 in fees
        // allows coinbase outputs of at most S + 1000.
        if (reward > RewardSchedule.subsidyAt() + fees)
            throw new IllegalArgumentException("coinbase pays more than the subsidy and fees");
        if (mempool != null) {
            // Mempool errors are swallowed so they never fail a block that has already been
            // applied.
            try { mempool.onBlockApplied(b.transactions()); } catch (Throwable ignore) {}
        }
    }

    private void revertBlock(Block b, UtxoSet utxoSet) {
        for (UtxoTx tx : b.transactions()) {
            // Spent outputs are restored through appliedTxOutIndex, so each entry is removed only
            // after its own revert.
            utxoSet.revert(tx, this::lookupAppliedTxOut);
            appliedTxOutIndex.remove(tx.id());
        }
    }

    private Optional<TxOut> lookupAppliedTxOut(String txId, Integer idx) {
        List<TxOut> outs = appliedTxOutIndex.get(txId);
        if (outs == null) return Optional.empty();
        if (idx == null || idx < 0 || idx >= outs.size()) return Optional.empty();
        return Optional.ofNullable(outs.get(idx));
    }

    private void addToDag(Block b) {
        // A parent with no recorded height counts as -1, giving height 0, the same as GENESIS.
        long h = "0".equals(b.previousHash()) ? -1 : heights.getOrDefault(b.previousHash(), -1L);
        long nh = h + 1;
        Block withHeight = withHeight(b, nh);
        blocks.put(withHeight.hash(), withHeight);
        parent.put(withHeight.hash(), withHeight.previousHash());
        children.computeIfAbsent(withHeight.previousHash(), k -> new ArrayList<>()).add(withHeight.hash());
        heights.put(withHeight.hash(), nh);
        // Only the first block ever inserted sets the tip here.
        if (this.tipHash == null) { this.tipHash = withHeight.hash(); tipVersion++; }
    }

    private boolean setActiveTipIfBetter(String candidateHash) {
        if (this.tipHash == null) {
            this.tipHash = candidateHash; tipVersion++;
            return true;
        }
        // An unknown hash counts as -1, so it never beats a known tip.
        long hCandidate = heights.getOrDefault(candidateHash, -1L);
        long hTip = heights.getOrDefault(this.tipHash, -1L);

        // switch if candidate height is greater OR same height but lexicographically smaller hash (deterministic)
        if (hCandidate > hTip || (hCandidate == hTip && candidateHash.compareTo(this.tipHash) < 0)) {
            this.tipHash = candidateHash; tipVersion++;
            return true;
        }
        return false;
    }

    private void setActiveTip(String h) { this.tipHash = h; tipVersion++; }

    /**
     * Both sides climb to equal height, then step together. If either reaches GENESIS first,
     * GENESIS is returned.
     */
    private String lowestCommonAncestor(String a, String b) {
        if (a == null || b == null) return "GENESIS";
        long ha = heights.getOrDefault(a, 0L);
        long hb = heights.getOrDefault(b, 0L);
        // walk
        while (ha > hb) { a = parent.getOrDefault(a, "GENESIS"); ha--; }
        while (hb > ha) { b = parent.getOrDefault(b, "GENESIS"); hb--; }
        while (!Objects.equals(a, b)) {
            a = parent.getOrDefault(a, "GENESIS");
            b = parent.getOrDefault(b, "GENESIS");
            if ("GENESIS".equals(a) || "GENESIS".equals(b)) break;
        }
        return Objects.equals(a, b) ? a : "GENESIS";
    }

    /**
     * Returns newest first, which is the order blocks are reverted.
     */
    private List<Block> pathDownToExclusive(String fromTip, String stop) {
        List<Block> out = new ArrayList<>();
        String cur = fromTip;
        while (cur != null && !Objects.equals(cur, stop) && blocks.containsKey(cur)) {
            out.add(blocks.get(cur));
            cur = parent.get(cur);
        }
        return out; // tip..just above stop (for revert)
    }

    private List<Block> pathUpFromExclusive(String stop, String toTip) {
        // Walk newTip back to LCA, prepending so the result runs LCA -> newTip
        LinkedList<Block> path = new LinkedList<>();
        String cur = toTip;
        while (cur != null && !Objects.equals(cur, stop) && blocks.containsKey(cur)) {
            path.addFirst(blocks.get(cur));
            cur = parent.get(cur);
        }
        return new ArrayList<>(path); // stop.. -> to (apply order)
    }

    private void rebuildActiveFromTip() {
        // GENESIS -> tip
        List<Block> list = new ArrayList<>();
        String cur = tipHash;
        while (cur != null && blocks.containsKey(cur)) {
            list.add(blocks.get(cur));
            String p = parent.get(cur);
            // Stops at a root (parent "0") or at a block with no recorded parent.
            if (p == null || "0".equals(p)) {
                break;
            }
            cur = p;
        }
        // Make sure GENESIS at index 0
        if (!list.isEmpty() && !"GENESIS".equals(list.get(list.size() - 1).hash())) {
            // walk from tip did not reach GENESIS; append it
            Block g = blocks.get("GENESIS");
            if (g != null) list.add(g);
        }
        Collections.reverse(list); // now oldest -> newest
        // The list is built fully before the volatile field is replaced, so readers never see it
        // half-built.
        this.active = list;
    }

    private long computeHeightFor(String prevHash) {
        long ph = "0".equals(prevHash) ? -1 : heights.getOrDefault(prevHash, -1L);
        return ph + 1;
    }

    private static Block withHeight(Block b, long height) {
        return new Block(b.hash(), b.previousHash(), b.nonce(), b.timestamp(), b.transactions(), b.difficulty(), height);
    }

    // ===== Hashing =====

    /** Hex-encoded SHA-256 over previousHash|nonce|concatenated canonical tx strings. */
    public static String calculateHash(String previousHash, long nonce, List<UtxoTx> txs) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder txData = new StringBuilder();
            for (UtxoTx tx : txs) txData.append(TxHash.canonicalText(tx));
            // Transaction texts are joined with no separator; only the three fields are separated
            // by "|".
            String input = previousHash + "|" + nonce + "|" + txData;
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length << 1);
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // SHA-256 is a required algorithm on every Java platform, so this path is not
            // expected.
            throw new RuntimeException("calculateHash failed", e);
        }
    }

    // ===== Bootstrapping =====

    private static long parseMillis(String ts) {
        // A null or unparseable value falls back to the current time, so the genesis timestamp
        // then changes per start.
        if (ts == null) return System.currentTimeMillis();
        try {
            // Only strings of 13 or more digits are read as epoch millis. Shorter digit strings go
            // to Instant.parse, fail, and fall back to now.
            if (ts.length() >= 13 && ts.chars().allMatch(Character::isDigit)) return Long.parseLong(ts);
            return Instant.parse(ts).toEpochMilli();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    // Optional fast-load of a saved active chain
    public synchronized void fastLoadActiveChain(List<Block> saved) {
        // GENESIS is cleared too, so the saved list must contain it. Heights come from list
        // positions, so the list must run oldest to newest without gaps. The UTXO set and mempool
        // are not touched.
        blocks.clear(); parent.clear(); children.clear(); heights.clear(); appliedTxOutIndex.clear();
        for (int i = 0; i < saved.size(); i++) {
            Block b = saved.get(i);
            Block withH = withHeight(b, i);
            blocks.put(withH.hash(), withH);
            parent.put(withH.hash(), withH.previousHash());
            children.computeIfAbsent(withH.previousHash(), k -> new ArrayList<>()).add(withH.hash());
            heights.put(withH.hash(), (long) i);
            for (UtxoTx tx : b.transactions()) appliedTxOutIndex.put(tx.id(), tx.outputs()); // for a later revert
        }
        // With an empty list the maps stay empty, while tipHash and active keep their previous
        // values.
        if (!saved.isEmpty()) {
            this.tipHash = saved.get(saved.size() - 1).hash();
            tipVersion++;
            rebuildActiveFromTip();
        }
    }
}
