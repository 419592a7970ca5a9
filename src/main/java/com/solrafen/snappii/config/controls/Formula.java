package com.solrafen.snappii.config.controls;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * A formula of the app definition (show/hide, enabling, value or default value) as its text.
 */
@SuppressWarnings("serial")
public class Formula implements Serializable {
    private String expression;

    public Formula() {
    }

    public Formula(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public boolean isEmpty() {
        return StringUtils.isBlank(expression);
    }
}
