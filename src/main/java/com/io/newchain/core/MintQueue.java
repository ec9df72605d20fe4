package com.io.newchain.core;

import com.io.newchain.model.UtxoTx;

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
    // A null is dropped rather than queued.
    if (tx != null) queue.offer(tx);
  }

  /**
   * Up to max queued mints for the next block. A mint that a block already holds leaves the queue;
   * one that also reached the mempool is skipped, as its mempool copy goes in. The rest stay queued
   * until a block holds them, so every block built at a tip carries them.
   */
  public List<UtxoTx> forNextBlock(int max, Blockchain blockchain, UtxoMempool mempool) {
    // A mint counts as in a block when output 0 of its id is found on the chain; only these leave
    // the queue.
    queue.removeIf(tx -> blockchain.findTxOut(tx.id(), 0).isPresent());
    // Filtering and limiting leave the queue untouched; the oldest mints come first.
    return queue.stream().filter(tx -> !mempool.contains(tx.id())).limit(max).toList();
  }

  public int size() { return queue.size(); }
}
