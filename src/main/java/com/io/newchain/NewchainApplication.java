/*
 * Boots the Spring application, turns on scheduled tasks and binds the chain and node property
 * classes from configuration. Everything else is assembled by component scanning from this package
 * downward.
 */
package com.io.newchain;

import com.io.newchain.config.ChainProperties;
import com.io.newchain.config.NodeProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableConfigurationProperties({ChainProperties.class, NodeProperties.class})
public class NewchainApplication {
    public static void main(String[] args) {
        SpringApplication.run(NewchainApplication.class, args);
    }
}
