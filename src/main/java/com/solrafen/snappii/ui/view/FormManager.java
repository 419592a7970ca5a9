package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a stack of open forms per tab and asks the host activity, through the navigation
 * broadcast (read by NavigationBroadcastReceiver), to show the form on top.
 */
public class FormManager {

    public static final String NAVIGATION_BROADCAST = "com.solrafen.snappii.NAVIGATION";

    public enum NavigationAction {
        ENTER_TABLE_ADD_FORM, ENTER_TABLE_EDIT_FORM, ENTER_TABLE_SELECTION, DOCUMENT_UPLOAD_PDF_EDIT,
        SELECT_ADDRESS_FROM_LIST, SELECT_CREDIT_CARD_FROM_LIST, ADD_CREDIT_CARD_FORM, NEAR_BY_ITEM_ENTER
    }

    private static final class Entry {
        final SFormValue value;
        final NavigationAction action;
        final Bundle startArguments;

        Entry(SFormValue value, NavigationAction action, Bundle startArguments) {
            this.value = value;
            this.action = action;
            this.startArguments = startArguments;
        }
    }

    private final Map<String, Deque<Entry>> stacks = new HashMap<>();
    private String currentTab;
    private int containerId;

    /** The host activity names the view group the forms are shown in. */
    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public boolean isFirstFormForTab(String tabId) {
        Deque<Entry> stack = stacks.get(tabId);
        return stack == null || stack.size() <= 1;
    }

    /** A change of user starts every tab's forms afresh. */
    public void clear() {
        stacks.clear();
    }

    /** The value of the form on top of the current tab, or null. */
    public SFormValue getCurrentFormValue() {
        Deque<Entry> stack = currentStack();
        return stack.isEmpty() ? null : stack.peek().value;
    }

    public void changeTab(String tabId) {
        currentTab = tabId;
        Deque<Entry> stack = currentStack();
        if (stack.isEmpty()) {
            stack.push(new Entry(new SFormValue(tabId), null, null));
        }
        Entry top = stack.peek();
        send(top.value.getControlId(), 0, null, top.action, null, null, top.startArguments);
    }

    public void pushForm(SFormValue formValue) {
        pushFormForResult(formValue, null, null);
    }

    public void pushForm(SFormValue formValue, NavigationAction action) {
        pushFormForResult(formValue, action, null);
    }

    public void pushFormForResult(SFormValue formValue, NavigationAction action, Bundle arguments) {
        if (currentTab == null) {
            currentTab = formValue.getControlId();
        }
        Deque<Entry> stack = currentStack();
        NavigationAction from = stack.isEmpty() ? null : stack.peek().action;
        stack.push(new Entry(formValue, action, arguments));
        send(formValue.getControlId(), 1, from, action, null, null, arguments);
    }

    /**
     * Closes the form on top of the current tab and shows the one under it. With result true the
     * closed form's value goes back to it as the result of the action it was opened for.
     *
     * @return false when the form is the first one of its tab and nothing was closed
     */
    public boolean popForm(SFormValue formValue, boolean result) {
        Deque<Entry> stack = currentStack();
        if (stack.size() <= 1) {
            return false;
        }
        Entry closed = stack.pop();
        Entry top = stack.peek();
        send(top.value.getControlId(), -1, closed.action, top.action, result ? formValue : null,
                closed.startArguments, top.startArguments);
        return true;
    }

    private Deque<Entry> currentStack() {
        Deque<Entry> stack = stacks.get(currentTab);
        if (stack == null) {
            stack = new ArrayDeque<>();
            stacks.put(currentTab, stack);
        }
        return stack;
    }

    private void send(String controlId, int direction, NavigationAction from, NavigationAction to,
                      SFormValue resultValue, Bundle returnArguments, Bundle startArguments) {
        Context context = SnappiiApplication.getInstance();
        Intent intent = new Intent(NAVIGATION_BROADCAST);
        intent.setPackage(context.getPackageName());
        intent.putExtra("containerId", containerId);
        intent.putExtra("controlId", controlId);
        intent.putExtra("navigationDirection", direction);
        intent.putExtra("navigation_action_from", from);
        intent.putExtra("navigation_action_to", to);
        if (resultValue != null) {
            intent.putExtra("resultValue", resultValue);
            if (returnArguments != null) {
                intent.putExtra("return_start_extras", returnArguments);
            }
        }
        if (startArguments != null) {
            intent.putExtra("start_extras", startArguments);
        }
        context.sendBroadcast(intent);
    }
}
