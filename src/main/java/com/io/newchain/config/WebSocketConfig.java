/*
 * Spring calls both overrides at startup: one registers the endpoint where clients open their
 * handshake, and the other turns on the in-memory broker that routes outgoing messages.
 */
package com.io.newchain.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/** STOMP over plain WebSocket at /ws; accepted transactions go out on /topic/utxo. */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/ws");
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // The simple broker relays anything sent to a /topic destination, such as /topic/utxo, to
        // every session subscribed to it.
        registry.enableSimpleBroker("/topic");
    }
}
