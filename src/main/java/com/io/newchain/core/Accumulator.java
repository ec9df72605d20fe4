/*
 * Holds a running long total, starting at zero, tagged with a currency string.
 */
package com.io.newchain.core;

final class Accumulator {
    long total = 0L;
    String currency;

    Accumulator(String currency) {
      this.currency = currency;
    }
  }
