package com.io.newchain.model;

import java.time.Instant;

/**
 * Minimal, stable error DTO used for 4xx/5xx responses.
 * Clients can rely on these fields being present.
 */
public record ApiError(
        int status,
        String error,
        String message,
        String path,
        Instant timestamp
) {
    public static ApiError badRequest(String message, String path) {
        return new ApiError(400, "Bad Request", message, path, Instant.now());
    }

    public static ApiError internal(String message, String path) {
        return new ApiError(500, "Internal Server Error", message, path, Instant.now());
    }
}
