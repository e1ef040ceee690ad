/*
 * Carries a sign-up form's input: the email and password fixed at construction through LoginValue,
 * which also holds the success message, plus eight free-form details that setters fill one by one
 * in any order. No setter checks or transforms its value; each getter returns exactly what was
 * last set.
 */
package com.solrafen.snappii.network.transferobjects;

/**
 * What a sign-up form collected: the credentials and the new user's details. Details the form
 * does not ask for stay null and are not sent.
 */
public class SignUpValue extends LoginValue {
    /**
     * A getter here returns null until its setter is called, and setting null again is allowed.
     */
    private String userName;
    private String companyId;
    private String company;
    private String companySize;
    private String phoneNumber;
    private String jobTitle;
    private String memberId;
    private String custom;

    /**
     * Passes both credentials unchanged to LoginValue, whose fields are final, so a different
     * email or password needs a new object; neither argument is checked for null.
     */
    public SignUpValue(String email, String password) {
        super(email, password);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompanySize() {
        return companySize;
    }

    public void setCompanySize(String companySize) {
        this.companySize = companySize;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }
}
