/*
 * Fills the order form through the UI and serializes its value with Gson and an
 * SValueToJsonFactory built from the form control. It collects the "data" array by control id and
 * checks which controls are sent and with what value.
 */
package com.solrafen.snappii.json.factories;

import static com.solrafen.snappii.TestUtils.find;
import static com.solrafen.snappii.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SValueToJsonFactoryTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void orderFormValueSerializesToTheSubmitData() throws Exception {
        MainActivity activity = TestUtils.launch();
        FormView form = TestUtils.showTab(activity, "tab_order");
        View name = waitFor(() -> TestUtils.<View>control(activity, "customer_name"));
        find(name, EditText.class).setText("Ann");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The factory is built from the form control being serialized, and Gson writes
        // form.getValue() through it.
        String json = new GsonBuilder().registerTypeAdapterFactory(new SValueToJsonFactory((UniversalForm) form.getControl()))
                .create().toJson(form.getValue());
        Map<String, String> data = new TreeMap<>();
        // Keys each entry by its controlId. A value is kept as JSON text, so strings keep their
        // quotes, e.g. "\"Ann\""; an entry with no value is kept whole.
        for (JsonElement e : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("data")) {
            JsonObject value = e.getAsJsonObject();
            data.put(value.get("controlId").getAsString(), value.has("value") ? value.get("value").toString() : value.toString());
        }
        // Typed and default input values are sent; empty inputs and non-inputs (labels, buttons) are not.
        assertEquals("\"Ann\"", data.get("customer_name"));
        // Quantity was never typed, so "1" shows its default value is sent.
        assertEquals("\"1\"", data.get("quantity"));
        assertEquals(false, data.containsKey("customer_email"));
        assertEquals(false, data.containsKey("calculate"));
    }
}
