/*
 * Holds one review as plain fields with getters and setters; its date and rating are kept as
 * unparsed strings with no format or range check.
 */
package com.solrafen.snappii.ui.view;

/**
 * A user's review of a business: a rating and a text.
 */
public class Review {
    private String date;
    private String rating;
    private String text;
    /**
     * The reviewer, null until setUser is called.
     */
    private User user;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
