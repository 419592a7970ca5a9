package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.config.UserLoginInfo;

/** Reply of startOAuth: the provider page to open and, when known already, the user it signs in. */
public class StartOAuthResponse {
    private String authenticationUrl;
    private UserLoginInfo user;

    public String getAuthenticationUrl() {
        return authenticationUrl;
    }

    public UserLoginInfo getUser() {
        return user;
    }
}
