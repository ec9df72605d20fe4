package com.io.newchain.api;

import com.io.newchain.crypto.Signatures;
import com.io.newchain.crypto.Wallets;
import com.io.newchain.model.ApiError;
import com.io.newchain.model.WalletResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints for creating a keypair or deriving the address and public key from an existing key.
 */
@RestController
@RequestMapping("/api/wallet")
public class WalletController {

  /**
   * Creates a new keypair and returns address, public key and private key. The server does NOT
   * persist the key; client must store it securely. If a caller provides a private key in a POST
   * form body (never in the URL, where logs keep it), we derive the address and public key from it
   * without generating a new one, and do not send the key back.
   *
   * @param privateKeyHex the private key hexadecimal string (optional)
   * @param request the HTTP servlet request
   * @return the response entity
   */
  @RequestMapping(path = "/generate", method = {RequestMethod.GET, RequestMethod.POST})
  public ResponseEntity<?> create(
      @RequestParam(name = "privateKeyHex", required = false) String privateKeyHex,
      HttpServletRequest request) {
    // No key means a new wallet. This is the only path that returns a private key.
    if (privateKeyHex == null || privateKeyHex.isBlank()) {
      var w = Wallets.newWallet();
      return ResponseEntity.ok(new WalletResponse(w.address(), w.publicKey(), w.privateKey()));
    }
    // Request parameters merge the query string and form body, so any query string mentioning
    // privateKeyHex is rejected. A key is thus accepted only from a POST form body.
    if (request.getQueryString() != null && request.getQueryString().contains("privateKeyHex")) {
      return ResponseEntity.badRequest()
          .body(
              new ApiError(
                  400, "Bad Request", "send privateKeyHex in a POST form body, not in the URL", "/api/wallet/generate", Instant.now()));
    }
    try {
      // The key is checked first, so a malformed key yields a 400 with the reason instead of a
      // derivation failure.
      Signatures.checkPrivateKey(privateKeyHex);
      String address = Wallets.addressOf(privateKeyHex);
      String pubHex = Signatures.publicKeyOf(privateKeyHex);
      // The private-key field is null, so a supplied key is never sent back.
      return ResponseEntity.ok(new WalletResponse(address, pubHex, null));
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest()
          .body(
              new ApiError(
                  400, "Bad Request", "invalid privateKeyHex: " + e.getMessage(), "/api/wallet/generate", Instant.now()));
    } catch (RuntimeException e) {
      // Failures other than IllegalArgumentException during derivation become a 500.
      return ResponseEntity.internalServerError()
          .body(
              new ApiError(
                  500, "Internal Server Error", "failed to derive: " + e.getMessage(), "/api/wallet/generate", Instant.now()));
    }
  }
}
