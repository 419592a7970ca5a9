/*
 * Drives a payment-card input. It fetches the user's saved cards from the server, mirrors them
 * into local data source -5, preselects the card flagged as default, and switches the view between
 * loading, no-value and selected modes. setView must run before anything that touches the view,
 * because it stores the view, initializes it and starts the first load. The server's JSON is
 * parsed into SavedCard objects whose number and CVC getters return masked strings. A click opens
 * the add-card form when no card is chosen, or the saved-card list when one is. Both forms are
 * pushed with this control's id under "table_id".
 */
package com.solrafen.snappii.ui.view;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.dynamic.AdvancedCardList;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.json.adapters.primitives.BooleanAdapter;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetUserCardsCommand;
import com.solrafen.snappii.payments.CreditCardImpl;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SFormValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardInputPresenter extends BaseListPresenter<SCardInputValue> {
    private static final String TAG = CardInputPresenter.class.getSimpleName();
    /**
     * The same control the base class receives, kept here as a CardInput so its header and
     * placeholder can be read.
     */
    CardInput control;
    /**
     * Current selection, stored by setValue as a copy bound to this control's id.
     */
    SCardInputValue value;
    NewSnappiiRequestor requestor;
    SCardInputView view;

    /**
     * Any control that is not a CardInput makes the cast throw ClassCastException.
     */
    public CardInputPresenter(AbstractListInput control, NewSnappiiRequestor requestor) {
        super(control);
        this.control = (CardInput) control;
        this.requestor = requestor;
    }

    public void setView(SCardInputView view) {
        this.view = view;
        initView();
        loadUserCards();
    }

    private void loadUserCards() {
        // The spinner stays visible until one of the callbacks or the IOException branch sets
        // another mode.
        setViewMode(SCardInputView.CardViewMode.VALUE_LOADING);
        long appId = SnappiiApplication.getInstance().getAppModule().getAppId();
        int userId = SnappiiApplication.getInstance().getUserInfo().getID();
        boolean liveMode = SnappiiApplication.getConfig().getPaymentSettings().isLiveMode();

        GetUserCardsCommand getUserCardsCommand = new GetUserCardsCommand
                .GetUserCardsCommandBuilder(String.valueOf(appId), String.valueOf(userId))
                .setUseLiveMode(liveMode)
                .build();
        try {
            requestor.getUserCards(getUserCardsCommand, new AsyncHandler<String>() {
                @Override
                public void onSuccess(final String result) {
                    final ArrayList<SavedCard> savedCards = parseSavedCards(result);
                    // Cards are mirrored locally whenever any arrive. The default card is applied
                    // only if nothing was chosen while the request was running.
                    if(savedCards.size() > 0){
                        addCardsToDatasorce(savedCards);
                        if(getValue().isEmpty()) {
                            // Each card flagged as default is handed to the view. Mode changes are
                            // left to whatever the view does with it.
                            setDefaultValue(savedCards);
                            if (getValue().isEmpty()) {
                                // No card is marked default: nothing is chosen yet
                                setViewMode(SCardInputView.CardViewMode.NO_VALUE);
                            }
                        }
                    } else if(getValue().isEmpty()){
                        //If no cards for this user
                        setViewMode(SCardInputView.CardViewMode.NO_VALUE);
                    }
                }
                @Override
                public void onError(Exception e) {
                    // Any request failure leaves the input in no-value mode with the spinner
                    // hidden.
                    setViewMode(SCardInputView.CardViewMode.NO_VALUE);
                }
            });
        } catch (IOException e) {
            // getUserCards can throw before any callback runs, so this path also clears the
            // loading mode.
            Log.d(TAG, "on loadUserCards", e);
            setViewMode(SCardInputView.CardViewMode.NO_VALUE);
        }
    }

    /**
     * Looks up data source -5 for any of the returned StripeId values. Copies are written only
     * when the lookup finds none, so a single match skips the whole batch.
     */
    private void addCardsToDatasorce(final ArrayList<SavedCard> savedCards){
        //Query for selection cards from DS with stripe ids, selected in Json
        DataSourceManager.getInstance().select(composeCardsInDSQuery(savedCards),
                new AsyncHandler<DataSourceSelectResult>() {
                    @Override
                    public void onSuccess(DataSourceSelectResult result) {
                        if(result.getTotal() == 0){ //No cards in DS
                            for(SavedCard savedCard : savedCards ) {
                                // Each card is added under its own try, so one card that fails to
                                // add does not stop the rest.
                                try { //Add all saved cards
                                    Map<String, String> values = composeCardValues(savedCard);
                                    DataSourceManager.getInstance().
                                            add(-5, values);
                                } catch(Exception e){
                                    Log.e(TAG, "on addCardToDatasorce", e);
                                }
                            }
                        }
                        //If cards already in DS do nothing
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "on addCardsToDatasource", e);
                    }
                });
    }

    /**
     * Copies the card that the server has just saved ("addCard" answers with it) into data source
     * -5, so the card list shows it at once.
     */
    public static void addCardToDatasource(String jsonCard) {
        // Wraps the single card in the same envelope the list response uses, so parseSavedCards
        // can read it. For example, {...} becomes {"cards":{"card":[{...}]}}. Nothing is caught
        // here, so a parse or add failure reaches the caller.
        for (SavedCard savedCard : parseSavedCards("{\"cards\":{\"card\":[" + jsonCard + "]}}")) {
            DataSourceManager.getInstance().add(-5, composeCardValues(savedCard));
        }
    }

    private SelectDataQuery composeCardsInDSQuery(ArrayList<SavedCard> savedCards) {
        SelectDataQuery resultQuery = new SelectDataQuery();
        // When data source -5 is missing from the config, the query is returned with no where
        // items.
        resultQuery.setDataSourceId(-5);
        DataSource creditCardsDS = SnappiiApplication.getConfig()
                .getDataSourceById(resultQuery.getDataSourceId());
        if (creditCardsDS != null) {
            DataField stripeIdField = creditCardsDS.getFieldById("StripeId");
            List<WhereItem> whereItems = new ArrayList<>();
            for (SavedCard savedCard : savedCards) {
                // One EQUALS item per card on the StripeId field, joined with "OR", so a row
                // matching any returned id counts.
                WhereItem item = new WhereItem(stripeIdField, AdvancedSearchCondition.EQUALS,
                        savedCard.getCardId(), "OR");
                whereItems.add(item);
            }
            resultQuery.setWhereItems(whereItems);
        }
        return resultQuery;
    }

    /**
     * Keys are the field ids written by add(-5, ...); the copy keeps its user. Number and CvcCode
     * get the masked strings from SavedCard, not real digits.
     */
    private static Map<String, String> composeCardValues (SavedCard savedCard){
        Map<String, String> resultValues = new HashMap<>();
        SAddressInputValue.Address address = new SAddressInputValue.Address()
                .setline1(savedCard.getAddressLine1())
                .setline2(savedCard.getAddressLine2())
                .setCity(savedCard.getAddressCity())
                .setState(savedCard.getAddressState())
                .setCountry(savedCard.getAddressCountry())
                .setZip(savedCard.getAddressZip());
        // Stores the current user's id, so the copy is tied to whoever is logged in when it is
        // written.
        resultValues.put("snappii_userid", String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()));
        resultValues.put("StripeId", savedCard.getCardId());
        resultValues.put("Number", savedCard.getNumber());
        resultValues.put("Brand", savedCard.getBrand());
        resultValues.put("ExpYear", savedCard.getStringExpYear());
        resultValues.put("ExpMonth", savedCard.getStringExpMonth());
        resultValues.put("CvcCode", savedCard.getCVC());
        resultValues.put("AddressLine1", address.getLine1());
        resultValues.put("AddressLine2", address.getLine2());
        resultValues.put("AddressCity", address.getCity());
        resultValues.put("AddressState", address.getState());
        resultValues.put("AddressCountry", address.getCountry());
        resultValues.put("AddressZip", address.getZip());
        resultValues.put("CardholderName", savedCard.getCardholderName());
        return resultValues;
    }

    /**
     * Cards are checked in list order, and every card flagged as default is passed to
     * view.setValue. Number and CVC come from SavedCard's masked getters.
     */
    private void setDefaultValue(ArrayList<SavedCard> savedCards) {
        for (SavedCard savedCard : savedCards) {
            if (savedCard.isDefaultCard()) {
                SCardInputValue value = new SCardInputValue(controlId);
                SCardInputValue.CreditCard card = new SCardInputValue.CreditCard();
                card.setBrand(savedCard.getBrand())
                        .setCardId(savedCard.getCardId())
                        .setNumber(savedCard.getNumber())
                        .setExpMonth(savedCard.getExpMonth())
                        .setExpYear(savedCard.getExpYear())
                        .setCvc(savedCard.getCVC())
                        .setAddressLine1(savedCard.getAddressLine1())
                        .setAddressLine2(savedCard.getAddressLine2())
                        .setAddressCity(savedCard.getAddressCity())
                        .setAddressState(savedCard.getAddressState())
                        .setAddressCountry(savedCard.getAddressCountry())
                        .setAddressZip(savedCard.getAddressZip())
                        .setCardholderName(savedCard.getCardholderName());
                value.setCreditCard(card);
                view.setValue(value);
            }
        }
    }

    /**
     * Expects {"cards":{"card":[...]}}. A missing "cards" or "card" key yields an empty list. Gson
     * throws when the text is not JSON or the root is not an object.
     */
    private static ArrayList<SavedCard> parseSavedCards(String jsonSavedCardsList) {

        BooleanAdapter booleanAsIntAdapter = new BooleanAdapter();
        ArrayList<SavedCard> savedCardsList = new ArrayList<>();
        JsonObject jsonObject = new JsonParser().parse(jsonSavedCardsList).getAsJsonObject();

        if (jsonObject != null && jsonObject.has("cards")) {
            JsonObject jsonCards = jsonObject.getAsJsonObject("cards");
            if (jsonCards.has("card")) {
                JsonArray jsonSavedCards = jsonCards.getAsJsonArray("card");
                for (int i = 0; i < jsonSavedCards.size(); i++) {
                    // The BooleanAdapter is registered for both Boolean and boolean, so the
                    // primitive defaultCard field is read through it as well.
                    SavedCard savedCard = new GsonBuilder()
                            .registerTypeAdapter(Boolean.class, booleanAsIntAdapter)
                            .registerTypeAdapter(boolean.class, booleanAsIntAdapter)
                            .serializeNulls()
                            .create()
                            .fromJson(jsonSavedCards.get(i), SavedCard.class);
                    savedCardsList.add(savedCard);
                }
            }
        }
        return savedCardsList;
    }

    /**
     * Gson fills these fields by their JSON names. The getters add masking and parsing on top of
     * the raw strings.
     */
    private class SavedCard implements CreditCardImpl{
        private String id;
        private String expMonth;
        private String expYear;
        private String last4;
        private String brand;
        private boolean defaultCard;
        private String addressLine1;
        private String addressLine2;
        private String addressCity;
        private String addressState;
        private String addressCountry;
        private String addressZip;
        private String cardholderName;

        public String getBrand(){
            return brand;
        }

        @Override
        public String getCardId() {
            return id;
        }

        @Override
        public int getExpMonth() {
            // The int getters parse on every call, while the string getters give the raw text
            // written to the data source.
            return Integer.parseInt(expMonth);
        }

        public String getStringExpMonth(){
            return expMonth;
        }

        @Override
        public int getExpYear() {
            return Integer.parseInt(expYear);
        }

        public String getStringExpYear(){
            return expYear;
        }

        @Override
        public String getCVC() {
            // The CVC is never received, only a placeholder: four stars for the one brand string
            // checked here and three for every other brand.
            return "American Express".equals(brand) ? "****" : "***";
        }

        @Override
        public String getNumber() {
            // For example, a last4 of "4242" gives "************4242". A null last4 gives twelve
            // stars followed by "null".
            return "************" + last4;
        }

        @Override
        public String getAddressLine1() {
            return addressLine1;
        }

        @Override
        public String getAddressLine2() {
            return addressLine2;
        }

        @Override
        public String getAddressCity() {
            return addressCity;
        }

        @Override
        public String getAddressState() {
            return addressState;
        }

        @Override
        public String getAddressCountry() {
            return addressCountry;
        }

        @Override
        public String getAddressZip() {
            return addressZip;
        }

        public boolean isDefaultCard (){
           return defaultCard;
        }

        @Override
        public String getCardholderName() {
            return cardholderName;
        }
    }

    private void initView() {
        view.init(control)
                .setHeader(control.getHeader())
                .setBackgroundColor(SnappiiApplication.getAppTheme().getNavBarColor());
    }

    /**
     * Clicks during VALUE_LOADING do nothing.
     */
    public void listInputClick() {
        switch (view.getMode()) {
            case NO_VALUE:
                addItem();
                break;
            case VALUE_SELECTED:
                showList();
                break;
            default:
                break;
        }
    }

    public void setValue(SCardInputValue value) {
        // Stores a copy bound to controlId. The emptiness check below reads the argument, not the
        // copy.
        this.value = value.clone(controlId);
        if (value.isEmpty()) {
            // An empty value starts a fresh load unless one is already running, which prevents a
            // second request while the spinner is shown.
            if (!view.getMode().equals(SCardInputView.CardViewMode.VALUE_LOADING)) {
                setViewMode(SCardInputView.CardViewMode.NO_VALUE);
                loadUserCards();
            }
        } else {
            setViewMode(SCardInputView.CardViewMode.VALUE_SELECTED);
        }
    }

    private void setViewMode(SCardInputView.CardViewMode mode) {
        view.setMode(mode);
        updateViewMode();
    }

    private void updateViewMode() {
        switch (view.getMode()) {
            case NO_VALUE:
                view.changeProgressbarVisibility(false)
                        .setCardNumber(control.getPlaceholder())
                        .setSelectButtonName("Add card");
                break;
            case VALUE_SELECTED:
                // This branch reads value's credit card, so it needs a selection that holds a
                // card.
                view.changeProgressbarVisibility(false)
                        .setCardNumber(prepareCardNumber())
                        .setCardBrand(value.getCreditCard().getBrand())
                        .setSelectButtonName("My cards");
                break;
            case VALUE_LOADING:
                view.changeProgressbarVisibility(true);
                break;
        }
    }

    private String prepareCardNumber(){
        String cardNumber = getValue().getCreditCard().getNumber();
        // Keeps the last four characters of the stored number. For example, "************4242"
        // becomes "**** **** **** 4242". A number shorter than four characters throws
        // StringIndexOutOfBoundsException.
        String lastFourNumbers = cardNumber.substring(cardNumber.length()-4);
        return "**** **** **** " + lastFourNumbers;
    }

    public SCardInputValue getValue() {
        return value;
    }

    private void addItem() {
        Control containerListControl = SnappiiApplication.getConfig().getControlById(listControlId);
        // Nothing happens unless the list control's first child is an AdvancedCardList, because
        // that child supplies the add form's id.
        if (containerListControl != null && containerListControl.getControls() != null
                && containerListControl.getControls().get(0) instanceof AdvancedCardList) {
            AdvancedCardList advancedCardList = (AdvancedCardList) containerListControl.getControls().get(0);
            String addFormId = advancedCardList.getAddFormControlId();
            SFormValue formValue = new SFormValue(addFormId);
            DatasourceItem item = new DatasourceItem();
            // Binds the new form to data source -5, so a card saved through that form is written
            // beside the mirrored cards.
            item.setDataSourceId(-5);

            formValue.setDatasourceItem(item);
            Bundle arguments = new Bundle();
            arguments.putString("table_id", controlId);
            SnappiiApplication.getFormManager()
                    .pushFormForResult(formValue, FormManager.NavigationAction.ADD_CREDIT_CARD_FORM, arguments);
        }
    }

    private void showList() {
        // Opens the list control itself as a form, passing this control's id so the chosen card
        // can be routed back to it.
        SFormValue formValue = new SFormValue(listControlId);
        Bundle arguments = new Bundle();
        arguments.putString("table_id", controlId);
        SnappiiApplication.getFormManager().pushFormForResult(formValue, FormManager.NavigationAction.
                SELECT_CREDIT_CARD_FROM_LIST, arguments);
    }
}
