/*
 * Request body for a transfer that the server signs with the given sender key; the amount must be
 * at least 0.00000001 with at most 8 decimals, and the memo may be null.
 */
package com.io.newchain.model;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotBlank;

import java.math.BigDecimal;

public record SendRequest(
        @NotBlank String to,
        @DecimalMin(value = "0.00000001", inclusive = true)
        @Digits(integer = 30, fraction = 8) BigDecimal amount,
        String memo,
        @NotBlank String currency,
        @NotBlank String senderPrivateKeyHex  // key for server-side signing
) {}
