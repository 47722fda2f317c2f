// Stand-in (Google Mobile Ads, not served): the reward a rewarded ad gives.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
