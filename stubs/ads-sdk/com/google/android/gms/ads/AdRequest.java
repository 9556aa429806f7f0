/*
 * Stand-in for the AdMob SDK's AdRequest, which the app builds for its interstitial. The ad
 * service is not rebuilt here: a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
