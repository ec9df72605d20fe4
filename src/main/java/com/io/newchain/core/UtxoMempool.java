package com.io.newchain.core;

import com.io.newchain.model.TxIn;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.Utxo;
import com.io.newchain.model.UtxoTx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Holds unconfirmed txs by id plus the outpoints their inputs spend. Every method that changes
 * them is synchronized, so the two stay in step.
 */
@Component
public class UtxoMempool {
    // txId -> UTXO transaction waiting to be mined
    private final Map<String, UtxoTx> txs = new ConcurrentHashMap<>();
    // reserved input outpoints (prevTxId:prevIndex) to prevent double-spend between
    // mempool txs
    private final Set<String> reservedOutpoints = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Outpoint key "prevTxId:prevIndex", e.g. input (abc, 1) gives "abc:1". UtxoSet and the
     * validator build keys in this same form, so the formats must agree.
     */
    private static String op(TxIn in) {
        return in.prevTxId() + ":" + in.prevIndex();
    }

    /**
     * Returns false for null, for an id already present, or when any input is already reserved. A
     * mint tx (no inputs) reserves nothing and can only clash on id. No signature or amount checks
     * happen here.
     */
    public synchronized boolean addIfNoConflict(UtxoTx tx) {
        if (tx == null)
            return false;
        if (txs.containsKey(tx.id()))
            return false; // duplicate
        if (!tx.inputs().isEmpty()) {
            // reject if any input outpoint is already reserved by an existing mempool tx
            for (TxIn in : tx.inputs()) {
                if (reservedOutpoints.contains(op(in)))
                    return false;
            }
            // Reserving only after every input has passed the check means a rejected tx leaves no
            // partial reservations.
            for (TxIn in : tx.inputs())
                reservedOutpoints.add(op(in));
        }
        txs.put(tx.id(), tx);
        return true;
    }

    // Allow adding a tx that spends outputs created by another mempool tx
    // (chaining). We only enforce that all its input outpoints themselves are not
    // conflicting
    // with other mempool txs; resolving inputs (including mempool parents)
    // happens in the validator.
    public synchronized boolean addChainedIfNoConflict(UtxoTx tx) {
        // Same conflict rule as addIfNoConflict. Whether a mempool parent actually exists is not
        // checked here.
        return addIfNoConflict(tx); // reuse logic (inputs may reference mempool outputs)
    }

    public synchronized boolean contains(String id) {
        return txs.containsKey(id);
    }

    /**
     * Returns a copy, so callers may iterate while the mempool changes.
     */
    public synchronized List<UtxoTx> list() {
        return new ArrayList<>(txs.values());
    }

    /**
     * Looks the tx up by id, so the reservations released are those of the stored tx, not those of
     * the argument's inputs.
     */
    public synchronized void remove(UtxoTx tx) {
        if (tx == null)
            return;
        UtxoTx removed = txs.remove(tx.id());
        if (removed != null && !removed.inputs().isEmpty()) {
            for (TxIn in : removed.inputs())
                reservedOutpoints.remove(op(in));
        }
    }

    /**
     * An unknown id is a no-op. Releasing the inputs frees those outpoints for another tx.
     */
    public synchronized void removeById(String id) {
        UtxoTx tx = txs.remove(id);
        if (tx != null && !tx.inputs().isEmpty()) {
            for (TxIn in : tx.inputs())
                reservedOutpoints.remove(op(in));
        }
    }

    /**
     * Called when a block has been applied: remove the transaction itself and any
     * mempool transactions that attempt to spend the same outpoints.
     */
    public synchronized void onBlockAppliedTx(UtxoTx confirmed) {
        if (confirmed == null)
            return;
        // Releases the confirmed tx's own reservations first, so the scan below only matches other
        // txs.
        removeById(confirmed.id());
        if (confirmed.inputs().isEmpty())
            return; // mint tx, nothing else referencing inputs
        Set<String> spent = new HashSet<>();
        for (TxIn in : confirmed.inputs())
            spent.add(op(in));
        dropConflictsFor(spent);
    }

    /**
     * Called when a block has been applied: remove included transactions and any
     * mempool transactions that attempt to spend the same outpoints, with their
     * descendants.
     */
    public synchronized void onBlockApplied(List<UtxoTx> included) {
        if (included == null || included.isEmpty())
            return;
        // Collect all spent outpoints from the block and drop included txs from
        // mempool
        Set<String> spent = new HashSet<>();
        for (UtxoTx tx : included) {
            if (tx == null)
                continue;
            // Each included tx is removed before the scan, so only competing txs remain to match
            // the spent outpoints.
            removeById(tx.id());
            if (!tx.inputs().isEmpty()) {
                for (TxIn in : tx.inputs())
                    spent.add(op(in));
            }
        }
        // Drop any mempool txs that reference any spent outpoints (now invalid)
        dropConflictsFor(spent);
    }

    /**
     * Drops every mempool tx spending any outpoint in spent, then recurses on the outputs of the
     * dropped txs so whole descendant chains go. Recursion ends when a pass drops nothing, since
     * that yields an empty set.
     */
    private synchronized void dropConflictsFor(Set<String> spent) {
        if (spent == null || spent.isEmpty())
            return;
        List<String> toDrop = new ArrayList<>();
        for (Map.Entry<String, UtxoTx> e : txs.entrySet()) {
            for (TxIn in : e.getValue().inputs()) {
                if (spent.contains(op(in))) {
                    // Ids are collected here and removed after the loop, not while iterating txs.
                    toDrop.add(e.getKey());
                    break;
                }
            }
        }
        // the outputs of a dropped tx will never exist: drop its mempool descendants too
        Set<String> orphaned = new HashSet<>();
        for (String id : toDrop) {
            // Outputs are read before removeById, because after removal txs.get(id) no longer
            // finds the tx. Example: dropped tx "t" with 2 outputs orphans "t:0" and "t:1".
            for (int i = 0; i < txs.get(id).outputs().size(); i++)
                orphaned.add(id + ":" + i);
            removeById(id);
        }
        dropConflictsFor(orphaned);
    }

    /**
     * Returns mempool txs ordered such that parents (txs whose outputs are consumed
     * by others) come before children. Simple Kahn-style topological sort.
     */
    public synchronized List<UtxoTx> topologicallySorted() {
        // Kahn's algorithm over mempool-only edges. Inputs spending on-chain outputs add no edge.
        Map<String, Integer> inDegree = new HashMap<>();
        Map<String, List<String>> deps = new HashMap<>(); // parent -> children
        for (UtxoTx tx : txs.values())
            inDegree.put(tx.id(), 0);
        // build graph
        for (UtxoTx tx : txs.values()) {
            for (TxIn in : tx.inputs()) {
                String parentId = in.prevTxId();
                if (txs.containsKey(parentId)) {
                    // A child spending two outputs of one parent gets two edges and is listed
                    // twice under that parent, so its count still reaches zero.
                    inDegree.put(tx.id(), inDegree.get(tx.id()) + 1);
                    deps.computeIfAbsent(parentId, k -> new ArrayList<>()).add(tx.id());
                }
            }
        }
        Deque<String> queue = new ArrayDeque<>();
        for (Map.Entry<String, Integer> e : inDegree.entrySet())
            if (e.getValue() == 0)
                queue.add(e.getKey());
        List<UtxoTx> ordered = new ArrayList<>();
        while (!queue.isEmpty()) {
            // Order among txs with no pending parents follows HashMap iteration and is not stable.
            String id = queue.removeFirst();
            UtxoTx tx = txs.get(id);
            if (tx != null)
                ordered.add(tx);
            for (String child : deps.getOrDefault(id, Collections.emptyList())) {
                int deg = inDegree.get(child) - 1;
                inDegree.put(child, deg);
                if (deg == 0)
                    queue.add(child);
            }
        }
        // If not every tx could be ordered (e.g. a cycle), return them all unsorted
        if (ordered.size() != txs.size())
            return new ArrayList<>(txs.values());
        return ordered;
    }

    /**
     * Find an output in a mempool tx (if that tx is itself unconfirmed).
     */
    public synchronized Optional<TxOut> findMempoolOutput(String txId, int index) {
        UtxoTx tx = txs.get(txId);
        if (tx == null)
            return Optional.empty();
        // A negative or past-the-end index gives empty rather than throwing.
        if (index < 0 || index >= tx.outputs().size())
            return Optional.empty();
        return Optional.of(tx.outputs().get(index));
    }

    /**
     * List unspent outputs produced by mempool transactions (excluding those
     * already spent by other mempool txs).
     */
    public synchronized List<Utxo> listMempoolUnspent(String address, String currency) {
        // address and currency must be non-null, since equals is called on them.
        Map<String, TxOut> outMap = new HashMap<>(); // key txId:index
        Set<String> consumed = new HashSet<>();
        // collect outputs
        for (UtxoTx tx : txs.values()) {
            List<TxOut> outs = tx.outputs();
            for (int i = 0; i < outs.size(); i++) {
                TxOut o = outs.get(i);
                if (address.equals(o.address()) && currency.equals(o.currency())) {
                    outMap.put(tx.id() + ":" + i, o);
                }
            }
        }
        // mark consumed
        for (UtxoTx tx : txs.values()) {
            for (TxIn in : tx.inputs()) {
                // Only spends of mempool outputs matter, because outMap holds mempool outputs
                // only.
                if (txs.containsKey(in.prevTxId())) { // spending a mempool output
                    consumed.add(op(in));
                }
            }
        }
        List<Utxo> result = new ArrayList<>();
        for (Map.Entry<String, TxOut> e : outMap.entrySet()) {
            if (consumed.contains(e.getKey()))
                continue;
            // split key
            String key = e.getKey();
            // Splits at the last colon so the index is always the final part, e.g. "abc:3" gives
            // txId "abc" and index 3.
            int p = key.lastIndexOf(':');
            String txId = key.substring(0, p);
            int idx = Integer.parseInt(key.substring(p + 1));
            TxOut out = e.getValue();
            result.add(new Utxo(txId, idx, out.address(), out.amount(), out.currency()));
        }
        return result;
    }

    /**
     * outpoint uses the "txId:index" form. Returns true while some mempool tx spends it.
     */
    public synchronized boolean isLocked(String outpoint) {
        return reservedOutpoints.contains(outpoint);
    }

    public synchronized boolean isLocked(String prevTxId, int prevIndex) {
        return reservedOutpoints.contains(prevTxId + ":" + prevIndex);
    }

    /**
     * Snapshot current mempool txs for persistence (best-effort, no graph pruning
     * logic).
     */
    public synchronized Collection<UtxoTx> snapshot() {
        return new ArrayList<>(txs.values());
    }

    /**
     * Load txs into mempool without broadcasting or validation. Simple best-effort
     * reservation
     * of inputs (no cross-tx conflict resolution).
     */
    public synchronized void loadSnapshot(Collection<UtxoTx> items) {
        // Replaces the whole state. Null items leaves the mempool empty.
        txs.clear();
        reservedOutpoints.clear();
        if (items == null)
            return;
        for (UtxoTx tx : items) {
            // Unlike addIfNoConflict, no duplicate-id or conflicting-input check is made.
            txs.put(tx.id(), tx);
            // reserve inputs best-effort
            for (TxIn in : tx.inputs()) {
                String key = in.prevTxId() + ":" + in.prevIndex();
                reservedOutpoints.add(key);
            }
        }
    }
}
