/*
 * Generic page of results, with its page number and the totals across all pages.
 */
package com.io.newchain.model;

import java.util.List;

public record TxPage<T>(
        List<T> items,
        int currentPage,
        int totalPages,
        int totalItems
) {}
