package com.io.newchain.core;

import com.io.newchain.model.UtxoTx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.stereotype.Component;

/**
 * A simple in-memory queue for system-minted transactions that must be broadcast by the node
 * and included in subsequent local mining jobs.
 */
@Component
public class MintQueue {
  private final ConcurrentLinkedQueue<UtxoTx> queue = new ConcurrentLinkedQueue<>();

  public void enqueue(UtxoTx tx) {
    if (tx != null) queue.offer(tx);
  }

  /**
   * Drain up to max items (if max <= 0, drain all).
   */
  public List<UtxoTx> drain(int max) {
    List<UtxoTx> out = new ArrayList<>();
    int limit = (max <= 0) ? Integer.MAX_VALUE : max;
    while (limit-- > 0) {
      UtxoTx t = queue.poll();
      if (t == null) break;
      out.add(t);
    }
    return out;
  }

  /** Up to max items, left in the queue (if max <= 0, all). */
  public List<UtxoTx> peek(int max) {
    return new ArrayList<>(queue.stream().limit(max <= 0 ? Long.MAX_VALUE : max).toList());
  }

  /** Drops these items (those a block now holds). */
  public void removeAll(List<UtxoTx> txs) {
    queue.removeAll(txs);
  }

  public int size() { return queue.size(); }
}
