package com.solrafen.snappii.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user types a control is shown to; an empty list allows everyone.
 */
@SuppressWarnings("serial")
public class UserTypeSettings implements Serializable {
    private List<String> userTypes = new ArrayList<>();

    public boolean isTypeAllowed(String userType) {
        if (userTypes == null || userTypes.isEmpty()) {
            return true;
        }
        for (String allowed : userTypes) {
            if (allowed != null && allowed.equalsIgnoreCase(userType)) {
                return true;
            }
        }
        return false;
    }
}
