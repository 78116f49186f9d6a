/*
 * Opens this app's store listing, built from a sublink string resource, in whichever store
 * MarketUtils detects. Amazon and alternate stores take priority, and Google Play is the default.
 * Each branch passes a store-specific URI and a web fallback URL to MarketUtils.openMarketUrl.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;
import android.widget.Toast;

public class Market246206 {

	public void runIntent(final Context context) {
		final Context appContext = context.getApplicationContext();
		String marketSubLink = appContext.getResources().getString(R.string.Market246206_sublink);

		if (MarketUtils.isAmazon()) {
			final String appID = MarketUtils.getAmazonAppId(marketSubLink);
			// An empty Amazon app id means no usable link, so a toast is shown instead.
			if (appID.length() > 0) {
				final String amazonMarketURL = "amzn://apps/" + appID;
				final String fallbackURL = "http://www.amazon.com/gp/mas/dl/" + appID;
				MarketUtils.openMarketUrl(context, amazonMarketURL, fallbackURL);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).
						show();
			}
		} else if (MarketUtils.isAlternateStore()) {
			final String fallbackURL = MarketUtils.getAlternateStoreUrl(context, marketSubLink);
			// A null or empty URL makes the method do nothing, with no toast.
			if (fallbackURL != null && !fallbackURL.equals("")) {
				MarketUtils.openMarketUrl(context, fallbackURL, fallbackURL);
			}
		} else {
			String marketURI = "market://" + marketSubLink;
			String fallbackURL = "http://play.google.com/store/" + marketSubLink;
			if (marketSubLink.startsWith("details?") || marketSubLink.startsWith("developer?")) {
				fallbackURL = "http://play.google.com/store/apps/" + marketSubLink;
			} else if (marketSubLink.startsWith("dev?")) {
				fallbackURL = "https://play.google.com/store/apps/" + marketSubLink;
			}
			MarketUtils.openMarketUrl(context, marketURI, fallbackURL);
		}
	}
}
