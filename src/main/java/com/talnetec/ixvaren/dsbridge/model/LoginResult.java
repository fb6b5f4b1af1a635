/*
 * Read-only holder of the three login arguments; the loginType string decides how username and
 * password are understood, and all fields are reached only through getters.
 */
package com.talnetec.ixvaren.dsbridge.model;

/**
 * Arguments of the page's login call (JsRuntimeApi.login); with loginType "mobileVerify" the
 * username is the mobile number and the password the verification code.
 */
public class LoginResult {
    private String loginType;
    private String username;
    private String password;

    public String getLoginType() {
        return loginType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
