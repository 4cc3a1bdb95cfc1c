package jp.co.midetix.andconnect.entities;

/**
 * One member of the account group, as DataBase.getUserbyGroup returns it. username is the first name.
 */
public class GroupInfoBean {

    private String username;
    private String email;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
