/*
 * Plain data holder for a category of nearby businesses: its id, name and icon.
 */
package com.solrafen.snappii.config.controls;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A category of nearby businesses.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class Category implements Serializable {
    private String id;
    private String name;
    private String icon;
}
