/*
 * Holds the backend's description of the logged-in user and fills user placeholders in text.
 * parseFromString builds an instance from the backend's JSON answer. replaceUserTags then reads
 * its getters to substitute the tag patterns. Every string field starts as an empty string and the
 * id starts at NO_USER_ID, so a parse that fails early still yields an object that reads as no
 * user.
 */
package com.solrafen.snappii.config;

import android.util.Log;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user as the backend describes it. Id -1 means no user (anonymous, or a failed
 * login).
 */
public class UserLoginInfo {
    private static final String TAG = UserLoginInfo.class.getSimpleName();

    public static final int NO_USER_ID = -1;

    /**
     * The (?i) prefix makes each tag match in any letter case, and the escaped dots match only a
     * literal dot.
     */
    private static final String USER_NAME_PATTERN = "(?i)<user\\.userName>";
    private static final String USER_EMAIL_PATTERN = "(?i)<user\\.emailAddress>";
    private static final String USER_MEMBER_ID_PATTERN = "(?i)<user\\.memberId>";
    private static final String USER_TYPE_PATTERN = "(?i)<user\\.userType>";
    private static final String USER_ID_PATTERN = "(?i)<user\\.id>";

    /**
     * A newly constructed object counts as no user until a parse or setId gives it a real id.
     */
    private int id = NO_USER_ID;
    private String name = "";
    private String email = "";
    private String memberId = "";
    private String userType = "";
    private String companyId = "";
    private String latitude = "";
    private String longitude = "";

    /**
     * Reads the backend's login/sign-up/update answer
     * {"user":{"id":12,"name":"..","email":"..","memberId":"..","userType":"..","companyId":"..",
     * "latitude":"..","longitude":".."}}. Anything else, including an answer without a user,
     * gives a user with id -1; this never throws.
     */
    public static UserLoginInfo parseFromString(String response) {
        UserLoginInfo info = new UserLoginInfo();
        try {
            // The JSONException catch covers text that is not a JSON object and an answer without
            // a "user" object; RuntimeException is caught as well, so the method never throws.
            JSONObject user = new JSONObject(response).getJSONObject("user");
            // optInt falls back to -1 when "id" is missing or cannot be read as a number, which
            // also marks the result as no user.
            info.id = user.optInt("id", NO_USER_ID);
            info.name = user.optString("name", "");
            info.email = user.optString("email", "");
            info.memberId = user.optString("memberId", "");
            info.userType = user.optString("userType", "");
            info.companyId = user.optString("companyId", "");
            info.latitude = user.optString("latitude", "");
            info.longitude = user.optString("longitude", "");
        } catch (JSONException | RuntimeException e) {
            Log.e(TAG, "Cannot parse user from: " + response, e);
            // Forces the no-user id on failure; the string fields keep whatever was read before
            // the exception, usually their empty defaults.
            info.id = NO_USER_ID;
        }
        return info;
    }

    /**
     * Replaces the user tags <user.userName>, <user.emailAddress>, <user.memberId>,
     * <user.userType> and <user.id> (any letter case) with the user's values. Null text stays
     * null.
     */
    public static String replaceUserTags(String text, UserLoginInfo user) {
        // A null user leaves the text unchanged, tags included.
        if (text == null || user == null) {
            return text;
        }
        String result = text;
        // quoteReplacement makes a '$' or '\' in a user value appear literally instead of being
        // read as a group reference; for example, the name "A$1" is inserted as "A$1".
        // String.valueOf turns a null value that was set through a setter into the text "null".
        result = result.replaceAll(USER_NAME_PATTERN, Matcher.quoteReplacement(String.valueOf(user.getName())));
        result = result.replaceAll(USER_EMAIL_PATTERN, Matcher.quoteReplacement(String.valueOf(user.getEmail())));
        result = result.replaceAll(USER_MEMBER_ID_PATTERN, Matcher.quoteReplacement(String.valueOf(user.getMemberId())));
        result = result.replaceAll(USER_TYPE_PATTERN, Matcher.quoteReplacement(String.valueOf(user.getUserType())));
        // The id is only digits and possibly a minus sign, so it needs no quoting; for an
        // anonymous user the tag becomes "-1".
        result = result.replaceAll(USER_ID_PATTERN, Integer.toString(user.getId()));
        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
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

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
