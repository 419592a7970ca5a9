package com.solrafen.snappii.utils;

import com.solrafen.snappii.config.controls.DataType;

import java.text.DateFormat;
import java.util.Date;

public class DateTimeUtils {

    private DateTimeUtils() {
    }

    /** The date in the device's locale and time zone: date, time, or both for DATETIME. */
    public static String formatDateToLocalString(Date date, DataType type) {
        DateFormat format;
        if (type == DataType.DATE) {
            format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        } else if (type == DataType.TIME) {
            format = DateFormat.getTimeInstance(DateFormat.SHORT);
        } else {
            format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        }
        return format.format(date);
    }
}
