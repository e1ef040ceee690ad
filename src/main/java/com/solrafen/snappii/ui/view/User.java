/*
 * Plain holder of a user's id, name, email and location name. Each has its own getter and setter
 * with no checks, so any of them stays null until set.
 */
package com.solrafen.snappii.ui.view;

/**
 * Author of a question, response or review.
 */
public class User {
    private String id;
    private String name;
    private String email;
    private String locationName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}
