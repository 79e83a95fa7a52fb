/*
 * Declares the checks and the reset each interstitial helper supplies;
 * MivorioActivity.InterstitialHelper picks a subclass by network name and calls only isEnabled.
 */
package com.mivorio.dev735643.app841983;

import android.app.Activity;

/** Base of the interstitial ad helpers; no ad network is available, so its subclasses show none. */
abstract class InterstitialHelperBase {
  protected abstract boolean isReady();

  protected abstract boolean canShow(Activity activity);

  protected abstract int getType();

  protected abstract boolean shouldShow(Activity activity);

  protected abstract boolean isEnabled();

  protected abstract void reset();
}
