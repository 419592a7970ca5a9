package com.solrafen.snappii.ui.view;

public interface WaitActivityResult {
    /** @return true when the result was consumed and must not go to other views */
    boolean onActivityResult(SBundle bundle);
}
