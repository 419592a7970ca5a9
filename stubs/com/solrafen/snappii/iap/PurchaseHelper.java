// Stand-in for the app store's in-app billing: no store is reachable, so nothing is ever bought.
package com.solrafen.snappii.iap;

/**
 * In-app purchases: every check answers unpaid.
 */
public final class PurchaseHelper {

    private PurchaseHelper() {
    }

    public static boolean isSubscriptionPurchased() {
        return false;
    }
}
