package com.io.newchain.core;

import com.io.newchain.model.TxIn;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.Utxo;
import com.io.newchain.model.UtxoTx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import org.springframework.stereotype.Component;

/**
 * On-chain unspent outputs keyed "txId:index", the same format as the mempool's outpoint keys.
 */
@Component
public class UtxoSet {
    private final Map<String, Utxo> utxos = new ConcurrentHashMap<>(); // key txId:index

    public Optional<Utxo> get(String outpoint) {
        return Optional.ofNullable(utxos.get(outpoint));
    }

    private static String key(String txId, int index) {
        return txId + ":" + index;
    }

    private void put(Utxo u) {
        utxos.put(key(u.txId(), u.index()), u);
    }

    private void remove(String outpointKey) {
        utxos.remove(outpointKey);
    }

    /**
     * Resolve a referenced TxOut for a given previous transaction ID and index.
     * Looks only at the current on-chain UTXO set; mempool validation resolves
     * parents separately. Returns Optional.empty() if referenced output is
     * spent or unknown.
     */
    public Optional<TxOut> findTxOut(String txId, int index) {
        Utxo utxo = utxos.get(txId + ":" + index);
        if (utxo == null)
            return Optional.empty();
        // Builds a fresh TxOut from the stored Utxo fields. The result carries no txId or index.
        return Optional.of(new TxOut(utxo.address(), utxo.amount(), utxo.currency()));
    }

    /**
     * Does no validation. Inputs absent from the set are skipped, since removing an absent key
     * does nothing. Outputs are numbered from 0, e.g. tx "t" with two outputs adds "t:0" and
     * "t:1".
     */
    public synchronized void apply(UtxoTx tx) {
        tx.inputs().forEach(in -> utxos.remove(in.prevTxId() + ":" + in.prevIndex()));
        for (int i = 0; i < tx.outputs().size(); i++) {
            TxOut out = tx.outputs().get(i);
            utxos.put(tx.id() + ":" + i, new Utxo(tx.id(), i, out.address(), out.amount(), out.currency()));
        }
    }

    public long balanceOf(String address) {
        // address must be non-null. Amounts of every currency are added together.
        return utxos.values().stream().filter(u -> address.equals(u.address())).mapToLong(Utxo::amount).sum();
    }

    public long balanceOf(String address, String currency) {
        return utxos.values().stream()
                .filter(u -> address.equals(u.address()) && currency.equals(u.currency()))
                .mapToLong(Utxo::amount).sum();
    }

    public List<Utxo> listByAddress(String address) {
        // Stream.toList returns an unmodifiable list.
        return utxos.values().stream().filter(u -> address.equals(u.address())).toList();
    }

    public List<Utxo> listByAddressCurrency(String address, String currency) {
        return utxos.values().stream().filter(u -> address.equals(u.address()) && currency.equals(u.currency())).toList();
    }

    public synchronized Collection<Utxo> snapshot() {
        return new ArrayList<>(utxos.values());
    }

    /**
     * items must be non-null. Previous contents are cleared first.
     */
    public synchronized void loadSnapshot(Collection<Utxo> items) {
        utxos.clear();
        for (Utxo u : items)
            utxos.put(key(u.txId(), u.index()), u);
    }

    /**
     * Reverts a transaction commit from the UTXO set:
     * - remove the transaction's own outputs (they no longer exist after
     * revert)
     * - restore UTXOs referenced by its inputs, using a lookup that supplies
     * the original TxOut.
     * txOutLookup: function (prevTxId, prevIndex) -> Optional[TxOut]
     */
    public synchronized void revert(UtxoTx tx, BiFunction<String, Integer, Optional<TxOut>> txOutLookup) {
        // Remove created outputs
        for (int i = 0; i < tx.outputs().size(); i++) {
            // When reverting several txs, go in reverse order of apply. Otherwise a later tx's
            // input can restore an output of an earlier tx that was already reverted.
            remove(key(tx.id(), i));
        }
        // Restore spent outputs
        if (!tx.inputs().isEmpty()) {
            for (TxIn in : tx.inputs()) {
                Optional<TxOut> prevOut = txOutLookup.apply(in.prevTxId(), in.prevIndex());
                // An input whose lookup finds nothing stays absent from the set.
                if (prevOut.isPresent()) {
                    TxOut o = prevOut.get();
                    put(new Utxo(in.prevTxId(), in.prevIndex(), o.address(), o.amount(), o.currency()));
                }
            }
        }
    }

    /**
     * Checks if a currency exists in the UTXO set (has any outputs with that
     * currency).
     */
    public boolean currencyExists(String currency) {
        // A null or blank currency never matches.
        if (currency == null || currency.isBlank()) {
            return false;
        }
        return utxos.values().stream()
                .anyMatch(u -> currency.equals(u.currency()));
    }
}
