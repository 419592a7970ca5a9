package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiPage;

public class AdvancedCardListWrapper implements DynamicControl {
    private CardInput cardInput;
    private AdvancedCardList cardList;
    private volatile Control control;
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
                    control = initializeControl(config);
                }
            }
        }
        return control;
    }

    /**
     * Wraps the list in a button whose id, cardInput's id plus "_card_list_container", differs
     * from the list's own "_card_list" id. The list, with its cells built, is the one control of
     * the wrapper's page, so the wrapper shows as the list's form.
     */
    private Control initializeControl(Config config) {
        SnappiiButton wrapper = new SnappiiButton();
        wrapper.setControl(cardList.getControl(config));
        SnappiiPage page = new SnappiiPage();
        page.getControls().add(cardList);
        wrapper.getPages().add(page);
        wrapper.setTitle(cardList.getTitle());
        wrapper.setControlId(getControlId());
        return wrapper;
    }
}
