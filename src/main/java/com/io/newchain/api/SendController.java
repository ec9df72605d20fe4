package com.io.newchain.api;

import com.io.newchain.core.Blockchain;
import com.io.newchain.core.TxViews;
import com.io.newchain.core.UtxoMempool;
import com.io.newchain.core.UtxoSet;
import com.io.newchain.core.UtxoTxService;
import com.io.newchain.crypto.Signatures;
import com.io.newchain.crypto.TxHash;
import com.io.newchain.crypto.Wallets;
import com.io.newchain.model.ApiError;
import com.io.newchain.model.SendRequest;
import com.io.newchain.model.TxIn;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.Utxo;
import com.io.newchain.model.UtxoTx;
import com.io.newchain.util.Amounts;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Transaction creation endpoints.
 *
 * <p>Provides minting and payment submission. For payments the user submits a private key; the
 * server recomputes the sender address from the key and uses it for UTXO queries and balance checks.
 */
@Validated
@RestController
@RequestMapping("/api/txn")
public class SendController {

  private final UtxoSet utxoSet;
  private final UtxoTxService txService;
  private final UtxoMempool mempool;
  private final Blockchain blockchain;

  /** Hex format regex for 40-nybble addresses with '0x' prefix (0x + 40 hex characters). */
  private static final Pattern ADDR_RE = Pattern.compile("^0[xX][0-9a-fA-F]{40}$");

  /**
   * Constructs a new {@link SendController}.
   *
   * @param utxoSet the UTXO set
   * @param txService the transaction service
   * @param mempool the mempool
   * @param blockchain the persisted blockchain
   */
  public SendController(
      UtxoSet utxoSet, UtxoTxService txService, UtxoMempool mempool, Blockchain blockchain) {
    this.utxoSet = utxoSet;
    this.txService = txService;
    this.mempool = mempool;
    this.blockchain = blockchain;
  }

  /** Builds an output resolver that finds funding outputs across mempool, UTXO set and chain. */
  private TxViews.TxOutLookup viewResolver() {
    // The lookup order is mempool, then the confirmed UTXO set keyed "txId:index", then the chain.
    // This lets outputs of pending transactions resolve first, and already-spent outputs still
    // resolve from the chain.
    return (txId, index) -> {
      Optional<TxOut> memOut = mempool.findMempoolOutput(txId, index);
      if (memOut.isPresent()) return memOut;
      Optional<Utxo> lu = utxoSet.get(txId + ":" + index);
      if (lu.isPresent()) {
        var u = lu.get();
        return Optional.of(new TxOut(u.address(), u.amount(), u.currency()));
      }
      return blockchain.findTxOut(txId, index);
    };
  }

  /** Builds JSON memo for minting operation: {"tokenName":"...","type":"TOKEN|NFT"}. */
  private static String buildMintMemo(String tokenName, String type) {
    // escape backslashes and quotes so the name stays inside its JSON string
    String safeName = tokenName.replace("\\", "\\\\").replace("\"", "\\\"");
    // The type is inserted without escaping. mint only calls this after restricting type to TOKEN
    // or NFT.
    return "{\"tokenName\":\"" + safeName + "\",\"type\":\"" + type + "\"}";
  }

  /**
   * Mint new currency units to an address. Requires the caller to provide a private key, which is
   * validated and used to sign the mint transaction.
   *
   * <p>Enforces "one currency per chain": if `currency` already exists on-chain, reject to prevent
   * creating a new currency with the same name as an existing one. Memo is a JSON structure
   * containing token name and type (TOKEN or NFT).
   */
  @PostMapping("/mint")
  public ResponseEntity<?> mint(@RequestBody Map<String, Object> body) {
    String to = asString(body.get("to"));
    String currency = asStringOr(body.get("currency"), "NCX");
    String pk = asString(body.get("privateKeyHex")); // REQUIRED
    String tokenName = asString(body.get("tokenName")); // REQUIRED
    // A missing or blank type defaults to TOKEN and is trimmed and upper-cased, so " nft" is
    // accepted as NFT.
    String type = asStringOr(body.get("type"), "TOKEN").trim().toUpperCase(Locale.ROOT);

    if (!"TOKEN".equals(type) && !"NFT".equals(type)) {
      return badReq("type must be TOKEN or NFT", "/api/txn/mint");
    }

    if (to == null || to.isBlank())
      return badReq("destination address 'to' is required", "/api/txn/mint");
    if (pk == null || pk.isBlank())
      return badReq("'privateKeyHex' is required in the request body", "/api/txn/mint");
    if (tokenName == null || tokenName.isBlank())
      return badReq("'tokenName' is required", "/api/txn/mint");
    if (!ADDR_RE.matcher(to).matches())
      return badReq("invalid destination address", "/api/txn/mint");

    // The currency is compared as given, with no case change. A reused name is rejected before the
    // amount or key is parsed.
    if (utxoSet.currencyExists(currency)) {
      return badReq(
          "currency already exists on chain and cannot be reused: " + currency,
          "/api/txn/mint");
    }

    long units;
    try {
      Object amt = body.get("amount");
      BigDecimal amount;
      // Numbers are converted through their text form, so a JSON 1.5 becomes exactly 1.5 rather
      // than a binary double expansion.
      if (amt instanceof Number) {
        amount = new BigDecimal(((Number) amt).toString());
      } else {
        if (amt == null) return badReq("'amount' is required", "/api/txn/mint");
        amount = new BigDecimal(String.valueOf(amt).trim());
      }
      units = Amounts.toAtomic(amount);
    } catch (Exception e) {
      return badReq("invalid amount format", "/api/txn/mint");
    }

    try {
      Signatures.checkPrivateKey(pk);
    } catch (IllegalArgumentException e) {
      return badReq("invalid privateKeyHex: " + e.getMessage(), "/api/txn/mint");
    }

    var now = System.currentTimeMillis();
    var memo = buildMintMemo(tokenName, type);

    // A mint has no inputs. The hash is taken over a copy with an empty hash and no signature. The
    // signature is then made over the copy that carries the hash.
    var base =
        new UtxoTx(UUID.randomUUID().toString(), now, List.of(), List.of(new TxOut(to, units, currency)), memo, "", null);
    var hash = TxHash.of(base);
    var signed = new UtxoTx(base.id(), base.timestamp(), base.inputs(), base.outputs(), base.memo(), hash, null);
    String sigHex = Signatures.sign(signed, pk);
    var tx =
        new UtxoTx(
            signed.id(), signed.timestamp(), signed.inputs(), signed.outputs(), signed.memo(), signed.hash(), sigHex);

    // A refused transaction answers 409, not 400.
    if (!txService.accept(tx, null)) {
      return ResponseEntity.status(409)
          .body(
              ApiError.internal(
                  "Mint transaction rejected (duplicate or conflicting).", "/api/txn/mint"));
    }
    return ResponseEntity.ok(TxViews.pretty(tx, viewResolver()));
  }

  /**
   * Builds a payment from the address derived from `senderPrivateKeyHex` to the destination
   * address and submits it. Inputs are selected from the sender's available UTXOs in the requested
   * currency (smallest first); any remainder is returned to the sender as change.
   *
   * @param req the send request
   * @param httpReq the HTTP servlet request
   * @return the response entity
   */
  @PostMapping("/send")
  public ResponseEntity<?> send(@RequestBody SendRequest req, HttpServletRequest httpReq) {
    try {
      if (req.currency() == null || req.currency().isBlank()) {
        return badReq("currency is required", httpReq.getRequestURI());
      }
      if (req.to() == null || req.to().isBlank()) {
        return badReq("destination address is required", httpReq.getRequestURI());
      }
      if (!ADDR_RE.matcher(req.to()).matches()) {
        return badReq("invalid destination address", httpReq.getRequestURI());
      }

      // Recompute sender from provided private key
      String fromAddr;
      try {
        // Any failure while deriving the address from the key is reported as a 400.
        fromAddr = Wallets.addressOf(req.senderPrivateKeyHex());
      } catch (RuntimeException e) {
        return badReq("invalid private key", httpReq.getRequestURI());
      }

      // decimal amount -> units
      long units;
      try {
        units = Amounts.toAtomic(req.amount());
      } catch (IllegalArgumentException e) {
        return badReq(e.getMessage(), httpReq.getRequestURI());
      }

      // Funds check ONLY within that requested currency (server-level)
      long avail = utxoSet.balanceOf(fromAddr, req.currency());
      if (avail < units) {
        return badReq(
            "insufficient funds. Current balance: " + avail + " " + req.currency(),
            httpReq.getRequestURI());
      }

      // Choose UTXOs (defensive)
      List<Utxo> pool = new java.util.ArrayList<>();
      // The pool is the sender's unspent mempool outputs plus confirmed outputs not locked by a
      // pending transaction. This keeps an output already being spent from being chosen twice.
      pool.addAll(mempool.listMempoolUnspent(fromAddr, req.currency()));
      var confirmed = utxoSet.listByAddressCurrency(fromAddr, req.currency());
      for (var u : confirmed) {
        String ui = u.txId() + ":" + u.index();
        if (!mempool.isLocked(ui)) pool.add(u);
      }
      if (pool.isEmpty()) {
        return badReq(
            "No available funds right now (pending confirmations).", httpReq.getRequestURI());
      }
      // Selection is smallest first and stops at the first prefix that reaches the amount.
      // Example: with a pool of 3, 5 and 10, sending 7 takes 3 and 5 (sum 8), leaving change 1.
      pool.sort(java.util.Comparator.comparingLong(Utxo::amount));

      long sum = 0;
      List<TxIn> ins = new java.util.ArrayList<>();
      for (var u : pool) {
        // Inputs start with an empty signature so the hash below does not depend on it.
        ins.add(new TxIn(u.txId(), u.index(), ""));
        sum += u.amount();
        if (sum >= units) break;
      }
      // This happens when the balance suffices but enough outputs are locked by pending payments.
      if (sum < units) {
        return badReq(
            "Amount exceeds your available balance.",
            httpReq.getRequestURI());
      }

      List<TxOut> outs = new java.util.ArrayList<>();
      outs.add(new TxOut(req.to(), units, req.currency()));

      long change = sum - units;
      // When the change is exactly zero, no change output is added.
      if (change > 0) {
        outs.add(new TxOut(fromAddr, change, req.currency()));
      }

      String txId = java.util.UUID.randomUUID().toString();
      long now = System.currentTimeMillis();

      var base = new UtxoTx(txId, now, ins, outs, req.memo(), "", null);
      var h = TxHash.of(base);
      var unsigned = new UtxoTx(base.id(), base.timestamp(), base.inputs(), base.outputs(), base.memo(), h, null);

      // every input carries the sender's signature of the tx hash, then the sender's public key
      String sig = Signatures.sign(unsigned, req.senderPrivateKeyHex()) + Signatures.publicKeyOf(req.senderPrivateKeyHex());
      var tx = new UtxoTx(unsigned.id(), unsigned.timestamp(),
          ins.stream().map(in -> new TxIn(in.prevTxId(), in.prevIndex(), sig)).toList(),
          unsigned.outputs(), unsigned.memo(), unsigned.hash(), null);
      if (!txService.accept(tx, null)) {
        return ResponseEntity.status(409)
            .body(
                ApiError.internal(
                    "Funds are locked by a pending payment, try again after it confirms.",
                    httpReq.getRequestURI()));
      }

      return ResponseEntity.ok(TxViews.pretty(tx, viewResolver()));
    } catch (Exception e) {
      return ResponseEntity.internalServerError()
          .body(ApiError.internal("unexpected error: " + e.getMessage(), httpReq.getRequestURI()));
    }
  }

  private static String asString(Object o) {
    // Null stays null; any other value, such as a JSON number, becomes its text.
    return o == null ? null : String.valueOf(o);
  }

  private static String asStringOr(Object o, String dflt) {
    String s = asString(o);
    // A blank value counts as absent and gets the default.
    return (s == null || s.isBlank()) ? dflt : s;
  }

  private static ResponseEntity<ApiError> badReq(String msg, String path) {
    return ResponseEntity.badRequest()
        .body(new ApiError(400, "Bad Request", msg, path, Instant.now()));
  }
}
