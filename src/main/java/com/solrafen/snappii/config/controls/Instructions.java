package com.solrafen.snappii.config.controls;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Input instructions: the help text shown with a text input and its custom validation pattern.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class Instructions implements Serializable {
    private String text;
    private String validationRegex;
    private String errorMessage;
}
