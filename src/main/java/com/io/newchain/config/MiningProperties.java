/*
 * Holds the mining settings that Spring binds from properties under the mining prefix, filling
 * each field through its setter. MiningConfig is what enables the binding.
 */
package com.io.newchain.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "mining")
public class MiningProperties {
    /**
     * Mining stays off unless the property is set, while requirePeerAtTip and mineWhenEmpty
     * default to true.
     */
    private boolean enabled = false;
    private boolean requirePeerAtTip = true;
    /**
     * Has no default, so it stays null when the property is absent.
     */
    private String minerAddress;
    private boolean mineWhenEmpty = true;
    /**
     * Starts as an empty list, so an unset property gives no entries rather than null.
     */
    private List<String> poolAddresses = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getMinerAddress() {
        return minerAddress;
    }

    public void setMinerAddress(String minerAddress) {
        this.minerAddress = minerAddress;
    }

    public boolean isMineWhenEmpty() {
        return mineWhenEmpty;
    }

    public void setMineWhenEmpty(boolean mineWhenEmpty) {
        this.mineWhenEmpty = mineWhenEmpty;
    }

    public boolean isRequirePeerAtTip() {
        return requirePeerAtTip;
    }

    public void setRequirePeerAtTip(boolean requirePeerAtTip) {
        this.requirePeerAtTip = requirePeerAtTip;
    }

    /**
     * Returns the stored list itself, so changes a caller makes show up here.
     */
    public List<String> getPoolAddresses() {
        return poolAddresses;
    }

    public void setPoolAddresses(List<String> poolAddresses) {
        this.poolAddresses = poolAddresses;
    }
}
