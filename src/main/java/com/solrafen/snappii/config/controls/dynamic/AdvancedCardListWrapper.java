package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiButton;

public class AdvancedCardListWrapper implements DynamicControl {
    private CardInput cardInput;
    private AdvancedCardList cardList;
    private Control control;
    private final Object controlLocker = new Object();

    public AdvancedCardListWrapper(CardInput cardInput, AdvancedCardList cardList) {
        this.cardInput = cardInput;
        this.cardList = cardList;
    }

    public String getControlId() {
        return cardInput.getControlId() + "_card_list_container";
    }

    @Override
    public Control getControl(Config config) {
        // Only a thread that still finds control null while holding controlLocker builds it, so
        // one wrapper is created.
        if (control == null) {
            synchronized (controlLocker) {
                if (control == null) {
                    control = initializeControl();
                }
            }
        }
        return control;
    }

    /**
     * Wraps the list in a button whose id, cardInput's id plus "_card_list_container", differs
     * from the list's own "_card_list" id. The list's cells are not built here.
     */
    private Control initializeControl() {
        SnappiiButton wrapper = new SnappiiButton();
        wrapper.setControl(cardList);
        wrapper.setTitle(cardList.getTitle());
        wrapper.setControlId(getControlId());
        return wrapper;
    }
}
