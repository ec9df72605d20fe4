/*
 * Receives transactions and blocks pushed by peer nodes. Transactions go to the transaction
 * service along with the optional origin header. Blocks go to the blockchain, which may append
 * them or reorganise, using the shared validator, UTXO set and mempool. Each outcome is reduced to
 * an empty response with only a status code.
 */
package com.io.newchain.api;

import com.io.newchain.core.Blockchain;
import com.io.newchain.core.UtxoMempool;
import com.io.newchain.core.UtxoSet;
import com.io.newchain.core.UtxoTxService;
import com.io.newchain.core.UtxoValidator;
import com.io.newchain.model.Block;
import com.io.newchain.model.UtxoTx;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Peer-facing inbound endpoints for propagating transactions and blocks.
 */
@RestController
@RequestMapping("/api/peer")
public class PeerInboundController {

  private final UtxoTxService txService;
  private final Blockchain blockchain;
  private final UtxoValidator validator;
  private final UtxoSet utxo;
  private final UtxoMempool mempool;

  public PeerInboundController(final UtxoTxService txService, final Blockchain blockchain,
      final UtxoValidator validator,
      final UtxoSet utxo, final UtxoMempool mempool) {
    this.txService = txService;
    this.blockchain = blockchain;
    this.validator = validator;
    this.utxo = utxo;
    this.mempool = mempool;
  }

  /**
   * Accepts a transaction broadcast from a peer, passing the optional X-Origin-Node request header
   * on to the transaction service.
   */
  @PostMapping("/tx")
  public ResponseEntity<Void> receiveTx(@RequestBody final UtxoTx tx,
      @RequestHeader(value = "X-Origin-Node", required = false) final String requestOrigin) {
    try {
      // true gives 202 Accepted and false gives 409 Conflict; an IllegalArgumentException gives
      // 400, and any other exception is not caught here.
      boolean accepted = txService.accept(tx, requestOrigin );
      return accepted ? ResponseEntity.accepted().build()
          : ResponseEntity.status(409).build();
    } catch (IllegalArgumentException ex) {
      return ResponseEntity.badRequest().build();
    }
  }

  /**
   * Accepts a block received from a peer, enabling inbound propagation.
   */
  @PostMapping("/block")
  public ResponseEntity<Void> receiveBlock(@RequestBody final Block block) {
    // Accept and potentially reorg
    boolean appended = blockchain.acceptOrReorg(block, validator, utxo, mempool);
    // Any false result becomes a 400, so the peer cannot tell a rejected block from one that was
    // simply not appended. Exceptions from acceptOrReorg are not caught here.
    return appended ? ResponseEntity.accepted().build()
        : ResponseEntity.badRequest().build();
  }
}
