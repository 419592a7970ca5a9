package com.solrafen.snappii.config.controls;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Maps a form field (inputFieldId) to a data source field (fieldId).
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class DataMapping implements Serializable {
    private String inputFieldId;
    private String fieldId;
}
