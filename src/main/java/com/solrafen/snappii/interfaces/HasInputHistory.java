package com.solrafen.snappii.interfaces;

import java.util.List;

/**
 * An input that offers the texts entered before as suggestions.
 */
public interface HasInputHistory {
    boolean isHistoryEnabled();

    void setHistoryEnabled(boolean enabled);

    void setInputHistory(List<String> history);
}
