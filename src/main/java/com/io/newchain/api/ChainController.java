/*
 * Serves the chain over REST as display-ready blocks. The latest block, a single height, an
 * ascending range and a descending cursor-paged list each pass their blocks through toPretty.
 * toPretty adds a confirmation count against the tip height and renders each transaction,
 * resolving outputs from the chain and then from the UTXO set. Several handlers index the list
 * from chain.getChain() by height, so they rely on the block at index i having height i. A
 * separate upload endpoint reads a MapDB state file into blocks, UTXOs and mempool transactions
 * without touching the live chain.
 */
package com.io.newchain.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.io.newchain.core.Blockchain;
import com.io.newchain.core.TxViews;
import com.io.newchain.core.UtxoSet;
import com.io.newchain.model.Block;
import com.io.newchain.model.PrettyBlock;
import com.io.newchain.model.UploadedStateContent;
import com.io.newchain.model.Utxo;
import com.io.newchain.model.UtxoTx;
import com.io.newchain.net.PeerStats;
import com.io.newchain.net.UtxoShardStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/chain")
public class ChainController {

  private final Blockchain chain;
  private final UtxoSet utxo;
  /**
   * Looked up on each request, so the peer count endpoint still answers when no PeerStats bean
   * exists.
   */
  private final ObjectProvider<PeerStats> peerStatsProvider;

  public ChainController(Blockchain chain, UtxoSet utxo,
      ObjectProvider<PeerStats> peerStatsProvider) {
    this.chain = chain;
    this.utxo = utxo;
    this.peerStatsProvider = peerStatsProvider;
  }

  /** Paged view of blocks. */
  public static final class BlocksPage {

    private final List<PrettyBlock> items;
    private final Long nextCursor;
    private final boolean hasMore;

    public BlocksPage(List<PrettyBlock> items, Long nextCursor, boolean hasMore) {
      this.items = items;
      this.nextCursor = nextCursor;
      this.hasMore = hasMore;
    }

    public List<PrettyBlock> getItems() {
      return items;
    }

    public Long getNextCursor() {
      return nextCursor;
    }

    public boolean isHasMore() {
      return hasMore;
    }
  }

  /**
   * GET /api/chain/latest -> { hash, previousHash, nonce, timestamp, difficulty, height,
   * confirmations, transactions[] }
   */
  @GetMapping("/latest")
  public PrettyBlock latest() {
    // Passing the tip height to toPretty makes the latest block report one confirmation when its
    // height equals h.
    long h = chain.height();
    Block latest = chain.latest();
    return toPretty(latest, h);
  }

  /** Simple view for blocks */
  public static final class BlocksResult {

    private final List<PrettyBlock> items;
    private final Long nextCursor;    // null if no more
    private final boolean hasMore;

    public BlocksResult(List<PrettyBlock> items, Long nextCursor, boolean hasMore) {
      this.items = items;
      this.nextCursor = nextCursor;
      this.hasMore = hasMore;
    }

    public final List<PrettyBlock> getItems() {
      return items;
    }

    public final Long getNextCursor() {
      return nextCursor;
    }

    public final boolean isHasMore() {
      return hasMore;
    }
  }

  /**
   * GET /api/chain/blocks?size=50&cursor=123456 Returns blocks in descending order (newest first)
   * with a cursor.
   */
  @GetMapping("/blocks")
  public BlocksResult blocks(
      @RequestParam(name = "size", defaultValue = "50") int size,
      @RequestParam(name = "cursor", required = false) Long cursor
  ) {
    // Example: size=0 becomes 1 and size=9999 becomes 500.
    int pageSize = Math.max(1, Math.min(size, 500)); // clamp to [1..500]
    List<Block> all = chain.getChain();            // ascending by height
    long tipHeight = chain.height();
    // A cursor above the tip is pulled down to the tip; a negative cursor skips the loop, giving
    // an empty page with no next cursor.
    long start = (cursor != null) ? Math.min(cursor, tipHeight) : tipHeight;

    List<PrettyBlock> out = new ArrayList<>(pageSize);
    long i = start;

    // Walk descending from the start height (given cursor or tip height)
    long lastHeight = -1;
    // Stops after height 0 or when the page is full; each list index is treated as that block's
    // height.
    while (i >= 0 && out.size() < pageSize) {
      Block b = all.get((int) i);
      out.add(toPretty(b, tipHeight));
      lastHeight = i;
      i--;
    }
    // The next cursor is one below the last height served. Example: tip 120, size 50 and no cursor
    // walk from 120 down to 71, so next is 70; once height 0 has been served, lastHeight is 0,
    // next is null and hasMore is false.
    Long next = lastHeight > 0 ? lastHeight - 1 : null;

    return new BlocksResult(out, next, next != null);

  }

  @GetMapping("/node/count")
  public Map<String, Integer> peerCount() {
    // Null when no PeerStats bean is present, which is reported as zero connections.
    PeerStats stats = peerStatsProvider.getIfAvailable();
    return Collections.singletonMap("connected", stats == null ? 0 : stats.connectedCount());
  }

  @GetMapping("/height")
  public Map<String, Long> height() {
    return Collections.singletonMap("height", chain.height());
  }

  @GetMapping("/block/{height}")
  public ResponseEntity<PrettyBlock> blockAt(@PathVariable long height) {
    long h = chain.height();
    // Heights outside 0..tip give 404 instead of an index error from the list lookup.
    if (height < 0 || height > h) {
      return ResponseEntity.notFound().build();
    }
    Block b = chain.getChain().get((int) height);
    return ResponseEntity.ok(toPretty(b, h));
  }

  @GetMapping("/range")
  public ResponseEntity<List<PrettyBlock>> range(@RequestParam long from,
      @RequestParam(defaultValue = "500") int limit) {
    List<Block> c = chain.getChain();
    final long size = c.size();
    // A start outside the chain yields 200 with an empty list, not 404.
    if (from < 0 || from >= size) {
      return ResponseEntity.ok(Collections.emptyList());
    }
    final int fromInt = (int) from;
    // The end index is exclusive and capped at the chain size, and a limit of zero or less still
    // returns one block. Example: size 100, from 95 and limit 500 give to = 100, so five blocks.
    int to = (int) Math.min(from + Math.max(1, limit), size);
    long tipHeight = chain.height();

    List<PrettyBlock> out = new ArrayList<>();
    for (Block b : c.subList(fromInt, to)) {
      out.add(toPretty(b, tipHeight));
    }

    return ResponseEntity.ok(out);
  }

  @PostMapping(path = "/check-state", consumes = "multipart/form-data")
  public ResponseEntity<?> uploadState(@RequestPart("file") MultipartFile file) {
    // Rejects a missing or empty part before any temp file is created.
    if (file == null || file.isEmpty()) {
      return ResponseEntity.badRequest().body(
          Map.of("error", "file is required and must be non-empty", "field", "file"));
    }
    Path tmp = null;
    DB db = null;
    try {
      // 1) Save uploaded DB to a temporary file
      tmp = Files.createTempFile("state-upload-", ".db");
      // DBMaker.fileDB works on a file, so the upload is copied to disk before it is opened.
      file.transferTo(tmp.toFile());

      // 2) Open DB in readonly + mmap mode
      db = DBMaker.fileDB(tmp.toFile())
          .readOnly()
          .fileMmapEnableIfSupported()
          .make();

      // 3) Open the chain and mempool maps (as StateStore writes them)
      var chainMap = db.hashMap("chainByHeight", Serializer.LONG, Serializer.STRING).createOrOpen();
      var mempoolMap = db.hashMap("mempool", Serializer.STRING, Serializer.STRING).createOrOpen();

      // 4) Deserialize with Jackson
      ObjectMapper om = new ObjectMapper();

      // 5) Parse chain: sequential from height 0 until missing
      List<Block> blocks = new ArrayList<>();
      long h = 0;
      while (true) {
        String json = chainMap.get(h);
        // Heights are read from 0 upward and reading stops at the first missing key, so any blocks
        // stored after a gap are not returned.
        if (json == null) {
          break;
        }
        Block b = om.readValue(json, Block.class);
        blocks.add(b);
        h++;
      }

      // 6) Read the UTXO snapshot shards
      List<Utxo> utxos = new UtxoShardStore(db, om).loadAll();

      // 7) Parse mempool
      List<UtxoTx> mempool = new ArrayList<>();
      for (String json : mempoolMap.getValues()) {
        UtxoTx tx = om.readValue(json, UtxoTx.class);
        mempool.add(tx);
      }

      // 8) Package result
      return ResponseEntity.ok(new UploadedStateContent(blocks, utxos, mempool));
    } catch (Exception ex) {
      // A failure while copying, opening or parsing becomes a 400 whose detail is the exception
      // message, or the exception's class name when the message is null.
      return ResponseEntity.badRequest().body(
          Map.of("error", "failed to read uploaded state.db", "detail", Objects.toString(ex.getMessage(), ex.getClass().getName())));
    } finally {
      // The database is closed before the temp file is deleted so the file is no longer held open
      // or mapped. Each step swallows its own error so that a failure in one does not skip the
      // other.
      try {
        if (db != null) {
          db.close();
        }
      } catch (Exception ignore) {
      }
      try {
        if (tmp != null) {
          Files.deleteIfExists(tmp);
        }
      } catch (Exception ignore) {
      }
    }
  }

  // ------------------ Mapping helpers ------------------

  private PrettyBlock toPretty(Block b, long tipHeight) {
    // Each call builds a fresh resolver that looks an output up on the chain first and falls back
    // to the UTXO set.
    List<TxViews.TxPrettyView> prettyTxs = new ArrayList<>(b.transactions().size());
    TxViews.TxOutLookup resolver = (id, vout) ->
        chain.findTxOut(id, vout).or(() -> utxo.findTxOut(id, vout));
    for (UtxoTx t : b.transactions()) {
      prettyTxs.add(TxViews.pretty(t, resolver));
    }
    // Counts the block itself. Example: with tip 10, height 10 gets one confirmation and height 7
    // gets four; a block above the tip gets 0.
    long confirmations = Math.max(0, tipHeight - b.height() + 1);
    return new PrettyBlock(
        b.hash(),
        b.previousHash(),
        b.nonce(),
        b.timestamp(),
        b.difficulty(),
        b.height(),
        confirmations,
        prettyTxs
    );
  }
}
