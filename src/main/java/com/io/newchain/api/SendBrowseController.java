package com.io.newchain.api;

import com.io.newchain.core.Blockchain;
import com.io.newchain.core.TxViews;
import com.io.newchain.core.UtxoMempool;
import com.io.newchain.core.UtxoSet;
import com.io.newchain.model.Block;
import com.io.newchain.model.UtxoTx;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Read-only endpoints listing recent transactions.
 * <p>
 * Unconfirmed: mempool txs (pretty). Confirmed: recent on-chain txs.
 */
@RestController
@RequestMapping("/api/txn")
public class SendBrowseController {

  private final Blockchain chain;
  private final UtxoMempool mempool;
  private final UtxoSet utxo;

  public SendBrowseController(Blockchain chain, UtxoMempool mempool, UtxoSet utxo) {
    this.chain = chain;
    this.mempool = mempool;
    this.utxo = utxo;
  }

  /**
   * Resolver that checks: chain -> mempool -> utxo set
   */
  private TxViews.TxOutLookup resolver() {
    return (id, vout) -> {
      // confirmed chain first
      var fromChain = chain.findTxOut(id, vout);
      if (fromChain.isPresent()) {
        return fromChain;
      }
      // then mempool (for unconfirmed parents)
      var fromMempool = mempool.findMempoolOutput(id, vout);
      if (fromMempool.isPresent()) {
        return fromMempool;
      }
      // finally UTXO set
      return utxo.findTxOut(id, vout);
    };
  }

  /**
   * GET /api/txn/unconfirmed?limit=50 Returns mempool txs in topological order, skipping
   * coinbase-like and MINT txs.
   */
  @GetMapping("/unconfirmed")
  public List<TxViews.TxPrettyView> unconfirmed(
      @RequestParam(name = "limit", defaultValue = "50") int lim) {
    int limit = Math.max(1, lim);

    // mempool txs
    List<UtxoTx> mp = mempool.topologicallySorted().stream()
        .filter(t -> !t.inputs().isEmpty()) // 1) skip coinbase-like
        .filter(
            t -> !"MINT".equalsIgnoreCase(Objects.toString(t.memo(), "")))// 2) skip MINT txs
        .limit(Math.max(1, limit))                            // 3) only then apply limit
        .collect(Collectors.toList());

    TxViews.TxOutLookup resolve = resolver();
    List<TxViews.TxPrettyView> out = new ArrayList<>(mp.size());
    for (UtxoTx tx : mp) {
      out.add(TxViews.pretty(tx, resolve));
    }
    return out;
  }

  /**
   * GET /api/txn/confirmed?limit=50 Returns recent confirmed txs from the chain, newest block first.
   */
  @GetMapping("/confirmed")
  public List<TxViews.TxPrettyView> confirmed(
      @RequestParam(name = "limit", defaultValue = "50") int lim) {
    int limit = Math.max(1, lim);
    TxViews.TxOutLookup resolve = resolver();

    // Walk chain from newest block to oldest; txs inside each block in stored order.
    List<Block> chainBlocks = chain.getChain();
    List<TxViews.TxPrettyView> out = new ArrayList<>(limit);

    for (int bi = chainBlocks.size() - 1; bi >= 0 && out.size() < limit; bi--) {
      Block b = chainBlocks.get(bi);
      var txs = b.transactions();
      for (UtxoTx tx : txs) {
        out.add(TxViews.pretty(tx, resolve));
        if (out.size() == limit) {
          break;
        }
      }
    }
    return out;
  }

}
