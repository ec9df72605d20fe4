package com.io.newchain.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * In-memory registry of miners participating in the pool.
 * - The "master" address (from {@code mining.minerAddress}), if configured, is first in ordering.
 * - Additional worker addresses can be registered dynamically.
 *
 * Thread-safety: ConcurrentHashMap used for the workers map; address list snapshots are computed on the fly.
 */
@Component
public class PoolRegistry {
    private final String masterAddress; // from mining.minerAddress
    private final Map<String, String> workers = new ConcurrentHashMap<>(); // workerId -> address

    public PoolRegistry(@Value("${mining.minerAddress:}") String masterAddress) {
        this.masterAddress = masterAddress;
    }

    /**
     * Registers or updates a worker wallet address under a worker id.
     */
    public void registerWorker(String workerId, String walletAddress) {
        if (workerId == null || workerId.isBlank()) throw new IllegalArgumentException("workerId must not be blank");
        if (walletAddress == null || walletAddress.isBlank()) throw new IllegalArgumentException("walletAddress must not be blank");
        workers.put(workerId, walletAddress);
    }

    /**
     * Unregisters a worker. Safe to call multiple times.
     */
    public void unregisterWorker(String workerId) {
        if (workerId == null || workerId.isBlank()) return;
        workers.remove(workerId);
    }

    /**
     * Returns the list of payout addresses with master first and others after.
     * The list may change between calls as workers register/unregister.
     */
    public List<String> getPayoutAddresses() {
        List<String> list = new ArrayList<>();
        if (masterAddress != null && !masterAddress.isBlank()) {
            list.add(masterAddress);
        }
        list.addAll(workers.values());
        return list;
    }
}
