/*
 * Interstitial helper that reports AdState.NONE as its type. It answers false to every readiness,
 * enablement and show check, so callers never display anything through it.
 */
package com.mivorio.dev735643.app841983;

import android.app.Activity;

public final class InterstitialHelperNone extends InterstitialHelperBase {
  @Override
  protected final boolean isReady() {
    return false;
  }

  @Override
  protected final boolean canShow(final Activity activity) {
    return false;
  }

  @Override
  protected final int getType() {
    return AdState.NONE;
  }

  @Override
  protected final boolean shouldShow(final Activity activity) {
    return false;
  }

  @Override
  protected final boolean isEnabled() {
    return false;
  }

  /**
   * Holds no state, so there is nothing to clear.
   */
  @Override
  protected final void reset() {

  }
}
