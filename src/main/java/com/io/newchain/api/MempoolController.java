/*
 * Serves read-only HTTP views of the transaction mempool. Both endpoints start from the mempool's
 * topologically sorted list. /list then turns each transaction into a pretty view, looking up each
 * input's spent output through a resolver built for that request.
 */
package com.io.newchain.api;

import com.io.newchain.core.Blockchain;
import com.io.newchain.core.TxViews;
import com.io.newchain.core.UtxoMempool;
import com.io.newchain.core.UtxoSet;
import com.io.newchain.model.UtxoTx;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mempool")
public class MempoolController {

  private final UtxoMempool mempool;
  private final Blockchain chain;
  private final UtxoSet utxo;

  public MempoolController(UtxoMempool mempool, Blockchain chain, UtxoSet utxo) {
    this.mempool = mempool;
    this.chain = chain;
    this.utxo = utxo;
  }

  /**
   * Returns pretty mempool txs in topological order, with inputs resolved against the chain and
   * the UTXO set.
   */
  @GetMapping("/list")
  public List<TxViews.TxPrettyView> list() {
    List<UtxoTx> ordered = mempool.topologicallySorted();
    List<TxViews.TxPrettyView> out = new ArrayList<>(ordered.size());
    // Looks an output up on the chain first and falls back to the UTXO set only when that Optional
    // is empty, so an output found in both comes from the chain.
    TxViews.TxOutLookup resolver =
        (id, vout) -> chain.findTxOut(id, vout).or(() -> utxo.findTxOut(id, vout));

    for (UtxoTx t : ordered) {
      out.add(TxViews.pretty(t, resolver));
    }
    return out;
  }

  /**
   * Returns raw mempool txs in topological order.
   */
  @GetMapping("/raw-list")
  public List<UtxoTx> raw() {
    // Returns the sorted transactions as they are, without resolving any inputs.
    return mempool.topologicallySorted();
  }
}
