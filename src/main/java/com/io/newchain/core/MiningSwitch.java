package com.io.newchain.core;

import org.springframework.stereotype.Component;

/** Safe-sync switch: mining stays off until ChainSyncer finds this node at parity with its peer. */
@Component
public class MiningSwitch {
    private volatile boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }
}
