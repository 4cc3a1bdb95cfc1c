/*
 * Holds one user's profile as fourteen String fields, each with a plain getter and setter that
 * store and return the value as given. Nothing is parsed, converted or checked here, and fields
 * never set stay null. Text such as the height, birth date and time zone therefore has to be read
 * in whatever form the code that filled the bean used.
 */
package jp.co.midetix.andconnect.entities;

/**
 * A user's profile row in DataBase (key: userEmail). userHeightUnit is "cm" or "in"; the
 * *Enable fields are the manual-entry settings ("yes"/"no").
 */
public class RegistrationInfoBean {

    private String userName;
    private String userLastname;
    private String userEmail;
    private String userPassword;
    private String userSex;
    private String userDateBirth;
    /**
     * A bare number as text; it means nothing without userHeightUnit, and setting one does not
     * convert or touch the other.
     */
    private String userHeight;
    private String userHeightUnit;
    /**
     * Kept as free text with no parsing here, so any zone lookup must cope with a value it cannot
     * read, or with null.
     */
    private String userTimeZone;
    /**
     * The user's chosen glucose unit for the profile; each reading carries its own glucoseUnit in
     * Lifetrack_infobean, so the two can differ.
     */
    private String glucoseUnit;
    /**
     * Since the settings are text and not booleans, a field never set is null, which is neither
     * "yes" nor "no", and callers should compare with the constant first.
     */
    private String glucoseEnable;
    private String bpEnable;
    private String wsEnable;
    private String spoEnable;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserLastname() {
        return userLastname;
    }

    public void setUserLastname(String userLastname) {
        this.userLastname = userLastname;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserSex() {
        return userSex;
    }

    public void setUserSex(String userSex) {
        this.userSex = userSex;
    }

    public String getUserDateBirth() {
        return userDateBirth;
    }

    public void setUserDateBirth(String userDateBirth) {
        this.userDateBirth = userDateBirth;
    }

    public String getUserHeight() {
        return userHeight;
    }

    public void setUserHeight(String userHeight) {
        this.userHeight = userHeight;
    }

    public String getUserHeightUnit() {
        return userHeightUnit;
    }

    public void setUserHeightUnit(String userHeightUnit) {
        this.userHeightUnit = userHeightUnit;
    }

    public String getUserTimeZone() {
        return userTimeZone;
    }

    public void setUserTimeZone(String userTimeZone) {
        this.userTimeZone = userTimeZone;
    }

    public String getGlucoseUnit() {
        return glucoseUnit;
    }

    public void setGlucoseUnit(String glucoseUnit) {
        this.glucoseUnit = glucoseUnit;
    }

    public String getGlucoseEnable() {
        return glucoseEnable;
    }

    public void setGlucoseEnable(String glucoseEnable) {
        this.glucoseEnable = glucoseEnable;
    }

    public String getBpEnable() {
        return bpEnable;
    }

    public void setBpEnable(String bpEnable) {
        this.bpEnable = bpEnable;
    }

    public String getWsEnable() {
        return wsEnable;
    }

    public void setWsEnable(String wsEnable) {
        this.wsEnable = wsEnable;
    }

    public String getSpoEnable() {
        return spoEnable;
    }

    public void setSpoEnable(String spoEnable) {
        this.spoEnable = spoEnable;
    }
}
