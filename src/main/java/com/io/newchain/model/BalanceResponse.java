/*
 * Pairs an address with its balance as a raw number and as formatted text.
 */
package com.io.newchain.model;

public record BalanceResponse(String address, long balance, String balanceFormatted) {}
