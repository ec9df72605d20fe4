/*
 * Read-only HTTP endpoints answer balance and unspent-output queries for an address by delegating
 * to UtxoSet. Balance endpoints report the atomic unit count alongside its decimal rendering from
 * Amounts. The assets endpoint combines an address listing with per-currency balance lookups.
 */
package com.io.newchain.api;

import com.io.newchain.core.UtxoSet;
import com.io.newchain.model.BalanceByCurrencyResponse;
import com.io.newchain.model.BalanceResponse;
import com.io.newchain.model.Utxo;
import com.io.newchain.util.Amounts;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class UtxoController {

  private final UtxoSet utxoSet;

  public UtxoController(UtxoSet utxoSet) {
    this.utxoSet = utxoSet;
  }

  @GetMapping("/balance")
  public ResponseEntity<BalanceResponse> balance(@RequestParam String address) {
    long units = utxoSet.balanceOf(address);
    return ResponseEntity.ok(new BalanceResponse(address, units, Amounts.toDecimalString(units)));
  }

  @GetMapping("/balanceByCurrency")
  public ResponseEntity<BalanceByCurrencyResponse> balanceByCurrency(
      @RequestParam String address, @RequestParam String currency) {
    // The currency is upper-cased for the lookup but echoed as given, so a request for ncx queries
    // NCX and returns ncx.
    long units = utxoSet.balanceOf(address, currency.toUpperCase());
    return ResponseEntity.ok(
        new BalanceByCurrencyResponse(address, currency, units, Amounts.toDecimalString(units)));
  }

  @GetMapping("/list")
  public List<Utxo> list(@RequestParam String address) {
    return utxoSet.listByAddress(address);
  }

  @GetMapping("/listByCurrency")
  public List<Utxo> listByCurrency(@RequestParam String address, @RequestParam String currency) {
    // Unlike balanceByCurrency, the currency is passed through with its case unchanged.
    return utxoSet.listByAddressCurrency(address, currency);
  }

  /** UI helper: list token balances for an address. */
  @GetMapping("/assets")
  public ResponseEntity<List<BalanceByCurrencyResponse>> assets(@RequestParam String address) {
    var all = utxoSet.listByAddress(address);
    java.util.Set<String> codes = new java.util.HashSet<>();
    for (var u : all) {
      String c = u.currency();
      // Builds the distinct upper-cased codes and skips null or blank currencies, so UTXOs tagged
      // ncx and NCX collapse to one NCX lookup.
      if (c != null && !c.isBlank()) codes.add(c.toUpperCase());
    }
    var out = new java.util.ArrayList<BalanceByCurrencyResponse>();
    for (String code : codes) {
      long units = utxoSet.balanceOf(address, code);
      // Codes whose balance comes back zero or less are dropped, and HashSet iteration leaves the
      // order of the results unspecified.
      if (units > 0) {
        out.add(new BalanceByCurrencyResponse(address, code, units, Amounts.toDecimalString(units)));
      }
    }
    return ResponseEntity.ok(out);
  }
}
