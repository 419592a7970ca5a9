/*
 * Lets an object hand out its state as a Serializable and load it back.
 */
package com.solrafen.snappii.interfaces;

import java.io.Serializable;

public interface HasSerializableState {
    Serializable getState();

    void loadState(Serializable state);
}
