/*
 * Holds the app definition read from JSON and indexes its controls by id. Parser first binds the
 * plain settings by field name through Gson's delegate adapter, then walks "tabs" and "forms"
 * depth-first through parseControl. That walk builds pages and children before their parent and
 * registers each built control in controlMap; tab roots also go to tabs, form roots only to the
 * map. Some input types register extra dynamic controls, served by getControlById when no regular
 * control has their id. The built-in data sources are added during this walk, after the JSON ones
 * are bound, so a definition declaring one of those ids keeps its own.
 */
package com.solrafen.snappii.config;

import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.*;
import com.solrafen.snappii.config.controls.dynamic.AdvancedAddressList;
import com.solrafen.snappii.config.controls.dynamic.AdvancedAddressListWrapper;
import com.solrafen.snappii.config.controls.dynamic.AdvancedCardList;
import com.solrafen.snappii.config.controls.dynamic.AdvancedCardListWrapper;
import com.solrafen.snappii.config.controls.dynamic.DynamicControl;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.json.adapters.controls.BaseControlTypeAdapter;
import com.solrafen.snappii.network.amazon.AmazonConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * The app definition. The settings are read by field name with the config Gson (the one with
 * ConfigAdapterFactory); then "tabs" and "forms" are read as control trees: each control names its
 * class in "type" (SnappiiButton when absent), may hold "controls" (children) and "pages" (each
 * with "controls"), and every control lands in the control map under its controlId.
 */
@Getter
@JsonAdapter(Config.Parser.class)
public class Config {
    private static final String TAG = Config.class.getSimpleName();

    private String appId;
    private String appName;
    private Integer appDbId;
    private String appState = "";
    private String userId;
    private String errorLogsEmail;
    private String defaultLoginFormId;
    private boolean showLoginButtonOnFirstTab;
    private boolean showSettingsButtonOnFirstTab;
    /**
     * Field initial values are what remain when the JSON lacks the key.
     */
    private double initTextSize = 16;
    private AppTheme appTheme = new AppTheme();
    private CanvasSettings canvasSettings = new CanvasSettings();
    private PaymentSettings paymentSettings;
    private PurchaseConfig purchaseConfig;
    private InterstitialAdSettings interstitialAdSettings;
    private AmazonConfiguration amazonConfiguration;
    private List<String> fonts = new ArrayList<>();
    /**
     * An explicit getDataSources is written below instead of the Lombok one.
     */
    @Getter(AccessLevel.NONE)
    private List<DataSource> dataSources = new ArrayList<>();

    /**
     * transient keeps these out of Gson's field binding in both directions, so they are filled
     * only by parseControls and never written back.
     */
    private final transient List<Control> tabs = new ArrayList<>();
    @Getter(AccessLevel.NONE)
    private final transient Map<String, Control> controlMap = Collections.synchronizedMap(new HashMap<String, Control>());
    @Getter(AccessLevel.NONE)
    private final transient Map<String, DynamicControl> dynamicControls = Collections.synchronizedMap(new HashMap<String, DynamicControl>());

    /**
     * A page's show/hide formula, its "viewingFormula" (a blank formula when the key is absent).
     */
    public static Formula parseShowHideFormula(JsonObject page) {
        JsonElement formula = page.get("viewingFormula");
        // A missing key and a JSON null both give an empty formula text.
        return new Formula(formula == null || formula.isJsonNull() ? "" : formula.getAsString());
    }

    /**
     * The control of that id; a dynamic control (built on first use) only when no control of the
     * definition has the id.
     */
    public Control getControlById(String controlId) {
        // Regular controls win: a dynamic control is consulted only on a miss, and an unknown id
        // yields null.
        Control control = controlMap.get(controlId);
        if (control == null) {
            DynamicControl dynamic = dynamicControls.get(controlId);
            control = dynamic != null ? dynamic.getControl(this) : null;
        }
        return control;
    }

    public void addControlToControlMap(Control control) {
        // Controls without an id are skipped. A repeated id replaces the earlier entry, so the
        // control registered last wins, e.g. a parent over a child sharing its id.
        if (control != null && control.getControlId() != null) {
            controlMap.put(control.getControlId(), control);
        }
    }

    public void addDynamicControl(String controlId, DynamicControl control) {
        // No null check: a second registration under the same id replaces the first.
        dynamicControls.put(controlId, control);
    }

    public DataSource getDataSourceById(int id) {
        // Linear scan returning the first source with a matching id, or null when none matches.
        for (DataSource dataSource : dataSources) {
            if (dataSource.getId() == id) {
                return dataSource;
            }
        }
        return null;
    }

    public List<DataSource> getDataSources() {
        return dataSources;
    }

    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen pixels per design unit: the screen width over the canvas width of the definition.
     */
    public double getScale() {
        // Example: a 1080-pixel screen over a 360-unit canvas gives 3.0; a missing canvas or a
        // width of 0 or less gives 1.0, so callers never divide by zero.
        double designWidth = canvasSettings != null ? canvasSettings.getWidth() : 0;
        return designWidth > 0 ? getScreenWidth() / designWidth : 1.0;
    }

    private void parseControls(JsonObject root, Gson gson) {
        // Built-ins are added before any control is built, so they already exist when controls
        // that receive this config are created.
        addBuiltInDataSources();
        for (JsonObject json : objects(root, "tabs")) {
            // Only tab roots are kept in tabs; form roots below are reachable just through the
            // control map.
            tabs.add(parseControl(json, gson));
        }
        for (JsonObject json : objects(root, "forms")) {
            parseControl(json, gson);
        }
    }

    private Control parseControl(JsonObject json, Gson gson) {
        // A missing "type" falls back to SnappiiButton; a present but unknown one reaches the
        // default branch of createControl.
        String type = json.has("type") ? json.get("type").getAsString() : "SnappiiButton";
        // base first takes the fields BaseControlTypeAdapter reads, and it carries the parsed
        // pages and children to whichever class createControl picks.
        SnappiiButton base = readBase(gson, json, new SnappiiButton());
        // Pages of a MultiTabControl are read with the extended parser and all others with the
        // simple one.
        SnappiiPageParser pageParser = "MultiTabControl".equals(type)
                ? new SnappiiPageExtendedParser() : new SnappiiPageSimpleParser();
        // Recursion parses every page's controls before the page joins base, so grandchildren are
        // registered before children.
        for (JsonObject pageJson : objects(json, "pages")) {
            SnappiiPage page = pageParser.parse(pageJson, gson);
            for (JsonObject child : objects(pageJson, "controls")) {
                page.getControls().add(parseControl(child, gson));
            }
            base.getPages().add(page);
        }
        for (JsonObject child : objects(json, "controls")) {
            // Each child is handed to setControl in document order after it has been built and
            // registered.
            base.setControl(parseControl(child, gson));
        }
        // The parent is created and registered only after all its descendants, so the map fills
        // bottom-up.
        Control control = createControl(type, base, json, gson);
        addControlToControlMap(control);
        return control;
    }

    /**
     * Maps the type name to a concrete control. Most types wrap base with their own reading of
     * json. Gson-bound and readBase-built types get base's pages and controls through
     * withChildren. Unknown names fall back to base itself with a warning.
     */
    private Control createControl(String type, SnappiiButton base, JsonObject json, Gson gson) {
        switch (type) {
            case "SnappiiButton":
                return base;
            case "ContainerControl":
                return new ContainerControl(base);
            case "MultiTabControl":
                // Pages and controls from base replace whatever Gson bound, so the children are
                // the ones parsed and registered above.
                return withChildren(gson.fromJson(json, MultiTabControl.class), base);
            case "AdvancedLabel":
                return withChildren(gson.fromJson(json, AdvancedLabel.class), base);
            case "Label":
                return new Label(base, json);
            case "Image":
                return new Image(base, json);
            case "UniversalFormControl":
                return new UniversalFormControl(base, json);
            case "LoginControl":
                return new LoginControl(base, json);
            case "SignUpControl":
                return new SignUpControl(base, json);
            case "PaymentControl":
                return new PaymentControl(base, json);
            case "PdfFormControl":
                return new PdfFormControl(base, json);
            case "TextInput":
                return new TextInput(base, json);
            case "BooleanInput":
                return new BooleanInput(base, json);
            case "RadioInput":
                return new RadioInput(base, json);
            case "DatetimeInput":
                return new DatetimeInput(base, json);
            case "MultipleChoiceList":
                return new MultipleChoiceList(base, json);
            case "LoginSignUpInput":
                return new LoginSignUpInput(base, json);
            case "LocationInput":
                return new LocationInput(base, json);
            case "AudioInput":
                return new AudioInput(base, json);
            case "VideoInput":
                return new VideoInput(base, json);
            case "CodeInput":
                return new CodeInput(base, json);
            case "CalculatedField":
                return new CalculatedField(base, json);
            case "DSCalculatedField":
                return new DSCalculatedField(base, json);
            case "TableInput":
                TableInput table = new TableInput(base, json);
                // Cell controls go through parseControl too, so each of them also lands in the
                // control map.
                table.setCellControls(parseControls(json, "cellControls", gson));
                return table;
            case "TableSelectionControl":
                return new TableSelectionControl(base, json, this);
            case "FileUploadInput":
                return new FileUploadInput(base, json, this);
            case "DrawingInput":
                DrawingInput drawing = new DrawingInput(base);
                // The shared input settings come from FormInput.parseFromJson; fieldId is read
                // separately and may be null when absent.
                FormInput.parseFromJson(json, drawing);
                drawing.setFieldId(FieldId.fromString(string(json, "fieldId")));
                return drawing;
            case "AddressInput":
                AddressInput addressInput = new AddressInput(base, json);
                AdvancedAddressListWrapper addressList = new AdvancedAddressListWrapper(new AdvancedAddressList(addressInput));
                // The address list wrapper is kept as a dynamic control under its own id, built
                // only when first looked up.
                addDynamicControl(addressList.getControlId(), addressList);
                return addressInput;
            case "CardInput":
                CardInput cardInput = new CardInput(base, json);
                AdvancedCardList cardList = new AdvancedCardList(cardInput, this);
                AdvancedCardListWrapper cardListWrapper = new AdvancedCardListWrapper(cardInput, cardList);
                // Two dynamic controls are registered for one card input: the list and the wrapper
                // around it, each under its own id.
                addDynamicControl(cardList.getControlId(), cardList);
                addDynamicControl(cardListWrapper.getControlId(), cardListWrapper);
                return cardInput;
            case "CalculateButton":
                return new CalculateButton(base, json);
            case "SelectButton":
                return new SelectButton(base, json);
            case "ShareButton":
                return new ShareButton(base, json);
            case "PDFButton":
                return new PDFButton(base, json);
            case "LogoutButton":
                return new LogoutButton(base, json);
            case "DrawingButton":
                // A fresh DrawingButton is filled by readBase, then takes the children parsed into
                // base.
                return withChildren(readBase(gson, json, new DrawingButton()), base);
            case "GeotrackingButton":
                return new GeotrackingButton(base, json);
            case "RemindersButton":
                return withChildren(readBase(gson, json, new RemindersButton()), base);
            case "VideoButton":
                VideoButton video = withChildren(readBase(gson, json, new VideoButton()), base);
                video.setVideoUrl(string(json, "videoUrl"));
                video.setUrlFieldId(FieldId.fromString(string(json, "urlFieldId")));
                return video;
            case "DataPreloadButton":
                return new DataPreloadButton(base, json, this);
            case "AdvancedListControl":
                AdvancedListControl list = new AdvancedListControl(base);
                // fromJson gets this config and the config Gson; the cell controls are parsed and
                // set after it.
                list.fromJson(json, this, gson);
                list.setCellControls(parseControls(json, "cellControls", gson));
                return list;
            case "FormReportList":
                FormReportList reports = new FormReportList(base);
                reports.fromJson(json, this, gson);
                reports.setCellControls(parseControls(json, "cellControls", gson));
                return reports;
            case "ReviewListControl":
                return new ReviewListControl(base, json);
            case "CommunityQuestionControl":
                return new CommunityQuestionControl(base, json);
            case "NotificationsControl":
                return new NotificationsControl(base, json);
            case "RSSFeedControl":
                return new RSSFeedControl(base, json);
            case "CommunityQuestionsControl":
                return new CommunityQuestionsControl(base);
            case "NearbyControl":
                return new NearbyControl(base, json);
            default:
                // Unknown types do not fail the parse; the control keeps only the fields of a
                // plain button.
                Log.w(TAG, "Unknown control type " + type + " of " + base.getControlId() + ", read as a button");
                return base;
        }
    }

    /**
     * Every entry under key goes through parseControl, so it is registered in the map as well as
     * returned.
     */
    private List<Control> parseControls(JsonObject json, String key, Gson gson) {
        List<Control> controls = new ArrayList<>();
        for (JsonObject child : objects(json, key)) {
            controls.add(parseControl(child, gson));
        }
        return controls;
    }

    private static <T extends SnappiiButton> T withChildren(T control, SnappiiButton base) {
        // Called after Gson or readBase has built the control, so these values replace any pages
        // and controls bound from JSON.
        control.setPages(base.getPages());
        control.setControls(base.getControls());
        return control;
    }

    private static <T extends SnappiiButton> T readBase(Gson gson, JsonObject json, final T target) {
        // The anonymous adapter supplies target as the object to fill and returns false from
        // readControl for every name.
        return new BaseControlTypeAdapter<T>(gson) {
            @Override
            protected T createControl() {
                return target;
            }

            @Override
            protected boolean readControl(String name, JsonReader in, T control) {
                return false;
            }
        }.fromJsonTree(json);
    }

    /**
     * The sources every app has: -1 the form reports saved on the device, -4 the user's addresses
     * and -5 the user's payment cards, both kept by the server.
     */
    private void addBuiltInDataSources() {
        // The -1 field names are the keys SharedReportDownloadTask writes when it saves a report.
        addDataSource(-1, "Form reports", DataSource.Type.LOCAL,
                "reportName", "reportContentType", "date", "formId", "appDbId");
        addDataSource(-4, "User addresses", DataSource.Type.REMOTE,
                "snappii_userid", "Line1", "Line2", "City", "State", "Country", "Zip");
        addDataSource(-5, "Payment methods", DataSource.Type.REMOTE, "snappii_userid", "StripeId", "Number", "Brand");
    }

    private void addDataSource(int id, String name, DataSource.Type type, String... fieldIds) {
        // An id already present, from the JSON or from an earlier call, is left untouched, so
        // sources are never duplicated.
        if (getDataSourceById(id) != null) {
            return;
        }
        DataSource dataSource = new DataSource(id, name, type);
        for (String fieldId : fieldIds) {
            // Example: "date" gets type datetime, "appDbId" numeric, and every other field, such
            // as "City", text.
            String fieldType = "date".equals(fieldId) ? "datetime" : "appDbId".equals(fieldId) ? "numeric" : "text";
            dataSource.getFields().add(new DataField(fieldId, fieldId, fieldType));
        }
        dataSources.add(dataSource);
    }

    private static List<JsonObject> objects(JsonObject json, String key) {
        List<JsonObject> result = new ArrayList<>();
        JsonElement element = json.get(key);
        // A missing key or a non-array value gives an empty list; an array item that is not an
        // object makes getAsJsonObject throw IllegalStateException.
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement item : array) {
                result.add(item.getAsJsonObject());
            }
        }
        return result;
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Absent and JSON null both give null; other values go through getAsString.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * Reads the settings by field name, then the control trees. Written back, a config keeps only
     * its settings.
     */
    static final class Parser implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            // getDelegateAdapter skips this factory, so the reflective adapter binds the fields
            // without recursing back into Parser.
            final TypeAdapter<T> fields = gson.getDelegateAdapter(this, type);
            // The input is read once into a tree, so both the field binding and the control walk
            // work from the same JSON.
            final TypeAdapter<JsonElement> tree = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws java.io.IOException {
                    // The control collections are transient, so only the settings are written.
                    fields.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws java.io.IOException {
                    JsonElement json = tree.read(in);
                    // Empty input and non-object JSON give a null config instead of throwing.
                    if (json == null || !json.isJsonObject()) {
                        return null;
                    }
                    // Settings are bound first, then parseControls uses the same Gson for the
                    // controls, so nested reads also go through the config Gson's adapters.
                    T config = fields.fromJsonTree(json);
                    ((Config) config).parseControls(json.getAsJsonObject(), gson);
                    return config;
                }
            };
        }
    }
}
