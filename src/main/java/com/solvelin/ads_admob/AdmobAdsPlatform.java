/*
 * Adapts the Google Mobile Ads SDK to the app's AdsPlatform interface. initialize must run first:
 * it starts the SDK, mutes ad audio and, when requestAsTestDevice is set, puts the id from
 * D.getMd5AndroidId into the SDK's request configuration as a test device id. getAdCodePlatformKey
 * names the string resource that holds the ad unit code for an ad type. The getNew...Ad methods
 * wrap such a code in an unloaded Ad of the matching class, and the static helpers supply the
 * request object and error-code mapping those classes use.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.Arrays;

public class AdmobAdsPlatform implements AdsPlatform {

    /**
     * Instance switch that, ANDed with D.isDebugDevice, sets the static requestAsTestDevice inside
     * initialize.
     */
    boolean REQUEST_AS_TEST_DEVICE_ON_DEBUG_DEVICES = true;
    private static boolean requestAsTestDevice;

    public AdmobAdsPlatform() {
    }

    @Override
    public boolean hasAdType(AdType adType) {
        // Answers yes for every type, though getAdCodePlatformKey throws Error for any type other
        // than Rewarded, Interstitial and AppOpen.
        return true;
    }

    @Override
    public String getAdCodePlatformKey(AdType adType) {
        String ret;
        // Each type has a test key and a live key; with useGoogleTestIds() returning true as
        // written, Interstitial maps to "admobTestFsCode".
        if(adType == AdType.Rewarded)
            ret = useGoogleTestIds() ? "admobTestRwCode" : "adRwCode";
        else if(adType == AdType.Interstitial)
            ret = useGoogleTestIds() ? "admobTestFsCode" : "ad_fs_code";
        else if(adType == AdType.AppOpen)
            ret = useGoogleTestIds() ? "admobTestApOpCode" : "adApOpCode";
        else
            throw new Error("Unsupported adType=" + adType);
        return ret;
    }

    @Override
    public Ad getNewAppOpenAd(Context context, String adCode) {
        return new AdmobAppOpenAd(context, adCode);
    }

    @Override
    public Ad getNewInterstitialAd(Context context, String adCode) {
        return new AdmobInterstitialAd(context, adCode);
    }

    @Override
    public Ad getNewRewardedAd(Context context, String adCode) {
        return new AdmobRewardedAd(context, adCode);
    }

    @Override
    public boolean initialize(Context context) {
        try {
            MobileAds.initialize(context, new OnInitializationCompleteListener() {

                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            MobileAds.setAppMuted(true);
            // Recomputed on each initialize, so the static value reflects the most recent call.
            requestAsTestDevice = D.isDebugDevice && REQUEST_AS_TEST_DEVICE_ON_DEBUG_DEVICES;
            if(requestAsTestDevice) {
                RequestConfiguration.Builder b = new RequestConfiguration.Builder();
                String adRequestTestDeviceId = D.getMd5AndroidId(context);
                b.setTestDeviceIds(Arrays.asList(adRequestTestDeviceId));
                MobileAds.setRequestConfiguration(b.build());
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            A.sendNonFatalException(e);
            // Any failure, including one thrown by the SDK, is reported and turned into false
            // rather than rethrown.
            return false;
        }
    }

    public static AdRequest getNewRequest(Context context) {
        AdRequest ad_req = new AdRequest.Builder().build();
        ad_req.isTestDevice(context);
        return ad_req;
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public boolean onlyShowWhenForced() {
        return false;
    }

    private boolean useGoogleTestIds() {
        return true;
    }

    // Admob error codes are passed on with the same numeric values
    public static int getAdsPlatformErrorCode(int adError) {
        int ret;
        // Four named SDK codes are mapped to fixed values; any other code passes through
        // unchanged.
        if(adError == AdRequest.ERROR_CODE_NETWORK_ERROR)
            ret = 2;
        else  if(adError == AdRequest.ERROR_CODE_INVALID_REQUEST)
            ret = 1;
        else if(adError == AdRequest.ERROR_CODE_NO_FILL)
            ret = 3;
        else if(adError == AdRequest.ERROR_CODE_INTERNAL_ERROR)
            ret = 0;
        else
            ret = adError;
        return ret;
    }
}
