/*
 * Opens the node's embedded MapDB store and exposes it as one shared DB bean.
 */
package com.io.newchain.config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Embedded Java DB configuration. */
@Configuration
public class StorageConfig {

    @Bean
    DB mapDb(NodeProperties nodeProps) {
        try {
            // Each node gets its own folder under the relative data directory, named by node id;
            // for example, id node1 gives data/node1/state.db.
            Path base = Paths.get("data", nodeProps.getId());
            Files.createDirectories(base);
            File dbFile = base.resolve("state.db").toFile();
            // With transactions enabled, writes persist only once committed, and the store closes
            // itself when the JVM shuts down.
            return DBMaker.fileDB(dbFile)
                    .fileMmapEnableIfSupported()
                    .transactionEnable()
                    .closeOnJvmShutdown()
                    .make();
        } catch (Exception e) {
            // Any failure, such as a folder that cannot be created, aborts bean creation and
            // therefore startup.
            throw new IllegalStateException("Failed to initialize embedded DB", e);
        }
    }
}
