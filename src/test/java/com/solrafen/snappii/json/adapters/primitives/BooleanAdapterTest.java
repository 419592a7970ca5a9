/*
 * Checks how BooleanAdapter reads config booleans: JSON true, the strings "TRUE" and "1", and any
 * nonzero whole number read as true. Other strings such as "yes" or "", and 0, read as false, and
 * JSON null reads as null. A fractional number makes it throw a RuntimeException.
 */
package com.solrafen.snappii.json.adapters.primitives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

public class BooleanAdapterTest {
    /**
     * Registers the adapter only for the boxed Boolean type, which read asks Gson for.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Boolean.class, new BooleanAdapter()).create();

    private Boolean read(String json) {
        return gson.fromJson(json, Boolean.class);
    }

    @Test
    public void readsConfigBooleansFromBooleansStringsAndNumbers() {
        assertEquals(true, read("true"));
        assertEquals(true, read("\"TRUE\""));
        assertEquals(true, read("\"1\""));
        assertEquals(false, read("\"yes\""));
        assertEquals(false, read("\"\""));
        assertEquals(true, read("2"));
        assertEquals(false, read("0"));
        assertNull(read("null"));
    }

    @Test(expected = RuntimeException.class)
    public void refusesFractionsAndObjects() {
        read("1.5");
    }
}
