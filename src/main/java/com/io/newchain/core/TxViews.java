package com.io.newchain.core;

import com.io.newchain.model.TxIn;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;
import com.io.newchain.util.Amounts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Utility for producing human-friendly views of a UtxoTx.
 *
 * Strategy:
 * - For inputs, attempt to resolve referenced TxOut via a provided resolver.
 * - Fallback to (unknown) for unresolved inputs.
 * - For outputs, map directly to recipient and amount.
 */
public final class TxViews {

  private TxViews() {}

  public record TxLegView(String address, long amount, String amountFormatted, String currency) {}

  public record TxPrettyView(
          String id,
          long timestamp,
          java.util.List<TxLegView> from,
          java.util.List<TxLegView> to,
          long totalIn,
          String totalInFormatted,
          long totalOut,
          String totalOutFormatted,
          long fee,
          String feeFormatted,
          String currency,
          String memo,
          String hash
  ) {}

  /** Resolve a TxOut referenced by prevTxId:prevIndex; return empty if not found. */
  @FunctionalInterface
  public interface TxOutResolver {
    Optional<TxOut> resolve(String prevTxId, int prevIndex);
  }

  /** Lookup of a TxOut referenced by prevTxId:prevIndex, used by {@link #pretty}. */
  @FunctionalInterface
  public interface TxOutLookup {
    Optional<TxOut> resolve(String prevTxId, int prevIndex);
  }

  /**
   * Build a human-friendly view using the provided resolver for inputs and outputs decoded directly.
   */
  public static TxPrettyView pretty(UtxoTx tx, TxOutLookup resolver) {
    // Aggregate inputs by address via resolver; unresolved inputs are attributed to (unknown)
    Map<String, Accumulator> byAddr = new LinkedHashMap<>();
    // Currency of the first resolved input. It is the view's currency and the fallback for groups
    // that have none.
    String curIn = null;
    long totalIn = 0L;
    for (TxIn in : tx.inputs()) {
      var o = resolver.resolve(in.prevTxId(), in.prevIndex());
      if (o.isEmpty()) {
        // An unresolved input adds a zero-amount "(unknown)" row and adds nothing to totalIn. Its
        // currency may still be null here and is filled in when the rows are built.
        byAddr.putIfAbsent("(unknown)", new Accumulator(curIn));
        continue;
      }
      TxOut prev = o.get();
      if (curIn == null) curIn = prev.currency();
      // Inputs are grouped by address in first-seen order, and each group takes the currency of
      // its first input.
      Accumulator acc = byAddr.get(prev.address());
      if (acc == null) {
        acc = new Accumulator(prev.currency());
        byAddr.put(prev.address(), acc);
      }
      acc.total += prev.amount();
      totalIn += prev.amount();
    }
    List<TxLegView> from = new ArrayList<>();
    for (Map.Entry<String, Accumulator> e : byAddr.entrySet()) {
      long amt = e.getValue().total;
      // A group with no currency of its own, such as "(unknown)", takes the first input currency,
      // or empty when no input resolved.
      String cur = (e.getValue().currency != null) ? e.getValue().currency : (curIn == null ? "" : curIn);
      from.add(new TxLegView(e.getKey(), amt, Amounts.toDecimalString(amt), cur));
    }

    List<TxLegView> to = new ArrayList<>();
    long totalOut = 0L;
    String curOut = null;
    for (TxOut out : tx.outputs()) {
      // Only the first output's currency is kept; each row still carries its own.
      if (curOut == null) curOut = out.currency();
      to.add(new TxLegView(out.address(), out.amount(), Amounts.toDecimalString(out.amount()), out.currency()));
      totalOut += out.amount();
    }

    // Clamped at zero, so unresolved inputs can hide the fee. Example: 40 resolved in and 100 out
    // shows a fee of 0, not -60.
    long fee = Math.max(0L, totalIn - totalOut);

    // Input currency wins. Outputs decide only when no input resolved, and both missing gives an
    // empty string.
    String cur = (curIn != null) ? curIn : ((curOut == null) ? "" : curOut);

    return new TxPrettyView(
            tx.id(),
            tx.timestamp(),
            from,
            to,
            totalIn,
            Amounts.toDecimalString(totalIn),
            totalOut,
            Amounts.toDecimalString(totalOut),
            fee,
            Amounts.toDecimalString(fee),
            cur,
            tx.memo(),
            tx.hash()
    );
  }
}
