/*
 * Transaction output whose validation constraints require a non-blank address, a non-blank
 * currency and a strictly positive amount.
 */
package com.io.newchain.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;

public record TxOut(
        @NotBlank String address,
        @Positive long amount,       // atomic units
        @NotBlank String currency    // currency code
) {}
