/*
 * Builds a card request whose command name the caller gives, such as "charge". create makes the
 * command through an inline CommandBuilder. It then writes the card fields, the publishable key,
 * the app id and the signed-in user's id into the command's map, reading the current user at
 * creation time.
 */
package com.solrafen.snappii.payments.stripe;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.commands.BaseApiRequest;
import com.solrafen.snappii.network.commands.CommandBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * A card request to the server for the signed-in user, which passes it on to the payment gateway.
 */
public class StripeCommand extends BaseApiRequest {
    private final String command;
    private final Map<String, Object> params = new HashMap<>();

    private StripeCommand(String command) {
        this.command = command;
    }

    public static StripeCommand create(final String command, String publishableKey, StripeCard card) {
        StripeCommand built = new CommandBuilder<StripeCommand>() {
            @Override
            protected String getAppState() {
                return null;
            }

            @Override
            protected StripeCommand createNewCommand() {
                return new StripeCommand(command);
            }
        }.build();
        // Card fields go in first; a card without a saved id still puts stripeCardId, with a null
        // value.
        card.putParams(built.params);
        built.params.put("publishableKey", publishableKey);
        built.params.put("appDbId", SnappiiApplication.getInstance().getAppModule().getAppId());
        built.params.put("userId", SnappiiApplication.getInstance().getUserInfo().getID());
        return built;
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }
}
