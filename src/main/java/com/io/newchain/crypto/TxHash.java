package com.io.newchain.crypto;

import com.io.newchain.model.TxIn;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.encoders.Hex;

/** Canonical transaction text and transaction hash. */
public final class TxHash {
    private TxHash() {
    }

    /**
     * Canonical text of a transaction: id, timestamp, inputs (prevTxId:prevIndex), outputs
     * (address:amount:currency) and memo. The hash and the signatures play no part.
     */
    public static String canonicalText(UtxoTx tx) {
        // Fields are separated by '|' and list entries end in ','. The order of inputs and outputs
        // is part of the hash.
        StringBuilder sb = new StringBuilder();
        sb.append(tx.id()).append('|').append(tx.timestamp()).append('|');
        for (TxIn in : tx.inputs()) {
            sb.append(in.prevTxId()).append(':').append(in.prevIndex()).append(',');
        }
        sb.append('|');
        for (TxOut out : tx.outputs()) {
            sb.append(out.address()).append(':').append(out.amount()).append(':').append(out.currency()).append(',');
        }
        // A null memo hashes the same as an empty memo.
        sb.append('|').append(tx.memo() == null ? "" : tx.memo());
        return sb.toString();
    }

    /** Hex SHA-256 of {@link #canonicalText(UtxoTx)}: the transaction hash. */
    public static String of(UtxoTx tx) {
        // UTF-8 is fixed so that non-ASCII memos give the same hash on every platform.
        byte[] text = canonicalText(tx).getBytes(StandardCharsets.UTF_8);
        SHA256Digest digest = new SHA256Digest();
        digest.update(text, 0, text.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return Hex.toHexString(hash);
    }
}
