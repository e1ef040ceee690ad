package com.solrafen.snappii.network.transferobjects;

import java.io.Serializable;

/**
 * The credentials a login form collected, and the message shown when the login succeeds.
 */
public class LoginValue implements Serializable {
    private final String email;
    private final String password;
    private String successMessage;

    public LoginValue(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }
}
