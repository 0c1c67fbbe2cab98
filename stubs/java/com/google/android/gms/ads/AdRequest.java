// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdRequest (not the real library).
// The stand-in ad network never fills; a request only carries the moment it was built, for the log.
package com.google.android.gms.ads;

public final class AdRequest {

    private final long builtAt;

    private AdRequest(Builder builder) {
        this.builtAt = builder.createdAt;
    }

    @Override
    public String toString() {
        return "AdRequest(stand-in, built at " + builtAt + ")";
    }

    public static final class Builder {

        private final long createdAt = System.currentTimeMillis();

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
