/*
 * Maps three kinds of request failure to 400 Bad Request responses for all REST controllers. An
 * IllegalArgumentException yields its bare message as a text body, while validation, binding and
 * unreadable-body errors yield an ApiError that carries the request URI.
 */
package com.io.newchain.api;

import com.io.newchain.model.ApiError;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Central exception handler that maps common request errors to 400 responses.
 */
@RestControllerAdvice
public final class ApiExceptionHandler {

  /**
   * The body is the exception's message string, not an ApiError, so an exception without a message
   * gives a null body.
   */
  @ExceptionHandler(IllegalArgumentException.class)
  public final ResponseEntity<String> bad(IllegalArgumentException e) {
    return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
  }

  /**
   * Handles validation and binding errors. Returns the exception message, not the stack trace.
   */
  @ExceptionHandler({MethodArgumentNotValidException.class, BindException.class})
  public final ResponseEntity<ApiError> handleValidation(Exception ex, HttpServletRequest req) {
    String detail = ex.getMessage();
    return ResponseEntity.badRequest().body(ApiError.badRequest(detail, req.getRequestURI()));
  }

  @ExceptionHandler(HttpMessageNotReadableException.class)
  public final ResponseEntity<ApiError> handleBadJson(HttpServletRequest req, HttpMessageNotReadableException ex) {
    // The parser's exception text is left out, so every unreadable body gets the same fixed
    // detail.
    return ResponseEntity.badRequest().body(ApiError.badRequest("malformed JSON request body", req.getRequestURI()));
  }
}
