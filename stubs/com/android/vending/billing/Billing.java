/*
 * Stand-in for the app store's billing service. It knows no purchase: asked whether a product is
 * bought it answers no, and a purchase request answers unpaid. Nothing in the app records a
 * purchase in it.
 */
package com.android.vending.billing;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class Billing {

    private static final Set<String> purchased = new HashSet<>();

    public static boolean isPurchased(Context context, String productId) {
        return purchased.contains(productId);
    }

    /** Returns whether the product is bought once the request ends. */
    public static boolean purchase(Context context, String productId) {
        return isPurchased(context, productId);
    }
}
