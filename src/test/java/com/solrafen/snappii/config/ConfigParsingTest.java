/*
 * Checks how the app definition JSON becomes Config objects through Gson with
 * ConfigAdapterFactory. The tests use the sample definition in stubs/data and small inline ones.
 * parse and obj let inline JSON use single quotes, which they swap for double quotes before
 * parsing. collect walks the sample's tree to list every control node, so the first two tests can
 * check each control's type and each form's round trip through SubmitUtils. The last test calls
 * FormActionParser directly to check which keys each action type reads and how duplicate actions
 * are removed.
 */
package com.solrafen.snappii.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.ExpandedSnappiiPage;
import com.solrafen.snappii.config.controls.FormReportList;
import com.solrafen.snappii.config.controls.MultiTabControl;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.json.factories.ConfigAdapterFactory;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.SubmitUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app definition read as LiveAppLoader reads it: Gson with ConfigAdapterFactory. */
@RunWith(RobolectricTestRunner.class)
public class ConfigParsingTest {
    /**
     * Built once and shared by every test. The registered factory is what gives each control node
     * its concrete class, which the tests read back with getClass.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new ConfigAdapterFactory()).create();

    /**
     * Read from disk on each call, so a test may change the returned tree without affecting
     * another test.
     */
    static JsonObject sample() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/data/app-config.json").toPath()),
                "UTF-8")).getAsJsonObject();
    }

    private static Config parse(String json) {
        // Every single quote becomes a double quote, so inline test JSON cannot contain a literal
        // apostrophe.
        return GSON.fromJson(json.replace('\'', '"'), Config.class);
    }

    private static JsonObject obj(String json) {
        return JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject();
    }

    /** The control nodes of a definition. */
    private static List<JsonObject> collect(JsonObject node, List<JsonObject> out) {
        // Walks depth first, key by key, in this order. Page nodes are descended into but not
        // added, so each collected node is a control expected to carry a controlId.
        for (String key : new String[]{"tabs", "forms", "controls", "cellControls", "pages"}) {
            if (node.has(key)) {
                for (JsonElement child : node.getAsJsonArray(key)) {
                    if (!key.equals("pages")) {
                        out.add(child.getAsJsonObject());
                    }
                    collect(child.getAsJsonObject(), out);
                }
            }
        }
        return out;
    }

    private static List<String> actionTypes(List<FormAction> actions) {
        List<String> types = new ArrayList<>();
        for (FormAction action : actions) {
            types.add(action.getActionType());
        }
        return types;
    }

    @Test
    public void sampleDefinitionGivesItsTabsPagesControlsActionsThemeAndPurchases() throws Exception {
        JsonObject json = sample();
        Config config = GSON.fromJson(json, Config.class);
        for (JsonObject node : collect(json, new ArrayList<JsonObject>())) {
            String id = node.get("controlId").getAsString();
            // A node without a type is expected to parse as SnappiiButton. The assertion message
            // is the control id, so a failure names the control.
            String type = node.has("type") ? node.get("type").getAsString() : "SnappiiButton";
            assertEquals(id, type, config.getControlById(id).getClass().getSimpleName());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // matches needs the whole tag to match, so only the tags ControlFields and Config are
            // checked. Any warning or error logged under them while parsing fails the test.
            assertFalse(item.msg, item.type >= Log.WARN && item.tag.matches("ControlFields|Config"));
        }
        assertEquals(json.getAsJsonArray("tabs").size(), config.getTabs().size());

        UniversalForm order = (UniversalForm) config.getControlById("order_form");
        assertEquals(3, order.getPages().size());
        assertEquals("shop_location", order.getPages().get(1).getControls().get(0).getControlId());
        // networkDrivers is read as email, and the second email action is dropped.
        assertEquals(Arrays.asList("email", "serverRequest", "submitByDatasource", "submitToSecondaryDatasource"),
                actionTypes(order.getActions()));
        // The submitByDatasource action keeps data source 2, the one named Orders further down.
        assertEquals(2, order.getActions().get(2).getDataSourceId());

        MultiTabControl tabs = (MultiTabControl) config.getControlById("info_tabs");
        ExpandedSnappiiPage ask = (ExpandedSnappiiPage) tabs.getPages().get(1);
        assertEquals("question_page", ask.getPageId());
        assertEquals("1 = 1", ask.getShowingFormula().getExpression());
        assertEquals(MultiTabControl.TabMode.ICON_TEXT, tabs.getTabMode());

        // Colours come back as ARGB ints with the alpha in the top byte.
        assertEquals(0xFF1E88E5, config.getAppTheme().getNavBarColor());
        assertEquals(0x80757575, config.getAppTheme().getNavigationTheme().getDefaultColor().getValue());
        PurchaseConfig purchases = config.getPurchaseConfig();
        assertEquals(Integer.valueOf(3), purchases.getMaxFreeSubmissions());
        assertEquals("monthly", purchases.getSubscription("monthly_plan").getType());
        assertEquals(Collections.singleton("remove_ads"), purchases.getAllProductIds());
        assertEquals("pk_test_local", config.getPaymentSettings().getPublishableKey());
        assertEquals("Orders", config.getDataSourceById(2).getName());
    }

    @Test
    public void everyFormOfTheSampleSurvivesTheSubmitQueuesJacksonRoundTrip() throws Exception {
        // The sample is read twice: once as the Config under test, and once as a tree for collect
        // to walk.
        Config config = GSON.fromJson(sample(), Config.class);
        int forms = 0;
        for (JsonObject node : collect(sample(), new ArrayList<JsonObject>())) {
            Control control = config.getControlById(node.get("controlId").getAsString());
            if (control instanceof UniversalForm) {
                // Each form is written into a record, read back, and written again. Comparing the
                // two written forms checks that the copy serializes exactly like the original,
                // without needing equals on the form objects.
                FormSubmitTaskRecord record = new FormSubmitTaskRecord();
                SubmitUtils.addUniversalFormToRecord(record, (UniversalForm) control);
                UniversalForm back = SubmitUtils.getUniversalFormFromRecord(record);
                assertNotNull(control.getControlId(), back);
                FormSubmitTaskRecord again = new FormSubmitTaskRecord();
                SubmitUtils.addUniversalFormToRecord(again, back);
                assertEquals(record.getUniversalFormControl(), again.getUniversalFormControl());
                forms++;
            }
        }
        // A lower bound, so the loop cannot pass by finding few or no forms.
        assertTrue(forms >= 10);
    }

    @Test
    public void booleansAndColoursTakeEveryFormTheDefinitionUses() {
        // Booleans arrive as '1', 0, 'TRUE' and 1. Colours arrive as #AARRGGBB, six hex digits
        // without '#', a signed int and an empty string.
        Config config = parse("{'showLoginButtonOnFirstTab':'1','showSettingsButtonOnFirstTab':0,"
                + "'purchaseConfig':{'enforceRegistration':'TRUE'},"
                + "'appTheme':{'navBarColor':'#80112233','listTextColor':'112233','foregroundColor':-16711936,"
                + "'listHeaderColor':''},'tabs':[{'type':'MultiTabControl','controlId':'m','isHeaderVisible':0,"
                + "'isTextBold':1,'headerActiveColor':'#0000ff'}]}");
        assertTrue(config.isShowLoginButtonOnFirstTab());
        assertFalse(config.isShowSettingsButtonOnFirstTab());
        assertTrue(config.getPurchaseConfig().isEnforceRegistration());
        assertEquals(0x80112233, config.getAppTheme().getNavBarColor());
        // Six digits without an alpha get FF, so '112233' becomes 0xFF112233. The int -16711936 is
        // 0xFF00FF00 read as signed 32-bit.
        assertEquals(0xFF112233, config.getAppTheme().getListTextColor());
        assertEquals(0xFF00FF00, config.getAppTheme().getForegroundColor());
        // An empty colour string reads as opaque black.
        assertEquals(0xFF000000, config.getAppTheme().getListHeaderColor());
        MultiTabControl tabs = (MultiTabControl) config.getTabs().get(0);
        // isHeaderVisible 0 is what turns the tabs off, and headerActiveColor feeds the selected
        // tab content colour.
        assertFalse(tabs.isTabsVisible());
        assertTrue(tabs.isTextBold());
        assertEquals(0xFF0000FF, tabs.getTabContentSelectedColor().getValue());
        try {
            // Five hex digits fit neither the six- nor the eight-digit form, so parsing must throw
            // JsonParseException.
            parse("{'appTheme':{'navBarColor':'#12345'}}");
            fail("a five-digit colour was taken");
        } catch (JsonParseException expected) {
        }
    }

    @Test
    public void multiTabPagesAreExpandedAndOtherPagesSimple() {
        Config config = parse("{'tabs':[{'type':'UniversalFormControl','controlId':'f','pages':[{'formTitle':'Invoice',"
                + "'pdfCanvas':{'width':612,'height':792},'controls':[{'type':'MultiTabControl','controlId':'m',"
                + "'pages':[{'controlId':'p1','formTitle':'One','backgroundColor':'#FF0000','icon':'icon_star'},{}]}]}]}]}");
        SnappiiPage simple = config.getControlById("f").getPages().get(0);
        // assertSame on the class insists that pages of a form are exactly SnappiiPage, not a
        // subclass.
        assertSame(SnappiiPage.class, simple.getClass());
        assertEquals("Invoice", simple.getTitle());
        assertEquals(792, simple.getCanvas().getHeight(), 0);
        // Calling the simple parser directly on a page without pdfCanvas gives a null canvas.
        assertNull(new SnappiiPageSimpleParser().parse(obj("{'formTitle':'Plain'}"), GSON).getCanvas());

        List<SnappiiPage> pages = config.getControlById("m").getPages();
        ExpandedSnappiiPage first = (ExpandedSnappiiPage) pages.get(0);
        assertEquals("p1", first.getPageId());
        assertEquals(0xFFFF0000, first.getBackgroundColor().getValue());
        assertEquals("icon_star", first.getIcon());
        // Even the empty page object {} becomes an expanded page, with a null title and an empty
        // showing formula rather than a null one.
        ExpandedSnappiiPage bare = (ExpandedSnappiiPage) pages.get(1);
        assertNull(bare.getTitle());
        assertTrue(bare.getShowingFormula().isEmpty());
    }

    /** Keys a definition may leave out: a filter's search options and a report list's grouping. */
    @Test
    public void omittedFilterOptionsAndGroupingAreRead() {
        Config config = parse("{'tabs':[{'type':'UniversalFormControl','controlId':'f','pages':[{'formTitle':'F','controls':["
                + "{'type':'DataPreloadButton','controlId':'d','dataSources':[{'id':1}],'comboSearchFilter':[{'dataSourceId':1}]},"
                + "{'type':'FormReportList','controlId':'r','formId':'f'}]}]}]}");
        // A filter that gives only its dataSourceId still yields options stored under that id, 1
        // here. A report list without grouping reads as not grouped by date.
        assertNotNull(((DataPreloadButton) config.getControlById("d")).getDsFilteredOptions().get(1));
        assertFalse(((FormReportList) config.getControlById("r")).isGroupByDate());
    }

    @Test
    public void eachActionTypeReadsItsOwnKeys() {
        FormAction server = FormActionParser.getFromJsonObject(obj("{'actionType':'serverRequest','methodType':'GET',"
                + "'responseType':'html','url':'http://localhost/echo','parametersFormat':'json'}"));
        assertEquals("GET", server.getMethodType());
        // Only upper-case 'JSON' gives the JSON parameter format. Lower-case 'json' falls back to
        // the dictionary format.
        assertEquals(FormAction.REQUEST_PARAMETER_TYPE_DICTIONARY, server.getParametersFormat());
        assertEquals(FormAction.REQUEST_PARAMETER_TYPE_JSON, FormActionParser.getFromJsonObject(
                obj("{'actionType':'serverRequest','parametersFormat':'JSON'}")).getParametersFormat());
        // A submitLogin action ignores its url key and reports an empty url.
        assertEquals("", FormActionParser.getFromJsonObject(obj("{'actionType':'submitLogin','url':'u'}")).getUrl());
        assertEquals(FormAction.ACTION_TYPE_EMAIL,
                FormActionParser.getFromJsonObject(obj("{'actionType':'networkDrivers'}")).getActionType());

        FormAction ds = FormActionParser.getFromJsonObject(obj("{'actionType':'submitByDatasource','useDataSources':1,"
                + "'addToDatasource':1,'multipleAdding':1,'useCommandMode':0,'command':'x','submissionType':'UPDATE',"
                + "'fillFormFrom':'current_item','aggregateFunction':'sum'}"));
        // With no dataSourceId key the id reads as -1. With useCommandMode 0 the given command 'x'
        // is dropped to null.
        assertEquals(-1, ds.getDataSourceId());
        assertTrue(ds.isMultipleAdding());
        assertNull(ds.getCommand());
        assertEquals(DataSourceEnums.SubmissionType.UPDATE, ds.getSubmissionType());
        assertEquals(DataSourceEnums.FillFormFrom.CURRENT_ITEM, ds.getFillFormFrom());
        assertEquals(AggregateFunction.SUM, ds.getAggregateFunction());
        FormAction second = FormActionParser.getFromJsonObject(obj("{'actionType':'submitToSecondaryDatasource',"
                + "'useDataSources':2,'dataSourceId':5,'useCommandMode':1,'command':'update'}"));
        // With useDataSources 2 the given dataSourceId 5 reads as 0, while useCommandMode 1 keeps
        // the command.
        assertEquals(0, second.getDataSourceId());
        assertEquals("update", second.getCommand());

        String email = "{'actionType':'email'}";
        List<FormAction> actions = new ArrayList<>(Arrays.asList(FormActionParser.getFromJsonObject(obj(email)),
                server, FormActionParser.getFromJsonObject(obj(email))));
        // The list holds email, serverRequest, email. The later email is removed, and the
        // remaining order is kept.
        FormActionParser.removeDoubleAction(actions);
        assertEquals(Arrays.asList("email", "serverRequest"), actionTypes(actions));
    }
}
