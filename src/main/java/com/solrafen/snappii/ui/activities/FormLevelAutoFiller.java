package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.ui.view.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Values that a form fills by itself, before default values and data-source auto-fill: the
 * logged-in user's email, name and member id go into the form's login/sign-up inputs configured
 * for them. Nothing is filled while nobody is logged in; a password is never filled.
 */
public class FormLevelAutoFiller {

    public List<SValue> getAutoFillValues(UniversalFormControl control) {
        List<SValue> result = new ArrayList<SValue>();
        UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
        if (user == null || user == SnappiiApplication.EMPTY_USER || control.getPages() == null) {
            return result;
        }
        for (List<SnappiiButton> page : control.getPages()) {
            for (SnappiiButton button : page) {
                if (!(button instanceof LoginSignUpInput)) {
                    continue;
                }
                String userField = ((LoginSignUpInput) button).getUserField();
                String text = null;
                if ("email".equals(userField)) {
                    text = user.getEmail();
                } else if ("userName".equals(userField)) {
                    text = user.getName();
                } else if ("memberId".equals(userField)) {
                    text = user.getMemberId();
                }
                if (StringUtils.isNotEmpty(text)) {
                    SValue value = new SValue(button.getControlId());
                    value.setTextValue(text);
                    value.setEmpty(false);
                    result.add(value);
                }
            }
        }
        return result;
    }
}
