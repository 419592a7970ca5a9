package com.solrafen.snappii.config;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The signed-in user as the server returns it. Nobody signed in is EMPTY_USER (id -1, user type
 * "anonymous"), which callers compare by reference.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class UserLoginInfo implements Serializable {
    public static final UserLoginInfo EMPTY_USER = new UserLoginInfo();
    static {
        EMPTY_USER.userType = "anonymous";
    }

    private int id = -1;
    private String name;
    private String email;
    private String userType;
    private boolean activated;

    public int getID() {
        return id;
    }

    public int getId() {
        return id;
    }
}
