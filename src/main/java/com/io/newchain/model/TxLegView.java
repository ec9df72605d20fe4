/*
 * One input or output leg of a transaction view: address, raw amount, formatted amount and
 * currency.
 */
package com.io.newchain.model;

public record TxLegView(String address, long amount, String amountFormatted, String currency) {}
