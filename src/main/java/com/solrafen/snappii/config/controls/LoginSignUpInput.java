package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * An input that can sit on a login or sign-up form. Its "userField" names the user property the value
 * goes to: email, password, userName, memberId, companyId, company, companySize, phoneNumber or jobTitle.
 * An input without one ("custom") adds its value to the custom sign-up data.
 */
public class LoginSignUpInput extends FormInput {

    private String userField = "custom";

    public LoginSignUpInput(SnappiiButton base) {
        super(base);
    }

    public LoginSignUpInput(SnappiiButton base, JsonObject json) {
        super(base);
        if (json.has("userField")) {
            userField = json.get("userField").getAsString();
        }
    }

    /**
     * The user property this input fills, or "custom" for custom sign-up data.
     */
    public String getUserField() {
        return userField;
    }
}
