/*
 * Holds a Business next to the base text value. Setting the business also sets the text to its
 * name, or to "" for null. A clone takes the base fields and the same Business reference under the
 * new control id.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.Business;

/**
 * The business a nearby item form shows; its text is the business name.
 */
public class SBusinessValue extends SValue {

    private static final long serialVersionUID = 1L;

    private Business business;

    protected void copyTo(SBusinessValue result) {
        super.copyTo(result);
        // Plain assignment, so the clone and the original share one Business object.
        result.business = business;
    }

    @Override
    public SBusinessValue clone(String controlId) {
        SBusinessValue clone = new SBusinessValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
        setTextValue(business == null ? "" : business.getName());
    }
}
