package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * A control bound to a data source field.
 */
public interface HasFieldId {
    FieldId getFieldId();
}
