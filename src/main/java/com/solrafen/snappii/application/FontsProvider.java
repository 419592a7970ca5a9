package com.solrafen.snappii.application;

import com.solrafen.snappii.utils.StylingUtils;

import java.util.Collection;

/**
 * Makes the typefaces of the fonts an app names ready before its forms are shown.
 */
public class FontsProvider {

    public void load(Collection<String> fontNames) {
        if (fontNames != null) {
            for (String name : fontNames) {
                StylingUtils.getTypeFaceOneOf(name);
            }
        }
    }
}
