/*
 * Holds one question as plain fields with getters and setters: an int id, its text, a date kept as
 * an unparsed string, the asking User and a count of responses.
 */
package com.solrafen.snappii.ui.view;

/**
 * A question asked about the app, with the number of responses it got.
 */
public class Question {
    private int id;
    private String text;
    private String date;
    private User user;
    /**
     * A stored number set by the caller; nothing here ties it to any list of responses, so it can
     * differ from the responses actually loaded.
     */
    private int responseTotal;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getResponseTotal() {
        return responseTotal;
    }

    public void setResponseTotal(int responseTotal) {
        this.responseTotal = responseTotal;
    }
}
