// Stand-in for the Google Mobile Ads SDK (not served here): AdRequest and its Builder.
package com.google.android.gms.ads;

/** A request carries no targeting here. */
public class AdRequest {

    protected AdRequest(Builder builder) {
    }

    /** The request in the form the internal loaders (internal.ads.Zd, internal.ads.Al) take it. */
    public AdRequest a() {
        return this;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
