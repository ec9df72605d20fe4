package com.io.newchain.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amount conversion utilities.
 *
 * <p>Canonical on-chain amounts are represented as integer "atomic units",
 * where 1.00000000 decimal equals 100,000,000 atomic.</p>
 */
public final class Amounts {
    private Amounts() {
    }

    /**
     * Eight decimal places: 1 unit is 100,000,000 atomic.
     */
    private static int SCALE = 8;
    private static BigDecimal MIN_AMOUNT = new BigDecimal("0.00000001");

    /**
     * Convert a decimal amount (8dp max) to atomic units.
     * Uses DOWN rounding.
     */
    public static long toAtomic(BigDecimal amount) {
        if (amount == null) {
            throw new IllegalArgumentException("amount is required");
        }
        // Digits past the eighth are cut, not rounded: 1.123456789 becomes 1.12345678. Zero and
        // negative amounts then fail the minimum check.
        BigDecimal s = amount.setScale(SCALE, RoundingMode.DOWN);
        if (s.compareTo(MIN_AMOUNT) < 0) {
            throw new IllegalArgumentException("amount must be >= " + MIN_AMOUNT);
        }
        // longValueExact throws ArithmeticException when the atomic value does not fit in a long.
        return s.movePointRight(SCALE).longValueExact();
    }

    /**
     * Convert atomic units to a 8dp decimal string.
     */
    public static String toDecimalString(long atomic) {
        BigDecimal v = BigDecimal.valueOf(atomic).movePointLeft(SCALE);
        // 951290000 becomes "9.5129" and 100000000 becomes "1".
        return v.stripTrailingZeros().toPlainString();
    }
}
