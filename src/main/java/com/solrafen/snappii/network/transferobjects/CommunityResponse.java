package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.config.UserLoginInfo;

/** One response to a community question; date arrives as "MM/dd/yyyy hh:mm:ss a" in GMT. */
public class CommunityResponse {
    private UserLoginInfo user;
    private String text;
    private String date;

    public UserLoginInfo getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
