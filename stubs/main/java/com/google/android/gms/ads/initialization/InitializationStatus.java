// Stand-in (Google Mobile Ads, not served): the state of the SDK's adapters after set-up.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
