/*
 * Persists the whole UTXO set in 16 MapDB hash maps of the shared DB, keyed by outpoint with the
 * UTXO stored as JSON. The outpoint's hash code picks the map. saveAll replaces the snapshot and
 * commits once, and loadAll reads every map back. migrateLegacyMapIfPresent copies an old single
 * map into the shards before emptying it.
 */
package com.io.newchain.net;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.io.newchain.model.Utxo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mapdb.DB;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.springframework.stereotype.Component;

/**
 * UTXO snapshot in the node's MapDB file, split over several maps by outpoint.
 * Key: txId:index -> Utxo JSON.
 */
@Component
public class UtxoShardStore {
    /**
     * Changing this count moves keys to other maps. Lowering it would leave entries in
     * higher-numbered maps that loadAll no longer reads.
     */
    private static final int SHARDS = 16;
    /** The old single-map snapshot, moved into the shards when found. */
    private static final String LEGACY_MAP = "utxoSnapshot";

    private final DB db;
    private final ObjectMapper om;
    private final List<HTreeMap<String, String>> shards = new ArrayList<>(SHARDS);

    public UtxoShardStore(DB db, ObjectMapper om) {
        this.db = db;
        this.om = om;
        for (int i = 0; i < SHARDS; i++) {
            // createOrOpen reuses existing maps, so a snapshot written earlier is still there
            // after a restart.
            shards.add(db.hashMap("utxoShard" + i, Serializer.STRING, Serializer.STRING).createOrOpen());
        }
    }

    public void saveAll(Collection<Utxo> utxos) {
        // Clearing first makes saveAll a full replacement, so spent outputs from the previous
        // snapshot cannot survive. The clear and the puts share the single commit below.
        shards.forEach(HTreeMap::clear);
        putAll(utxos);
        db.commit();
    }

    public List<Utxo> loadAll() {
        List<Utxo> out = new ArrayList<>();
        for (HTreeMap<String, String> shard : shards) {
            // The result comes out grouped by shard in map iteration order, not in save order.
            for (String json : shard.getValues()) {
                out.add(fromJson(json));
            }
        }
        return out;
    }

    public void migrateLegacyMapIfPresent(DB legacyDb) {
        if (!legacyDb.exists(LEGACY_MAP)) return;
        HTreeMap<String, String> legacy = legacyDb.hashMap(LEGACY_MAP, Serializer.STRING, Serializer.STRING).open();
        if (legacy.isEmpty()) return;
        List<Utxo> moved = new ArrayList<>();
        for (String json : legacy.getValues()) {
            moved.add(fromJson(json));
        }
        putAll(moved);
        db.commit(); // the shards hold the entries before the legacy map lets them go
        // If the process stops between the two commits, both stores hold the entries. A rerun
        // writes the same outpoint keys again, which overwrites them rather than duplicating them.
        legacy.clear();
        legacyDb.commit();
    }

    private void putAll(Collection<Utxo> utxos) {
        for (Utxo u : utxos) {
            // floorMod keeps the index in 0..15 even for negative hash codes. For example, -1 maps
            // to 15, where % would give -1. A repeated outpoint overwrites the earlier entry.
            shards.get(Math.floorMod(u.outpoint().hashCode(), SHARDS)).put(u.outpoint(), toJson(u));
        }
    }

    /**
     * Jackson's checked exceptions are rethrown unchecked. A single unreadable entry makes loadAll
     * or the migration fail as a whole.
     */
    private String toJson(Utxo u) {
        try {
            return om.writeValueAsString(u);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Utxo fromJson(String json) {
        try {
            return om.readValue(json, Utxo.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
