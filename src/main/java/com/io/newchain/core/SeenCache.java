/*
 * Tells whether an id is new, remembering ids for ten minutes after insertion and keeping up to
 * about 200,000 entries.
 */
package com.io.newchain.core;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;

import org.springframework.stereotype.Component;

@Component
public class SeenCache {
    private final Cache<String, Boolean> cache = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(10))
            .maximumSize(200_000)
            .build();

    public boolean markIfNew(String id) {
        // putIfAbsent is atomic, so concurrent calls with one id get true once. After the entry
        // expires, the same id counts as new again.
        return cache.asMap().putIfAbsent(id, Boolean.TRUE) == null;
    }
}
