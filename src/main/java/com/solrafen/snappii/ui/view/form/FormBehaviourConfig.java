package com.solrafen.snappii.ui.view.form;

import java.io.Serializable;

/**
 * What a FormView does right after it is loaded (FormView.performBehaviour).
 */
@SuppressWarnings("serial")
public class FormBehaviourConfig implements Serializable {
    public boolean needSaveByBack;
    public boolean needSubmitAfterLoad;
    public boolean needLoad;
    public boolean needRefreshManualControls;
    public boolean needCalcDefault;
    public boolean needProcessResult;
    public boolean needSaveInitialState;
    public FormResult formResult;
}
