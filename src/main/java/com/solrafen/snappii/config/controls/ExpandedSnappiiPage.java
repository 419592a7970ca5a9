package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.themes.common.Color;

import lombok.Getter;
import lombok.Setter;

/**
 * A tab page of a multi-tab control: its own id, colour (transparent when the page gives none, as
 * for a plain page), icon and show/hide formula.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class ExpandedSnappiiPage extends SnappiiPage {
    private String pageId;
    private Color backgroundColor = new Color(android.graphics.Color.TRANSPARENT);
    private String icon;
    private Formula showingFormula;
}
