/*
 * Opens a store page built from a string-resource sublink and logs the opened URI to Analytics
 * under "Market". The URI form depends on which store ExternalIntents reports: an Amazon ASIN
 * link, an alternate-store URI, or a Google Play market link with a web link alongside it.
 */
package com.mivorio.dev897117.app1034306;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1583394964_85f8a24b29 {

    public void runIntent(Context context) {
        Context applicationContext = context.getApplicationContext();
        String sublink = applicationContext.getResources().getString(R.string.Googleplay_1583394964_85f8a24b29_sublink);

        if (ExternalIntents.isAmazonStore()) {
        
            String asin = ExternalIntents.toAmazonAsin(sublink);
            // An empty ASIN opens nothing and only shows a toast.
            if (asin.length() > 0) {
                String uri = String.format("amzn://apps/%1$s", asin);
                String appUri = String.format("http://www.amazon.com/gp/mas/dl/%1$s", asin);
                ExternalIntents.openMarketLink(context, uri, appUri);
                Analytics.logEvent("Market", uri, null);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    
        else if (ExternalIntents.isAlternateStore()) {
            
            String uri = ExternalIntents.toAlternateStoreUri(context, sublink);
            // A null or empty alternate-store URI opens and logs nothing, and the user sees no
            // message.
            if (uri != null && !uri.equals("")) {
                ExternalIntents.openMarketLink(context, uri, uri);
                Analytics.logEvent("Market", uri, null);
            }
        }
    
        else {
    
            String referrer = "";
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                referrer = "http://play.google.com/store/apps/";
            else if (sublink.startsWith("dev?"))
                referrer = "https://play.google.com/store/apps/";
            else
                referrer = "http://play.google.com/store/";
            String marketUri = String.format("market://%1$s", sublink);
            String appUri = String.format("%1$s%2$s", referrer, sublink);
            ExternalIntents.openMarketLink(context, marketUri, appUri);
            Analytics.logEvent("Market", marketUri, null);
        }
    }
}
