/*
 * Stand-in for the AdMob SDK's AdListener: the callbacks that the app overrides. The stand-in
 * InterstitialAd calls none of them.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
