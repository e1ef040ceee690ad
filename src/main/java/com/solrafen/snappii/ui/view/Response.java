/*
 * Holds one response to a question and parses a list of them from XML. getResponsesFromXml maps
 * each response element through path rules into a flat row of strings, then copies that row into a
 * Response and a nested User.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A response to a question.
 */
public class Response {
    /**
     * Kept as a string, unlike the int id of Question.
     */
    private String id;
    private String text;
    private String date;
    private User user;

    /**
     * Reads the getResponses answer:
     * {@code <responses><response><id>7</id><date>..</date><text>..</text><user><id>..</id>
     * <email>..</email><name>..</name><locationName>..</locationName></user></response>...
     * </responses>}. Text that is not XML throws IllegalArgumentException.
     */
    public static List<Response> getResponsesFromXml(String xml) {
        // Each key names a column of the flat row, and each value is that element's path relative
        // to one response element; the user's fields are flattened under keys that start with
        // user.
        Map<String, String> rules = new HashMap<String, String>();
        rules.put("id", "id");
        rules.put("date", "date");
        rules.put("text", "text");
        rules.put("userId", "user/id");
        rules.put("userEmail", "user/email");
        rules.put("userName", "user/name");
        rules.put("userLocationName", "user/locationName");

        List<Response> responses = new ArrayList<Response>();
        // The rows come back as raw Maps and are cast to string maps below, an unchecked cast.
        for (Map value : XMLWrapper.parseXml(xml, "responses/response", rules)) {
            Map<String, String> row = (Map<String, String>) value;
            Response response = new Response();
            response.setId(row.get("id"));
            response.setDate(row.get("date"));
            response.setText(row.get("text"));

            // A User is built for every row, so getUser on a parsed response is never null, even
            // when the user's fields are absent.
            User user = new User();
            user.setId(row.get("userId"));
            user.setEmail(row.get("userEmail"));
            user.setName(row.get("userName"));
            user.setLocationName(row.get("userLocationName"));
            response.setUser(user);

            responses.add(response);
        }
        // An answer with no response elements gives an empty list.
        return responses;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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
}
