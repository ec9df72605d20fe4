/*
 * Looks up a transaction by hash over GET, checking pending mempool transactions first and then
 * confirmed blocks from the newest block back to the oldest. A resolver lambda built per request
 * lets TxViews.pretty look up referenced outputs by checking the blockchain, then the mempool,
 * then the UTXO set. The first match is returned with its confirmation status and, when confirmed,
 * its block hash and height; otherwise a 404 error map is returned.
 */
package com.io.newchain.api;

import com.io.newchain.core.Blockchain;
import com.io.newchain.core.TxViews;
import com.io.newchain.core.UtxoMempool;
import com.io.newchain.core.UtxoSet;
import com.io.newchain.model.Block;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lookup a transaction by its hash across mempool and confirmed blocks. Provides a small convenience
 * endpoint so explorers/UI can find tx details without needing to locate the block index.
 */
@RestController
@RequestMapping("/api/txn")
public class TxLookupController {

  private final Blockchain blockchain;
  private final UtxoMempool mempool;
  private final UtxoSet utxoSet;

  public TxLookupController(Blockchain blockchain, UtxoMempool mempool, UtxoSet utxoSet) {
    this.blockchain = blockchain;
    this.mempool = mempool;
    this.utxoSet = utxoSet;
  }

  @GetMapping("/by-hash")
  public ResponseEntity<?> byHash(@RequestParam("hash") String hash) {
    // A missing or blank hash gets a 400 response before any search runs.
    if (hash == null || hash.isBlank()) {
      return ResponseEntity.badRequest().body(Map.of("error", "hash is required"));
    }
    // Prepare resolver once and reuse for any response
    TxViews.TxOutLookup resolver = (txId, index) -> {
      // Sources are tried in order: confirmed chain, then pending outputs, then the UTXO set; an
      // empty result from the UTXO set leaves the output unresolved.
      Optional<TxOut> out = blockchain.findTxOut(txId, index);
      if (out.isPresent()) return out;
      out = mempool.findMempoolOutput(txId, index);
      if (out.isPresent()) return out;
      return utxoSet.findTxOut(txId, index);
    };

    // 1) Mempool
    for (UtxoTx t : mempool.topologicallySorted()) {
      // The mempool is searched before any block, so a hash present in both is reported as
      // unconfirmed.
      if (hashEquals(t.hash(), hash)) {
        TxViews.TxPrettyView view = TxViews.pretty(t, resolver);
        // Map.of rejects null values, so build the pending response explicitly
        Map<String, Object> pending = new LinkedHashMap<>();
        pending.put("confirmed", false);
        pending.put("blockHash", null);
        pending.put("blockHeight", null);
        pending.put("tx", view);
        return ResponseEntity.ok(pending);
      }
    }

    // 2) Confirmed blocks (newest-first)
    List<Block> chain = blockchain.getChain();
    // Walks from the last index down to 0, so a three-block chain is scanned at indices 2, 1, 0;
    // an empty chain skips the loop.
    for (int i = chain.size() - 1; i >= 0; i--) {
      var b = chain.get(i);
      for (UtxoTx t : b.transactions()) {
        if (hashEquals(t.hash(), hash)) {
          TxViews.TxPrettyView view = TxViews.pretty(t, resolver);
          return ResponseEntity.ok(Map.of(
              "confirmed", true,
              "blockHash", b.hash(),
              "blockHeight", b.height(),
              "tx", view
          ));
        }
      }
    }

    // Reached only when neither the mempool nor any block holds a match.
    return ResponseEntity.status(404).body(Map.of("error", "transaction not found"));
  }

  private boolean hashEquals(String a, String b) {
    // A null on either side never matches; the comparison ignores case, so "ABC" matches "abc".
    if (a == null || b == null) return false;
    return a.equalsIgnoreCase(b);
  }
}
