package com.io.newchain.model;

import java.util.List;

/** A mining job produced by the server. */
public record MiningJob(
        String jobId,
        String previousHash,
        long height,
        String difficultyPrefix,
        List<UtxoTx> transactions // server-prepared tx set
) {}
