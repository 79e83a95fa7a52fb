/*
 * Offers the screens two static ad calls, loadContentAd for an activity's container and refresh;
 * both have empty bodies and return at once.
 */
package com.mivorio.dev735643.app841983;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner: no ad service is available, so it shows no ad and leaves the
 * container as it is.
 */
final class AdBanner {
  static void loadContentAd(final Activity activity, final LinearLayout container) {
  }

  static void refresh() {
  }
}
