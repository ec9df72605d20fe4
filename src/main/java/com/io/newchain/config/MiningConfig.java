/*
 * Registers MiningProperties with Spring so settings under the mining prefix get bound.
 */
package com.io.newchain.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(MiningProperties.class)
public class MiningConfig {
}
