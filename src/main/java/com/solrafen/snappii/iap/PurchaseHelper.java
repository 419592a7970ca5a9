package com.solrafen.snappii.iap;

/**
 * In-app purchases. No app store is reachable from this build (its stand-in), so nothing is ever
 * bought: every check answers unpaid.
 */
public final class PurchaseHelper {

    private PurchaseHelper() {
    }

    public static boolean isSubscriptionPurchased() {
        return false;
    }
}
