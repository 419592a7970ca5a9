/*
 * Stores the count of free form submissions and the start of the period that count belongs to, in
 * one SharedPreferences file that the caller supplies. The getters return 0 and null when nothing
 * has been stored yet.
 */
package com.solrafen.snappii.preferences;

import android.content.SharedPreferences;

import java.util.Date;

/**
 * App-wide settings: the free-submission counter and the start of its period.
 */
public class AppPrefs {

    private static final String FORM_SUBMISSION_COUNT = "formSubmissionCount";
    private static final String FORM_SUBMISSION_START_PERIOD = "formSubmissionStartPeriod";

    private final SharedPreferences preferences;

    AppPrefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public int getFormSubmissionCount() {
        return preferences.getInt(FORM_SUBMISSION_COUNT, 0);
    }

    public void setFormSubmissionCount(int count) {
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so a following getFormSubmissionCount() already sees the new count.
        preferences.edit().putInt(FORM_SUBMISSION_COUNT, count).apply();
    }

    public Date getFormSubmissionStartPeriod() {
        // -1 is the default when no start is stored, and any negative value is read back as null.
        long time = preferences.getLong(FORM_SUBMISSION_START_PERIOD, -1);
        return time < 0 ? null : new Date(time);
    }

    public void setFormSubmissionStartPeriod(Date date) {
        // A null date removes the key rather than storing a marker, so the getter falls back to -1
        // and returns null.
        if (date == null) {
            preferences.edit().remove(FORM_SUBMISSION_START_PERIOD).apply();
        } else {
            preferences.edit().putLong(FORM_SUBMISSION_START_PERIOD, date.getTime()).apply();
        }
    }
}
