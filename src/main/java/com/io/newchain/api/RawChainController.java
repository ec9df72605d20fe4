/*
 * Exposes chain blocks exactly as stored, with no confirmation counts or resolved transaction
 * views, using the same height checks and range bounds as the pretty chain endpoints.
 */
package com.io.newchain.api;

import com.io.newchain.core.Blockchain;
import com.io.newchain.model.Block;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/chain/raw")
public class RawChainController {

  private final Blockchain chain;

  public RawChainController(Blockchain chain) {
    this.chain = chain;
  }

  @GetMapping("/latest")
  public Block latest() {
    return chain.latest();
  }

  @GetMapping("/height")
  public Map<String, Long> height() {
    return Collections.singletonMap("height", chain.height());
  }

  /** Returns raw block by height, or 404. */
  @GetMapping("/block/{height}")
  public ResponseEntity<Block> blockAt(@PathVariable long height) {
    long h = chain.height();
    // Any height outside 0..tip returns 404; for heights inside that range, the list index is
    // taken as the height.
    if (height < 0 || height > h) {
      return ResponseEntity.notFound().build();
    }
    Block b = chain.getChain().get((int) height);
    return ResponseEntity.ok(b);
  }

  /**
   * Returns raw blocks in [from .. from+limit). If from out of range, returns empty list.
   */
  @GetMapping("/range")
  public List<Block> range(@RequestParam long from,
      @RequestParam(defaultValue = "500") int limit) {
    List<Block> c = chain.getChain();
    final long size = c.size();
    if (from < 0 || from >= size) {
      return Collections.emptyList();
    }
    final int fromInt = (int) from;

    // Example: size 100, from 95 and limit 500 give indexes 95 to 99; a limit of 0 or less still
    // returns one block.
    int to = (int) Math.min(from + Math.max(1, limit), size);
    // subList returns a view of the list from getChain rather than a copy, and that view is
    // serialized as the response body.
    return c.subList(fromInt, to);
  }
}
