/*
 * Holds one community question: its id, author, text, date kept as a string, and how many
 * responses it has. The getters are its only public access.
 */
package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.config.UserLoginInfo;

public class CommunityQuestion {
    private String id;
    private UserLoginInfo user;
    private String text;
    private String date;
    private int responseTotal;

    public String getId() {
        return id;
    }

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
