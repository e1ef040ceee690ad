/*
 * Unchecked exception signalling an expired authentication token; its constructors pass an
 * optional message and cause straight to RuntimeException.
 */
package com.solrafen.snappii.network;

public class AuthenticationTokenExpiredException extends RuntimeException {

    public AuthenticationTokenExpiredException() {
    }

    public AuthenticationTokenExpiredException(String message) {
        super(message);
    }

    public AuthenticationTokenExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
