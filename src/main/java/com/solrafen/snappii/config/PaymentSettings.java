package com.solrafen.snappii.config;

import lombok.Getter;

/**
 * The app's payment gateway ("Stripe"), its publishable key, and whether charges are live
 * (or test mode).
 */
@Getter
public class PaymentSettings {
    private String gateway;
    private String publishableKey;
    private boolean liveMode;
}
