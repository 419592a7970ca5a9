/*
 * Builds the object that prices a payment. getPaymentDetails takes the base amount from the cart
 * total when the control's source type is "shoppingCart", and from the control's fixed amount
 * otherwise. It rejects zero or negative amounts, then asks the server for tax and shipping for
 * the shipping country and state. Server error replies become WrongAddressException and unreadable
 * replies IOException. cartTotal queries data source -2 synchronously for the user's rows and sums
 * Price times Quantity.
 */
package com.solrafen.snappii.payments.sources;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetTaxAndShippingCommand;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SFormValue;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

/**
 * Picks where a payment's amount comes from: the signed-in user's shopping cart (data source -2,
 * each row's Price times its Quantity) or the payment control's fixed amount. The server adds the
 * tax and shipping for the shipping address.
 */
public class PaymentSourceFactory {

    /**
     * The returned source captures control and userId, so each getPaymentDetails call recomputes
     * the amount from the current cart or control.
     */
    public static PaymentSourceImpl getChoiceSourceImpl(PaymentSettings settings, final PaymentControl control,
                                                        SFormValue form, final int userId) {
        return new PaymentSourceImpl() {
            @Override
            public PaymentDetails getPaymentDetails(SAddressInputValue.Address shippingAddress)
                    throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
                // Example: cart rows Price 2.50 with Quantity 3 and Price 1 with an empty Quantity
                // total 8.50. Any other source type uses getAmount, converted through
                // BigDecimal.valueOf.
                BigDecimal amount = "shoppingCart".equals(control.getPaymentSourceType())
                        ? cartTotal(userId) : BigDecimal.valueOf(control.getAmount());
                // An empty cart, a missing cart data source, or a fixed amount of 0 all end here.
                if (amount.signum() <= 0) {
                    throw new PaymentDetails.InsufficientPaymentInfoException("There is nothing to pay for");
                }
                GetTaxAndShippingCommand command = new GetTaxAndShippingCommand.GetTaxAndShippingCommandBuilder(
                        String.valueOf(SnappiiApplication.getInstance().getAppModule().getAppId()))
                        .setAmount(amount)
                        .setCountryName(shippingAddress.getCountry())
                        .setStateName(shippingAddress.getState())
                        .build();
                try {
                    JSONObject reply = new JSONObject(NewSnappiiRequestor.getSharedInstance().executeCommand(command));
                    // Missing tax or shipping count as 0. Example: amount 10 with tax "0.80" and
                    // no shipping gives a getTotal of 10.80.
                    return new PaymentDetails(amount, new BigDecimal(reply.optString("tax", "0")),
                            new BigDecimal(reply.optString("shipping", "0")), control.getCurrency(), control.getDescription());
                } catch (SnappiiApiException e) {
                    // The server can't tax or ship to this address.
                    throw new PaymentDetails.WrongAddressException(e.getMessage());
                } catch (JSONException e) {
                    // A reply that isn't a JSON object is reported as a plain IOException, not as
                    // an address problem.
                    throw new IOException(e);
                }
            }
        };
    }

    private static BigDecimal cartTotal(int userId) throws IOException {
        // When the app has no data source -2, the cart is treated as empty and the total is 0.
        DataSource cart = SnappiiApplication.getConfig().getDataSourceById(-2);
        BigDecimal total = BigDecimal.ZERO;
        if (cart == null) {
            return total;
        }
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(cart.getId());
        // Only rows whose snappii_userid equals the given user id are counted.
        query.setWhereItems(Collections.singletonList(new WhereItem(cart.getFieldById("snappii_userid"),
                AdvancedSearchCondition.EQUALS, String.valueOf(userId), "AND")));
        try {
            for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
                Map<String, String> row = item.getRawValues();
                // A missing or empty Quantity counts as 1. A missing Price makes new BigDecimal
                // throw NullPointerException, which the catch below wraps in IOException.
                String quantity = row.get("Quantity");
                total = total.add(new BigDecimal(row.get("Price"))
                        .multiply(new BigDecimal(quantity == null || quantity.isEmpty() ? "1" : quantity)));
            }
        } catch (IOException e) {
            // An IOException passes through as is, so it is not wrapped twice. Any other failure,
            // such as a non-numeric Price, becomes an IOException with that failure as its cause.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        return total;
    }
}
