/*
 * Holds on-screen state in four maps, each keyed by control id, so forms and containers can put it
 * back later. The getters return 0, false or null for ids never set.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.view.form.AbstractContainerView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * On-screen state of forms and containers (page, user input, scroll), kept per control id.
 */
public class StateBundle implements Serializable {
    private final Map<String, Integer> currentPages = new HashMap<>();
    private final Map<String, Boolean> userInputs = new HashMap<>();
    private final Map<String, Integer> scrolls = new HashMap<>();
    private final Map<String, AbstractContainerView.ContainerState> containerStates = new HashMap<>();

    public boolean isEmpty() {
        // True only while no map holds any entry; a stored 0 or false still counts as state.
        return currentPages.isEmpty() && userInputs.isEmpty() && scrolls.isEmpty() && containerStates.isEmpty();
    }

    public void setCurrentPage(String controlId, int page) {
        currentPages.put(controlId, page);
    }

    public int getCurrentPage(String controlId) {
        Integer page = currentPages.get(controlId);
        // An id never set reads as page 0, the same as a stored 0.
        return page == null ? 0 : page;
    }

    public void setHasUserInput(String controlId, boolean hasUserInput) {
        userInputs.put(controlId, hasUserInput);
    }

    public boolean getHasUserInput(String controlId) {
        Boolean input = userInputs.get(controlId);
        // Missing or false both read as false.
        return input != null && input;
    }

    public void setScrollY(String controlId, int scrollY) {
        scrolls.put(controlId, scrollY);
    }

    public int getScrollY(String controlId) {
        Integer scrollY = scrolls.get(controlId);
        return scrollY == null ? 0 : scrollY;
    }

    public void setContainerState(String controlId, AbstractContainerView.ContainerState state) {
        containerStates.put(controlId, state);
    }

    public AbstractContainerView.ContainerState getContainerState(String controlId) {
        // Null when nothing was stored for the id.
        return containerStates.get(controlId);
    }
}
