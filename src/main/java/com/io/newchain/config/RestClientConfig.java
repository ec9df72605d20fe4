/*
 * Provides a single RestTemplate bean that other components can have injected as their HTTP
 * client.
 */
package com.io.newchain.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestClientConfig {
    @Bean
    RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
