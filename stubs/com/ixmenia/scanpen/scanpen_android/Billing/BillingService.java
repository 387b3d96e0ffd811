package com.ixmenia.scanpen.scanpen_android.Billing;

import android.app.Activity;
import android.content.Context;

import com.ixmenia.scanpen.scanpen_android.Helppers.SplashScreen;

/**
 * Stand-in for the app store's billing service, which can't be had here. The store always answers
 * that the app is not paid for: a purchase flow ends unpaid and hands back to the splash screen.
 */
public class BillingService {
    private static BillingService sInstance;

    public static BillingService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BillingService();
        }
        return sInstance;
    }

    public Boolean getPurchased() {
        return false;
    }

    /**
     * The purchase flow: the store answers unpaid, and the splash screen checks the gate again.
     */
    public void unlockScanPen(Activity activity) {
        SplashScreen.unlockPurchased();
    }

    public void destroy() {
        sInstance = null;
    }
}
