// Stand-in for Google Mobile Ads' AdRequest, which is not served here: only the members that the
// game calls. No ad network is reached, so a request carries nothing to one.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
