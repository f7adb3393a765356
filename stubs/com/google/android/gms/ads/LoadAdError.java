// Stand-in for Google Mobile Ads' LoadAdError. The stand-in loads never fail, so none is made by them.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
