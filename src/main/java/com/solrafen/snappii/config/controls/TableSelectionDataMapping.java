package com.solrafen.snappii.config.controls;

import lombok.Getter;
import lombok.Setter;

/**
 * Maps a selected record's field to a form field; submit says whether the mapped value is sent.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class TableSelectionDataMapping extends DataMapping {
    private boolean submit = true;
}
