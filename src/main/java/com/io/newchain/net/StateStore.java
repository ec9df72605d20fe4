/*
 * Persists node state in MapDB: the active chain as block JSON keyed by height from 0 upward, the
 * mempool as transaction JSON keyed by id, and the UTXO set through the shard store. Each save
 * clears a map, rewrites it and commits. Chain readers stop at the first missing height, so they
 * rely on contiguous keys.
 */
package com.io.newchain.net;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.io.newchain.model.Block;
import com.io.newchain.model.Utxo;
import com.io.newchain.model.UtxoTx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mapdb.DB;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.springframework.stereotype.Component;

/**
 * MapDB persistence for active chain, UTXO snapshot and mempool.
 * Uses JSON strings for serialization.
 */
@Component
public class StateStore {
    private final DB db;
    private final ObjectMapper om;
    private final UtxoShardStore utxoShards;

    /**
     * Tip hash of the last chain written by this instance; it starts null, so the first save after
     * startup always writes.
     */
    private volatile String lastSavedTip = null;


    // Keyed by height → Block JSON
    private final HTreeMap<Long, String> chainByHeight;

    // Key: txId -> UtxoTx JSON (pending, valid mempool)
    private final HTreeMap<String, String> mempoolMap;

    public StateStore(DB db, ObjectMapper om, UtxoShardStore utxoShards) {
        this.db = db;
        this.om = om;
        this.utxoShards = utxoShards;

        this.chainByHeight = db
                .hashMap("chainByHeight", Serializer.LONG, Serializer.STRING)
                .createOrOpen();

        this.mempoolMap = db
                .hashMap("mempool", Serializer.STRING, Serializer.STRING)
                .createOrOpen();

        // Also migrate the old single-map snapshot if it exists
        this.utxoShards.migrateLegacyMapIfPresent(db);
    }

    public void saveActiveChain(List<Block> active) {
        if (active == null || active.isEmpty()) return;

        // quick tip guard to avoid rewriting identical state
        String tipHash = active.get(active.size() - 1).hash();
        // Only the tip hash is compared; a null tip hash never matches, so such a chain is
        // rewritten on every call.
        if (tipHash != null && tipHash.equals(lastSavedTip)) {
            return; // no change since last save
        }

        // rewrite the contiguous active prefix [0..tipHeight]
        chainByHeight.clear();
        // Keys come from list positions, not from each block's height field, so a three-block list
        // fills keys 0, 1 and 2.
        for (int i = 0; i < active.size(); i++) {
            chainByHeight.put((long) i, toJson(active.get(i)));
        }
        // The tip is recorded only after the commit returns, so a failed commit leaves the guard
        // unchanged.
        db.commit();
        lastSavedTip = tipHash;
    }

    /**
     * Reads heights 0, 1, 2 and so on until the first gap, so blocks stored past a missing key are
     * not returned.
     */
    public List<Block> loadActiveChain() {
        List<Block> out = new ArrayList<>();
        long h = 0L;
        while (true) {
            String s = chainByHeight.get(h);
            if (s == null) break;
            out.add(fromJson(s, Block.class));
            h++;
        }
        return out;
    }

    public long loadBestHeight() {
        long h = 0;
        while (chainByHeight.containsKey(h)) h++;
        // With keys 0 to 4 present, h ends at 5 and the result is 4; an empty store also returns
        // 0, the same as a one-block chain.
        return (h == 0) ? 0 : (h - 1); // height = count - 1
    }

    public List<Block> loadRange(long start, int max) {
        if (max <= 0) return List.of();
        List<Block> out = new ArrayList<>(max);
        // Example: start 10 and max 3 give end 12, so heights 10 to 12 are read, stopping early at
        // the first missing one.
        long end = start + max - 1;
        for (long h = start; h <= end; h++) {
            String json = chainByHeight.get(h);
            if (json == null) break;
            out.add(fromJson(json, Block.class));
        }
        return out;
    }

    // ---------- UTXO snapshot ----------
    public void saveUtxoSnapshot(Collection<Utxo> utxos) {
        // delegate sharded IO
        utxoShards.saveAll(utxos);
    }

    public List<Utxo> loadUtxoSnapshot() {
        // delegate sharded IO
        return utxoShards.loadAll();
    }

    // ---------- Mempool ----------
    public synchronized void saveMempool(Collection<UtxoTx> pending) {
        // Clearing first replaces the whole mempool, so a transaction absent from pending is
        // dropped, and a duplicate id keeps the last one put.
        mempoolMap.clear();
        for (UtxoTx p : pending) {
            mempoolMap.put(p.id(), toJson(p));
        }
        db.commit();
    }

    /**
     * Transactions come back in hash-map order, not in the order they were saved.
     */
    public List<UtxoTx> loadMempool() {
        List<UtxoTx> out = new ArrayList<>();
        for (String json : mempoolMap.getValues()) {
            out.add(fromJson(json, UtxoTx.class));
        }
        return out;
    }

    // ---------- Serialization helpers ----------
    private String toJson(Object o) {
        try {
            return om.writeValueAsString(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private <T> T fromJson(String json, Class<T> type) {
        try {
            return om.readValue(json, type);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
