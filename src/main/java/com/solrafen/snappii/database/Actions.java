package com.solrafen.snappii.database;

import com.solrafen.snappii.config.FormAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The actions of a queued submit, stored as one serialized column.
 */
public class Actions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<FormAction> list = new ArrayList<>();

    public List<FormAction> getList() {
        return list;
    }
}
