// Stand-in for Google Mobile Ads' InitializationStatus: carries nothing here (no ad networks).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
