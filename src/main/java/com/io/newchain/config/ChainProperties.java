/*
 * Holds settings bound from the "chain" prefix through these setters: the reward start timestamp
 * and the proof-of-work hash prefix, which defaults to "0000" when unset.
 */
package com.io.newchain.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "chain")
public class ChainProperties {
    /** Epoch millis or ISO-8601 timestamp for reward start. */
    private String rewardStartEpoch;
    /** Difficulty prefix used in PoW (e.g., "0000"). */
    private String difficultyPrefix = "0000";

    /**
     * Returned unparsed; the chain takes 13 or more digits as epoch millis, otherwise ISO-8601,
     * else current time.
     */
    public String getRewardStartEpoch() {
        return rewardStartEpoch;
    }

    public void setRewardStartEpoch(String rewardStartEpoch) {
        this.rewardStartEpoch = rewardStartEpoch;
    }

    public String getDifficultyPrefix() {
        return difficultyPrefix;
    }

    public void setDifficultyPrefix(String difficultyPrefix) {
        this.difficultyPrefix = difficultyPrefix;
    }
}
