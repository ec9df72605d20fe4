package com.io.newchain.model;

import java.util.List;

/** Generic cursor page. */
public record CursorPage<T>(
        List<T> items,
        int size,
        String nextCursor,
        boolean hasMore
) {}
