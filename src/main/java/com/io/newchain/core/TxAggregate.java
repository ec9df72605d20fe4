/*
 * Holds a long sum and a string cur, both set by the constructor.
 */
package com.io.newchain.core;

class TxAggregate {
    long sum;
    String cur;

    TxAggregate(long s, String c) {
        sum = s;
        cur = c;
    }
}
