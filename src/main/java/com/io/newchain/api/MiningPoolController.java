/*
 * Exposes the mining pool over HTTP: workers register and unregister through the pool registry,
 * poll for jobs and submit shares to the mining pool service. Each handler wraps one service call
 * and turns its exceptions into status codes, so callers see error text in the body rather than a
 * thrown error. Registration is expected before mining, but this controller does not enforce that
 * order itself.
 */
package com.io.newchain.api;

import com.io.newchain.core.MiningPoolService;
import com.io.newchain.core.PoolRegistry;
import com.io.newchain.model.Block;
import com.io.newchain.model.MiningShare;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mining")
public class MiningPoolController {
    private static final Logger log = LoggerFactory.getLogger(MiningPoolController.class);
    private final MiningPoolService miningPoolService;
    private final PoolRegistry poolRegistry;

    public MiningPoolController(MiningPoolService miningPoolService, PoolRegistry poolRegistry) {
        this.miningPoolService = miningPoolService;
        this.poolRegistry = poolRegistry;
    }

    /**
     * Shared request body for register and unregister; unregister reads only workerId and ignores
     * walletAddress.
     */
    public record PoolRegistration(String workerId, String walletAddress) {}

    /**
     * Register a worker with the mining pool
     */
    @PostMapping("/register")
    public ResponseEntity<?> register(@RequestBody PoolRegistration req) {
        try {
            // A validation failure in the registry surfaces as IllegalArgumentException and
            // becomes a 400 with its message; any other exception is logged and becomes a 500.
            poolRegistry.registerWorker(req.workerId(), req.walletAddress());
            log.info("Registered worker {} with wallet {}", req.workerId(), req.walletAddress());
            return ResponseEntity.ok().body("registered");
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(e.getMessage());
        } catch (Exception e) {
            log.error("Error registering worker", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Failed to register worker: " + e.getMessage());
        }
    }

    /**
     * Unregister a worker from the mining pool
     */
    @PostMapping("/unregister")
    public ResponseEntity<?> unregister(@RequestBody PoolRegistration req) {
        try {
            // This handler has no IllegalArgumentException branch, so even a validation failure
            // from the registry is answered with a 500, not a 400.
            poolRegistry.unregisterWorker(req.workerId());
            log.info("Unregistered worker {}", req.workerId());
            return ResponseEntity.ok().body("unregistered");
        } catch (Exception e) {
            log.error("Error unregistering worker", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Failed to unregister worker: " + e.getMessage());
        }
    }

    /**
     * Poll for a new mining job
     */
    @GetMapping("/job")
    public ResponseEntity<?> getJob() {
        try {
            // The job comes back as the body with a 200; any failure while building it is logged
            // as a warning and reported as a 500.
            return ResponseEntity.ok(miningPoolService.createJob());
        } catch (Exception e) {
            log.warn("Failed to create mining job", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Failed to create mining job: " + e.getMessage());
        }
    }

    /**
     * Submit a mining share
     */
    @PostMapping("/submit")
    public ResponseEntity<?> submit(@RequestBody MiningShare share) {
        try {
            // The service returns the block the share produced, and the response reports only that
            // block's hash and height.
            Block accepted = miningPoolService.submitShare(share);
            // Map.of rejects null keys and values, so a null hash or height would throw here and
            // be caught by the last handler as a 500.
            return ResponseEntity.ok(Map.of(
                "status", "accepted",
                "hash", accepted.hash(),
                "height", accepted.height()
            ));
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException marks a share rejected for its content (400);
            // IllegalStateException becomes a 409 conflict. Both are logged only as warnings.
            log.warn("Rejected mining share: {}", e.getMessage());
            return ResponseEntity.badRequest().body(e.getMessage());
        } catch (IllegalStateException e) {
            log.warn("Error while processing mining share: {}", e.getMessage());
            return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
        } catch (Exception e) {
            // Reached only for exceptions other than the two above; the full stack trace is logged
            // and the message is returned with a 500.
            log.error("Unexpected error while processing mining share", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Unexpected error: " + e.getMessage());
        }
    }
}
