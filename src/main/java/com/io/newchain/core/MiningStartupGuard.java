/*
 * Stops the application at startup when mining is enabled but the configured miner address is
 * blank or is not 0x followed by exactly 40 hex digits. Spring calls it as an ApplicationRunner
 * once the context has started. On either failure it logs an error, closes the context with exit
 * code 1, then ends the JVM with that code.
 */
package com.io.newchain.core;

import com.io.newchain.config.MiningProperties;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class MiningStartupGuard implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(MiningStartupGuard.class);
    /**
     * Both the x prefix and the hex digits may be either case; 0x plus 40 hex digits matches,
     * while 39 or 41 digits do not.
     */
    private static final Pattern ADDR_RE = Pattern.compile("^0[xX][0-9a-fA-F]{40}$");

    private final MiningProperties miningProperties;
    private final ApplicationContext ctx;

    public MiningStartupGuard(MiningProperties miningProperties, ApplicationContext ctx) {
        this.miningProperties = miningProperties;
        this.ctx = ctx;
    }

    @Override
    public void run(ApplicationArguments args) {
        if (!miningProperties.isEnabled()) {
            // Mining not enabled: skip strict checks
            return;
        }
        String addr = miningProperties.getMinerAddress();
        if (addr == null || addr.isBlank()) {
            log.error("Miner address is blank; configure mining.minerAddress");
            // exit closes the context and returns the generator's 1, which System.exit then hands
            // to the process.
            int code = SpringApplication.exit(ctx, () -> 1);
            System.exit(code);
            return;
        }
        if (!ADDR_RE.matcher(addr).matches()) {
            log.error("Invalid miner address '{}'; expected 0x + 40 hex characters. Configure mining.minerAddress", addr);
            int code = SpringApplication.exit(ctx, () -> 1);
            System.exit(code);
        }
    }
}
