package com.io.newchain.model;

/** Client submits only a winning nonce for a job. */
public record MiningShare(
        String jobId,
        long nonce
) {}
