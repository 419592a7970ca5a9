/*
 * Supplies the signed-in user; LiveAppModule's version reads the app-wide user each call.
 */
package com.solrafen.snappii.application;

import com.solrafen.snappii.config.UserLoginInfo;

public interface UserCredentialsProvider {

    UserLoginInfo getUserInfo();
}
