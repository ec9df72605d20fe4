package com.io.newchain.consensus;

import com.io.newchain.util.Amounts;

import java.math.BigDecimal;

/**
 * Deterministic reward schedule.
 */
public final class RewardSchedule {
    private RewardSchedule() {}

    /**
     * Built from a string so the decimal value is exact, with no binary rounding from a double
     * literal.
     */
    public static final BigDecimal BASE_REWARD = new BigDecimal("9.5129");

    // BASE_REWARD expressed in atomic units
    public static final long BASE_REWARD_ATOMIC = Amounts.toAtomic(BASE_REWARD);

    /** Subsidy (block reward) is constant. */
    public static long subsidyAt() {
        // Takes no height, so every block earns the same subsidy.
        return BASE_REWARD_ATOMIC;
    }
}
