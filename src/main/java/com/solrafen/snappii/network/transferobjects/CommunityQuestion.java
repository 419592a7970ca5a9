package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.config.UserLoginInfo;

public class CommunityQuestion {
    private UserLoginInfo user;
    private String text;
    private String date;
    private int responseTotal;

    public UserLoginInfo getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public int getResponseTotal() {
        return responseTotal;
    }
}
