/*
 * Pairs an address and a currency with a raw and a formatted balance.
 */
package com.io.newchain.model;

public record BalanceByCurrencyResponse(String address, String currency, long balance, String balanceFormatted) { }
