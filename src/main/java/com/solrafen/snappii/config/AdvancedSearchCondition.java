package com.solrafen.snappii.config;

/**
 * The comparison of a where item; the brackets open and close a group of items.
 */
public enum AdvancedSearchCondition {
    EQUALS,
    CONTAINS,
    IS_NULL,
    LEFT_BRACKET,
    RIGHT_BRACKET
}
