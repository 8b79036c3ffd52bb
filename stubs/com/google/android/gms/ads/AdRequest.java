// Stand-in for the Google Mobile Ads AdRequest (the ads SDK is not available here): a request
// that carries nothing the stand-in InterstitialAd reads.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            // The ID is dropped, unlike in the SDK's builder.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
