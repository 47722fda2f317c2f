/*
 * Builds app-store links for an app package or a developer and opens them with a view intent,
 * optionally adding a referrer value built from utm-style campaign fields. Each launch method
 * first tries the web URL resource, then the market URL resource. Each failure is reported through
 * A.sendNonFatalException, and a second failure is rethrown as a RuntimeException. Campaign fields
 * are URL-encoded one by one, then the joined string is encoded again as the referrer value.
 */
package com.solvelin.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.solvelin.selfadview.R;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * App market helper
 */
public class AMH {
    /**
     * Only non-null fields reach the query string; medium, term and content stay null unless the
     * caller or the copy constructor sets them.
     */
    public static class PlayCampaignParameters {
        public String source;
        /**
         * Campaign medium.
         */
        public String medium; // utm_medium
        /**
         * Campaign term.
         */
        public String term; // utm_term
        /** Campaign content.
         */
        public String content; // utm_content
        /** Campaign name.
         */
        public String campaign; // utm_campaign

        public PlayCampaignParameters(Context context, String campaignName) {
            this.source = getCampaignSource(context);
            this.campaign = campaignName;
        }
        public PlayCampaignParameters(String sourceName, String campaignName) {
            this.source = sourceName;
            this.campaign = campaignName;
        }
        public PlayCampaignParameters(PlayCampaignParameters o) {
            this.source = o.source;
            this.medium = o.medium;
            this.term = o.term;
            this.content = o.content;
            this.campaign = o.campaign;
        }

        /**
         * Uses the market_campaign_source string if it is non-empty, otherwise the last package
         * segment; "com.example.myapp" gives "myapp", and a name without a dot is returned whole
         * because lastIndexOf gives -1.
         */
        public static String getCampaignSource (Context context) {
            final String defaultSource = context.getString(R.string.market_campaign_source);
            if (defaultSource != null && defaultSource.length() > 0) {
                return defaultSource;
            }
            String packageName = context.getPackageName();
            packageName = packageName.substring(packageName.lastIndexOf('.') + 1);
            return packageName;
        }

        @Override
        public String toString() {
            // Fields go out in a fixed order and nulls are skipped; source "myapp" with campaign
            // "spring sale" gives "utm_source=myapp&utm_campaign=spring+sale", and all nulls give
            // an empty string.
            StringBuffer buf = new StringBuffer();
            _appendParam(buf,"utm_source", source);
            _appendParam(buf,"utm_medium", medium);
            _appendParam(buf,"utm_term", term);
            _appendParam(buf,"utm_content", content);
            _appendParam(buf,"utm_campaign", campaign);
            return buf.toString();
        }
    }

    /**
     * A failure on the web URL is reported and the market URL is tried; only a second failure
     * escapes to the caller.
     */
    public static void launchDeveloperMarketUrl (Context context, String developerID) {
        final Resources res = context.getResources();

        try {
            String uriStr = res.getString(R.string.market_developer_weburl, developerID);
            launchUrl(context, uriStr);
            return;
        } catch (Throwable tr) {
            A.sendNonFatalException(tr);
        }

        try { // fall back to the market url

            String uriStr = res.getString(R.string.market_developer_marketurl, developerID);
            launchUrl(context, uriStr);
            return;
        } catch (Throwable tr) {
            A.sendNonFatalException(tr);
            throw new RuntimeException(tr);
        }
    }

    public static void launchMarketUrl (Context context, String packageName,
                                        PlayCampaignParameters campaignParams
    ) {
        try {
            _launchMarketUrl(context, packageName, campaignParams, R.string.market_app_weburl);
            return;
        } catch (Throwable tr) {
            A.sendNonFatalException(tr);
        }

        try {
            _launchMarketUrl(context, packageName, campaignParams, R.string.market_app_marketurl);
            return;
        } catch (Throwable tr) {
            A.sendNonFatalException(tr);
            throw new RuntimeException(tr);
        }
    }
    /**
     * The package name is encoded before it is formatted into the URL resource; because the buffer
     * already holds that URL, any referrer is joined with '&'.
     */
    protected static void _launchMarketUrl (Context context, String packageName,
                                        PlayCampaignParameters campaignParams, int uriResStr) {

        String uriStr = _encodeParamValue(packageName);

        StringBuffer sbuf = new StringBuffer();
        sbuf.append(context.getString(uriResStr, uriStr));
        appendCampaignParams(sbuf, campaignParams);

        launchUrl(context, sbuf.toString());
    }

    public static void launchPlayMarketUrl(Context context, String packageName) {
        launchMarketUrl(context, packageName, null);
    }

    /**
     * Null parameters add nothing; otherwise the whole campaign string is encoded again, so
     * "utm_source=myapp" becomes "referrer=utm_source%3Dmyapp".
     */
    public static void appendCampaignParams(StringBuffer sbuf,
                                            PlayCampaignParameters campaignParams) {
        if (campaignParams != null) {
            _appendParam(sbuf,"referrer", campaignParams.toString());
        }
    }
    public static void _appendParam (StringBuffer sbuf, String paramName, String paramValue) {
        if (paramValue != null) {

            // The first parameter in an empty buffer gets no leading '&'; an empty value is still
            // written as "name=".
            if (sbuf.length() > 0)
                sbuf.append('&');
            sbuf.append(paramName).append('=').append(_encodeParamValue(paramValue));
        }
    }
    protected static String _encodeParamValue (String input) {
        try {
            // If UTF-8 encoding is rejected, the fallback escapes only '&', leaving other
            // characters as they are.
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return input.replace("&", "%26");
        }
    }

    public static String _getExceptionInfo(Throwable tr) {
        // A null message shows up as "null" before the trace.
        return tr.getMessage() + " @ " + D.getTrace(tr.getStackTrace());
    }


    public static Intent getUrlIntent(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets a non-Activity context start the view, and NO_HISTORY keeps it off the
        // back stack.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        );
        return intent;
    }
    public static void launchUrl(Context context, String url) {
        Intent intent = getUrlIntent(url);
        // If no activity handles the URI, the exception thrown here is what makes the callers try
        // their fallback URL.
        context.startActivity(intent);
    }
}
